package com.dratetro.streaming.media.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dratetro.streaming.media.content.engine.PlaybackEngineControllerImpl;
import com.dratetro.streaming.media.content.engine.PlayerSource;
import com.dratetro.streaming.media.protocol.StreamingDataSource;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.media.GainChangeEvent;
import javax.swing.JPanel;

import net.lorrerel.GUI.media.PanChangeEvent;
import net.lorrerel.GUI.media.PanChangeListener;
import net.lorrerel.GUI.media.Span;
import net.lorrerel.GUI.media.TrackGainChangeEvent;
import net.lorrerel.JXDK.Track;
import net.lorrerel.JXDK.commands.audio.AudioMixingSettings;
import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;
import net.lorrerel.JXDK.commands.audio.AudioTrackSetting.Pan;

import org.junit.After;
import org.junit.Test;

/**
 * Wired as the player's Handler wires it: on a controller whose source (one stereo audio track and
 * one video track, so engine channels 0 and 1) is set but not opened. Track n is engine channel n - 1.
 */
public class RtspGainControlTest {

    private final PlaybackEngineControllerImpl controller = new PlaybackEngineControllerImpl(new JPanel());
    private final List<GainChangeEvent> masterEvents = new ArrayList<GainChangeEvent>();
    private final List<TrackGainChangeEvent> trackEvents = new ArrayList<TrackGainChangeEvent>();
    private final RtspGainControl gain;

    public RtspGainControlTest() {
        List<PlayerSource.SourceTrack> tracks = Arrays.asList(
                new PlayerSource.SourceTrack(new Track(Track.Type.AUDIO), 2),
                new PlayerSource.SourceTrack(new Track(Track.Type.VIDEO), 0));
        controller.setSource(new StreamingDataSource(Collections.singletonList(
                new PlayerSource(25f, false, new Span(250), URI.create("rtsp://server/clip"), tracks))));
        gain = new RtspGainControl(controller);
        gain.addGainChangeListener(masterEvents::add);
        gain.addTrackGainChangeListener(trackEvents::add);
    }

    @After
    public void closeController() {
        controller.close();
    }

    private static void assertEvent(boolean mute, float level, GainChangeEvent event) {
        assertEquals(mute, event.getMute());
        assertEquals(level, event.getLevel(), 0f);
    }

    @Test
    public void aTrackLevelReachesItsChannelAndMuteKeepsTheLevelForUnmute() {
        assertEquals(0.5f, gain.setLevel(1, 0.5f), 0f);
        assertEquals(0.5f, controller.getAudioLevel(0), 0f);
        assertEquals(1f, controller.getAudioLevel(1), 0f);
        assertEquals(1, trackEvents.get(0).getTrack());
        assertEvent(false, 0.5f, trackEvents.get(0));
        // an unchanged level is not passed on
        gain.setLevel(1, 0.5f);
        assertEquals(1, trackEvents.size());

        gain.setMute(1, true);
        gain.setMute(1, true);
        assertEquals(0f, controller.getAudioLevel(0), 0f);
        assertTrue(gain.getMute(1));
        assertEquals(0.5f, gain.getLevel(1), 0f);
        // a level set while muted is kept until unmute
        gain.setLevel(1, 0.25f);
        assertEquals(0f, controller.getAudioLevel(0), 0f);
        assertEquals(0.25f, gain.getLevel(1), 0f);
        gain.setMute(1, false);
        assertEquals(0.25f, controller.getAudioLevel(0), 0f);
        assertEquals(4, trackEvents.size());
        assertEvent(true, 0.5f, trackEvents.get(1));
        assertEvent(true, 0.25f, trackEvents.get(2));
        assertEvent(false, 0.25f, trackEvents.get(3));

        // tracks above 16 are ignored
        assertEquals(0.3f, gain.setLevel(17, 0.3f), 0f);
        assertEquals(4, trackEvents.size());
        assertTrue(masterEvents.isEmpty());
    }

    @Test
    public void trackZeroIsTheMasterAndDecibelsAreNotSupported() {
        assertEquals(0.75f, gain.getLevel(0), 0f);
        gain.setLevel(0, 0.5f);
        assertEquals(0.5f, controller.getAudioLevel(), 0f);
        assertEquals(0.5f, gain.getLevel(), 0f);
        gain.setMute(0, true);
        assertTrue(gain.getMute());
        assertEquals(0f, controller.getAudioLevel(), 0f);
        assertEquals(0.5f, gain.getLevel(0), 0f);
        gain.setMute(false);
        assertEquals(0.5f, controller.getAudioLevel(), 0f);
        assertEquals(3, masterEvents.size());
        assertEvent(false, 0.5f, masterEvents.get(0));
        assertEvent(true, 0.5f, masterEvents.get(1));
        assertEvent(false, 0.5f, masterEvents.get(2));
        assertFalse(masterEvents.get(0) instanceof TrackGainChangeEvent);
        assertTrue(trackEvents.isEmpty());

        assertEquals(0f, gain.setDB(-6f), 0f);
        assertEquals(0f, gain.setDB(1, -6f), 0f);
        assertEquals(0f, gain.getDB(1), 0f);
        assertEquals(0.5f, gain.getLevel(), 0f);
        assertEquals(1f, gain.getLevel(1), 0f);
    }

    @Test
    public void panPerTrackAndTheConfiguredTrackSettingsAsDefaults() {
        List<PanChangeEvent> panEvents = new ArrayList<PanChangeEvent>();
        PanChangeListener listener = panEvents::add;
        // a listener added twice hears each change once
        gain.addPanChangeListener(listener);
        gain.addPanChangeListener(listener);
        assertEquals(Pan.LEFT, gain.setPan(2, Pan.LEFT));
        assertEquals(Pan.LEFT, controller.getPan(1));
        assertEquals(Pan.CENTER, controller.getPan(0));
        assertEquals(1, panEvents.size());
        assertEquals(2, panEvents.get(0).getTrack());
        assertSame(gain, panEvents.get(0).getSource());

        // a disabled track starts muted at level 1
        List<AudioTrackSetting> settings = AudioMixingSettings.getAudioMixingSettings().getTrackSettings();
        settings.add(new AudioTrackSetting(true, Pan.RIGHT));
        settings.add(new AudioTrackSetting(false, Pan.LEFT));
        try {
            RtspGainControl configured = new RtspGainControl(controller);
            assertEquals(Pan.RIGHT, configured.getPan(1));
            assertFalse(configured.getMute(1));
            assertTrue(configured.getMute(2));
            assertEquals(1f, configured.getLevel(2), 0f);
            assertEquals(0f, controller.getAudioLevel(1), 0f);
            assertEquals(1f, controller.getAudioLevel(0), 0f);
        } finally {
            settings.clear();
        }
    }
}
