/*
 * Controls audio gain for the whole movie and for single tracks through the player handler. Mute
 * flags and remembered levels are kept in arrays where slot 0 is the whole-movie level, and track
 * calls for 0 delegate to the master methods. Muting saves the current level and sets the
 * handler's level to 0; unmuting restores it. While muted, a new level is only stored and getLevel
 * reports it. Each real change fires an event to its own listener list, and the decibel methods
 * ignore their input and always report 0.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;

import javax.media.GainChangeEvent;
import javax.media.GainChangeListener;

import net.lorrerel.GUI.media.MultiTrackGainControl;
import net.lorrerel.GUI.media.PanChangeEvent;
import net.lorrerel.GUI.media.PanChangeListener;
import net.lorrerel.GUI.media.TrackGainChangeEvent;
import net.lorrerel.GUI.media.TrackGainChangeListener;
import net.lorrerel.GUI.media.components.MultiTrackGainControlComponent;
import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;

public class QTGainControl implements MultiTrackGainControl {


	private static final float dbLevel = 0.0f;

	private PlayerHandler handler;

	private MultiTrackGainControlComponent controlComponent = null;

	/**
	 * Slots 0 to 16; any other track index makes the mute and level methods throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private boolean[] muted = new boolean[17];

	private float[] lastLevel = new float[17];

	private static final AudioTrackSetting.Pan DEFAULT_PAN = AudioTrackSetting.Pan.CENTER;

	private ArrayList<GainChangeListener> listeners;
	private ArrayList<TrackGainChangeListener> trackListeners;
	private ArrayList<PanChangeListener> panListeners;

	public QTGainControl(PlayerHandler handler) {

		this.handler = handler;

		this.listeners = new ArrayList<>();

		this.trackListeners = new ArrayList<>();

		this.panListeners = new ArrayList<>();

		Arrays.fill(this.muted,false);

	}

	public void setMute(boolean mute) {
		// Only a real change does work and fires: muting at 0.8 stores 0.8, sets the handler to 0
		// and sends (muted, 0 dB, 0.8), and unmuting sets 0.8 back and sends (unmuted, 0 dB, 0.8).
		// A repeated state returns with no event.
		if (muted[0] && !mute) {
			muted[0] = false;
			handler.setLevel(lastLevel[0]);
		}
		else if (!muted[0] && mute) {
			lastLevel[0] = getLevel();
			handler.setLevel(0);
			muted[0] = true;
		}
		else {
			return;
		}
		// fire event
		GainChangeEvent event = new GainChangeEvent(this, muted[0], 0, lastLevel[0]);
		notifyListeners(event);
	}


	public boolean getMute() {
		return muted[0];
	}

	public float setDB(float gain) {
		return dbLevel;
	}


	public float getDB() {
		return dbLevel;
	}

	public float setLevel(float level) {
		// An unchanged level returns early with no event.
		if (getLevel() == level) {
			return level;
		}

		// While muted, the level is only stored for the next unmute; otherwise the handler may
		// adjust it, and its returned value is what is stored and reported.
		if (!muted[0]) {
			level = handler.setLevel(level);
		}
		lastLevel[0] = level;

		GainChangeEvent event = new GainChangeEvent(this, muted[0], 0, lastLevel[0]);
		notifyListeners(event);

		return level;
	}

	public float getLevel() {
		if (muted[0]) {
			return lastLevel[0];
		}

		return handler.getLevel();
	}

	
	/**
	 * Sets the mute state of the specified track.
	 */
	public void setMute(int track, boolean mute) throws IndexOutOfBoundsException {
		if (track == 0) {
			setMute(mute);
			return;
		}
		// Same transitions as the whole-movie mute, but the events go to the track listeners.
		if (muted[track] && !mute) {
			muted[track] = false;
			handler.setLevel(track, lastLevel[track]);
		}
		else if (!muted[track] && mute) {
			lastLevel[track] = getLevel(track);
			handler.setLevel(track, 0);
			muted[track] = true;
		}
		else {
			return;
		}

		TrackGainChangeEvent event = new TrackGainChangeEvent(this, muted[track], 0,
				lastLevel[track], track);
		notifyTrackListeners(event);
	}

	public boolean getMute(int track) throws IndexOutOfBoundsException {
		return muted[track];
	}

	public float setDB(int track, float gain) throws IndexOutOfBoundsException {
		return dbLevel;
	}

	public float getDB(int track) throws IndexOutOfBoundsException {
		return dbLevel;
	}

	public float setLevel(int track, float level) throws IndexOutOfBoundsException {
		if (track == 0) {
			return setLevel(level);
		}
		if (getLevel(track) == level) {
			return level;
		}
		if (!muted[track]) {
			level = handler.setLevel(track, level);
		}

		lastLevel[track] = level;

		TrackGainChangeEvent event = new TrackGainChangeEvent(this, muted[track], 0, level, track);
		notifyTrackListeners(event);
		return level;
	}

	public float getLevel(int track) throws IndexOutOfBoundsException {
		if (track == 0) {
			return getLevel();
		}

		if(muted[track]){
			return lastLevel[track];
		}
		return handler.getLevel(track);
	}

	public int getNumberOfTracks() {
		return handler.getNumberOfAudioTracks();
	}

	public AudioTrackSetting.Pan getPan(int track) {
		return handler.getPan(track);
	}

	public AudioTrackSetting.Pan setPan(int track, AudioTrackSetting.Pan pan) {
		// Unlike level changes, a pan change always fires, carrying the handler's returned pan
		// even if it is unchanged.
		AudioTrackSetting.Pan result = handler.setPan(track, pan);
		PanChangeEvent event = new PanChangeEvent(this, result, track);
		notifyPanListeners(event);
		return result;
	}

	public void addPanChangeListener(PanChangeListener panChangeListener) {
		// Duplicates are ignored, and every listener list notifies in order of registration.
		if (this.panListeners.contains(panChangeListener)) { return; }
		this.panListeners.add(panChangeListener);
	}

	public void removePanChangeListener(PanChangeListener panChangeListener) {
		this.panListeners.remove(panChangeListener);
	}

	public void addGainChangeListener(GainChangeListener gainChangeListener) {

		if (this.listeners.contains(gainChangeListener)) { return; }
		this.listeners.add(gainChangeListener);

	}

	public void removeGainChangeListener(GainChangeListener gainChangeListener) {

		this.listeners.remove(gainChangeListener);

	}
	public void addTrackGainChangeListener(TrackGainChangeListener gainChangeListener) {
		if (this.trackListeners.contains(gainChangeListener)) { return; }
		this.trackListeners.add(gainChangeListener);
	}

	public void removeTrackGainChangeListener(TrackGainChangeListener gainChangeListener) {
		this.trackListeners.remove(gainChangeListener);
	}


	public Component getControlComponent() {
		// Built once on first request and registered only for whole-movie gain events, not for
		// track or pan events.
		if (controlComponent == null) {
			this.controlComponent = new MultiTrackGainControlComponent(this);
			this.addGainChangeListener(controlComponent);

		}

		return this.controlComponent;

	}

	private void notifyListeners(GainChangeEvent event) {
		for (GainChangeListener listener : listeners) {
			listener.gainChange(event);
		}
	}

	private void notifyTrackListeners(TrackGainChangeEvent event) {
		for (TrackGainChangeListener listener : trackListeners) {
			listener.trackGainChange(event);
		}
	}

	private void notifyPanListeners(PanChangeEvent event) {
		for (PanChangeListener listener : panListeners) {
			listener.panChange(event);
		}
	}

	public void dispose() {
		// Pan listeners stay registered. After this, calls that reach the handler or the gain and
		// track listener lists fail with NullPointerException.
		listeners.clear();
		trackListeners.clear();
		listeners = null;
		trackListeners = null;
		handler = null;
		if (controlComponent != null) {
			controlComponent.removeAll();
		}
	}

}
