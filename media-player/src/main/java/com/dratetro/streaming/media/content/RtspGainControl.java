/*
 * Maps a multi-track gain control onto PlaybackEngineControllerImpl. Slot 0 is the master level,
 * and slots 1 to 16 are tracks, passed to the engine as track - 1. The muted and lastLevel arrays
 * remember, for each slot, whether it is muted and the level to restore. Muting drives the engine
 * level to 0, and unmuting writes the remembered level back. Only real changes fire events to the
 * matching listener list. The constructor seeds the arrays and then applies defaults from
 * AudioMixingSettings.
 */
package com.dratetro.streaming.media.content;

import com.dratetro.streaming.media.content.engine.PlaybackEngineControllerImpl;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.media.GainChangeEvent;
import javax.media.GainChangeListener;

import net.lorrerel.GUI.media.MultiTrackGainControl;
import net.lorrerel.GUI.media.PanChangeEvent;
import net.lorrerel.GUI.media.PanChangeListener;
import net.lorrerel.GUI.media.TrackGainChangeEvent;
import net.lorrerel.GUI.media.TrackGainChangeListener;
import net.lorrerel.JXDK.commands.audio.AudioMixingSettings;
import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;

public final class RtspGainControl implements MultiTrackGainControl {
    /**
     * Every dB getter and setter returns this constant. No dB conversion is done.
     */
    private static final float dbLevel = 0.0f;
    private PlaybackEngineControllerImpl playbackEngineImpl;
    /**
     * There are 17 slots: 0 for the master and 1 to 16 for tracks. Apart from the track > 16 guard
     * in setLevel, methods index these arrays directly. An index outside 0 to 16 therefore throws
     * ArrayIndexOutOfBoundsException.
     */
    private boolean[] muted = new boolean[17];
    /**
     * While a slot is muted, this holds the level that getLevel reports and that unmute restores.
     */
    private float[] lastLevel = new float[17];
    private ArrayList<GainChangeListener> listeners = new ArrayList<GainChangeListener>();
    private ArrayList<TrackGainChangeListener> trackListeners = new ArrayList<TrackGainChangeListener>();
    private ArrayList<PanChangeListener> panListeners = new ArrayList<PanChangeListener>();

    public RtspGainControl(PlaybackEngineControllerImpl playbackEngineImpl) {
        this.playbackEngineImpl = playbackEngineImpl;
        // Filling with 1.0 makes the 0.75 master value in setAudioDefaults differ from the stored
        // one. That value is therefore sent to the engine rather than skipped.
        Arrays.fill(this.lastLevel, 1.0f);
        this.setAudioDefaults();
    }

    public int getNumberOfTracks() {
        return this.playbackEngineImpl.getAudioChannelCount();
    }

    /**
     * Tracks above 16 are ignored, and track 0 goes to the master setter. While a track is muted,
     * the level is only remembered and reaches the engine on unmute.
     */
    public float setLevel(int track, float level)
            throws IndexOutOfBoundsException {
        if (track > 16) {
            return level;
        }
        if (track == 0) {
            return this.setLevel(level);
        }

        // An unchanged level makes no engine call and fires no event.
        if (this.lastLevel[track] == level) {
            return level;
        }

        if (!this.muted[track]) {
            // The engine's returned level replaces the requested one. It is what gets stored and
            // reported.
            level = this.playbackEngineImpl.setAudioLevel(track - 1, level);
        }
        this.lastLevel[track] = level;
        TrackGainChangeEvent event = new TrackGainChangeEvent(this,
                this.muted[track], 0.0f, level, track);
        this.notifyTrackListeners(event);
        return level;
    }

    /**
     * While muted, the engine sits at 0, so the remembered level is reported instead.
     */
    public float getLevel(int track) throws IndexOutOfBoundsException {
        if (track == 0) {
            return this.getLevel();
        }

        if(this.muted[track]){
            return this.lastLevel[track];
        }else{
            return this.playbackEngineImpl.getAudioLevel(track - 1);
        }
    }

    public float getLevel() {
        if (this.muted[0]) {
            return this.lastLevel[0];
        }
        return this.playbackEngineImpl.getAudioLevel();
    }

    public float setLevel(float level) {
        if (this.lastLevel[0] == level) {
            return level;
        }

        if (!this.muted[0]) {
            level = this.playbackEngineImpl.setAudioLevel(level);
        }
        this.lastLevel[0] = level;
        GainChangeEvent event = new GainChangeEvent(this, this.muted[0], 0.0f,
                level);
        this.notifyListeners(event);
        return level;
    }

    public boolean getMute(int track) throws IndexOutOfBoundsException {
        return this.muted[track];
    }

    public boolean getMute() {
        return this.muted[0];
    }

    /**
     * Only a real change of state acts. Asking for the current state returns without firing an
     * event.
     */
    public void setMute(boolean mute) {
        if (this.muted[0] && !mute) {
            this.muted[0] = false;
            this.playbackEngineImpl.setAudioLevel(this.lastLevel[0]);
        } else if (!this.muted[0] && mute) {
            // The level must be captured before the engine is set to 0. Otherwise 0 would be
            // remembered and restored on unmute.
            this.lastLevel[0] = this.getLevel();
            this.playbackEngineImpl.setAudioLevel(0.0f);
            this.muted[0] = true;
        } else {
            return;
        }
        GainChangeEvent event = new GainChangeEvent(this, this.muted[0], 0.0f,
                this.lastLevel[0]);
        this.notifyListeners(event);
    }

    /**
     * Same transitions as the master version, on slot track and engine index track - 1.
     */
    public void setMute(int track, boolean mute) throws IndexOutOfBoundsException {
        if (track == 0) {
            this.setMute(mute);
            return;
        }

        if (this.muted[track] && !mute) {
            this.muted[track] = false;
            this.playbackEngineImpl.setAudioLevel(track - 1, this.lastLevel[track]);
        } else if (!this.muted[track] && mute) {
            // While unmuted, getLevel(track) reads the engine, so the live level is kept before it
            // is zeroed.
            this.lastLevel[track] = this.getLevel(track);
            this.playbackEngineImpl.setAudioLevel(track - 1, 0.0f);
            this.muted[track] = true;
        } else {
            return;
        }
        TrackGainChangeEvent event = new TrackGainChangeEvent(this,
                this.muted[track], 0.0f, this.lastLevel[track], track);
        this.notifyTrackListeners(event);
    }

    public float getDB() {
        return RtspGainControl.dbLevel;
    }

    public float getDB(int track) throws IndexOutOfBoundsException {
        return RtspGainControl.dbLevel;
    }

    public float setDB(int track, float gain)
            throws IndexOutOfBoundsException {
        return RtspGainControl.dbLevel;
    }

    public float setDB(float gain) {
        return RtspGainControl.dbLevel;
    }

    public Component getControlComponent() {
        return null;
    }

    public void addGainChangeListener(GainChangeListener gainChangeListener) {
        if (this.listeners.contains(gainChangeListener)) {
            return;
        }
        this.listeners.add(gainChangeListener);
    }

    public void removeGainChangeListener(GainChangeListener gainChangeListener) {
        this.listeners.remove(gainChangeListener);
    }

    public void addTrackGainChangeListener(
            TrackGainChangeListener gainChangeListener) {
        if (this.trackListeners.contains(gainChangeListener)) {
            return;
        }
        this.trackListeners.add(gainChangeListener);
    }

    public void removeTrackGainChangeListener(
            TrackGainChangeListener gainChangeListener) {
        this.trackListeners.remove(gainChangeListener);
    }

    private void notifyListeners(GainChangeEvent event) {
        for (GainChangeListener listener : this.listeners) {
            listener.gainChange(event);
        }
    }

    private void notifyTrackListeners(TrackGainChangeEvent event) {
        for (TrackGainChangeListener listener : this.trackListeners) {
            listener.trackGainChange(event);
        }
    }

    private void notifyPanListeners(PanChangeEvent event) {
        for (PanChangeListener listener : this.panListeners) {
            listener.panChange(event);
        }
    }

    /**
     * The listener lists and the engine are set to null. Any later call on this object that uses
     * them throws NullPointerException.
     */
    public void dispose() {
        this.listeners.clear();
        this.trackListeners.clear();
        this.panListeners.clear();

        this.listeners = null;
        this.trackListeners = null;
        this.panListeners = null;

        this.playbackEngineImpl = null;
    }

    /**
     * Pan has no slot 0 handling. The track is shifted to engine index track - 1.
     */
    public AudioTrackSetting.Pan getPan(int track) {
        return this.playbackEngineImpl.getPan(track - 1);
    }


    /**
     * There is no same-value check: pan listeners are notified on every call, with the pan the
     * engine returns.
     */
    public AudioTrackSetting.Pan setPan(int track, AudioTrackSetting.Pan pan) {
        AudioTrackSetting.Pan result = this.playbackEngineImpl.setPan(track
                - 1, pan);
        PanChangeEvent event = new PanChangeEvent(this, result, track);
        this.notifyPanListeners(event);
        return result;
    }

    public void addPanChangeListener(PanChangeListener panChangeListener) {
        if (this.panListeners.contains(panChangeListener)) {
            return;
        }
        this.panListeners.add(panChangeListener);
    }

    public void removePanChangeListener(PanChangeListener panChangeListener) {
        this.panListeners.remove(panChangeListener);
    }

    /*
    helper method to reset player gain settings to the defaults and the configured audio mixing settings
    */
    public void setAudioDefaults(){
        // The master is set to 0.75 and unmuted. Then every remembered level, the master's
        // included, becomes -0.001. No slot then equals 1f, so each setLevel(i, 1f) below is not
        // skipped.
        setLevel(0.75f);
        setMute(false);
        Arrays.fill(lastLevel, -0.001f);
        AudioMixingSettings audioSettings = AudioMixingSettings.getAudioMixingSettings();
        Iterator<AudioTrackSetting> tracks = audioSettings.getTrackSettings().iterator();
        // Tracks with no matching entry in the settings get an enabled, centred default. Settings
        // beyond the sixteenth are not read.
        for(int i = 1; i<= 16; ++i){
            AudioTrackSetting audioSetting = tracks.hasNext() ? tracks.next() : new AudioTrackSetting(true, AudioTrackSetting.Pan.CENTER);
            setLevel(i, 1f);
            // Mute is applied after the level. For a disabled track 3, setLevel sends 1.0 to
            // engine index 2 while unmuted. setMute then remembers the engine's level and sets
            // index 2 to 0.
            setMute(i, !audioSetting.isEnabled());
            setPan(i, audioSetting.getPan());
        }

    }
}
