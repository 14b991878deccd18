/*
 * Exercises the gain control that JMF's player for a shot list offers: levels, mute and pan of the
 * master (track 0) and of each track, the events sent only when something changes, and the
 * defaults taken from the configured track settings. Each test builds a fresh player through
 * gainControl, which registers listeners straight away so every event after creation is recorded
 * into the instance lists, and the player is closed after each test. The last test opens the
 * engine controller under the control directly, to see the values it starts with when no caller
 * sets any.
 */
package com.dratetro.streaming.media.content;

import static com.dratetro.streaming.media.content.StreamingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dratetro.streaming.media.content.engine.PlaybackEngineControllerImpl;
import com.dratetro.streaming.media.protocol.StreamingDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.GainChangeEvent;
import javax.media.Player;
import javax.swing.JPanel;

import net.lorrerel.GUI.media.PanChangeEvent;
import net.lorrerel.GUI.media.PanChangeListener;
import net.lorrerel.GUI.media.TrackGainChangeEvent;
import net.lorrerel.JXDK.commands.audio.AudioMixingSettings;
import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;
import net.lorrerel.JXDK.commands.audio.AudioTrackSetting.Pan;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the gain control of a player as JMF creates it (the mixed audio itself is checked by
 * StreamingPlayerTest): track 0 is the master, tracks 1 and 2 the channels of the stereo track.
 */
public class RtspGainControlTest {

    /**
     * JUnit makes a new instance for every test, so these lists start empty in each one.
     */
    private final List<GainChangeEvent> masterEvents = new ArrayList<GainChangeEvent>();
    private final List<TrackGainChangeEvent> trackEvents = new ArrayList<TrackGainChangeEvent>();
    private Player player;

    @BeforeClass
    public static void registerPrefix() {
        // Done once for the class, so that createPlayer finds the player for the content type of
        // the data source.
        registerContentPrefix();
    }

    @After
    public void closePlayer() {
        close(player);
    }

    /**
     * A 100-frame clip under the address gain; the listeners are added right after the control is
     * fetched, before the test changes anything.
     */
    private RtspGainControl gainControl() throws Exception {
        player = createPlayer(clip(url("gain"), 100));
        RtspGainControl gain = (RtspGainControl) player.getControl(RtspGainControl.class.getName());
        gain.addGainChangeListener(masterEvents::add);
        gain.addTrackGainChangeListener(trackEvents::add);
        return gain;
    }

    /**
     * Renders events as a space-separated list such as "0.5 muted 0.5", the level prefixed by
     * muted when the event reports mute.
     */
    private static String describe(List<? extends GainChangeEvent> events) {
        StringBuilder text = new StringBuilder();
        for (GainChangeEvent e : events) {
            text.append(e.getMute() ? "muted " : "").append(e.getLevel()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void muteKeepsATracksLevelAndOnlyChangesAreReported() throws Exception {
        RtspGainControl gain = gainControl();
        // setLevel returns the level now in force, here the one asked for.
        assertEquals(0.5f, gain.setLevel(1, 0.5f), 0f);
        // This repeat and the repeated mute below change nothing, and the expected list shows that
        // they send no event.
        gain.setLevel(1, 0.5f);
        gain.setMute(1, true);
        gain.setMute(1, true);
        assertTrue(gain.getMute(1));
        assertEquals(0.5f, gain.getLevel(1), 0f);
        // a level set while muted is the one unmute restores
        gain.setLevel(1, 0.25f);
        gain.setMute(1, false);
        assertEquals(0.25f, gain.getLevel(1), 0f);
        // tracks above 16 are ignored
        assertEquals(0.3f, gain.setLevel(17, 0.3f), 0f);
        // Traced: level 0.5 gives "0.5", mute gives "muted 0.5", the level 0.25 set while muted
        // gives "muted 0.25", unmute gives "0.25"; the repeats and track 17 add nothing.
        assertEquals("0.5 muted 0.5 muted 0.25 0.25", describe(trackEvents));
        assertEquals(1, trackEvents.get(0).getTrack());
        assertTrue(masterEvents.isEmpty());
    }

    @Test
    public void trackZeroIsTheMasterAndDecibelsAreNotSupported() throws Exception {
        RtspGainControl gain = gainControl();
        // On track 0 the per-track setters act on the master, so the events go to the master
        // listeners only.
        gain.setLevel(0, 0.5f);
        gain.setMute(0, true);
        // The no-argument getMute reads the same master state that setMute(0, true) changed.
        assertTrue(gain.getMute());
        assertEquals(0.5f, gain.getLevel(0), 0f);
        gain.setMute(false);
        // Level 0.5, then mute at 0.5, then unmute at 0.5 by the no-argument setMute.
        assertEquals("0.5 muted 0.5 0.5", describe(masterEvents));
        // Master events are plain gain events, not the track kind with a track number.
        assertFalse(masterEvents.get(0) instanceof TrackGainChangeEvent);
        assertTrue(trackEvents.isEmpty());

        // Both decibel setters return 0 and leave the levels alone: the master stays 0.5 and track
        // 1 keeps its default of 1.
        assertEquals(0f, gain.setDB(-6f), 0f);
        assertEquals(0f, gain.setDB(1, -6f), 0f);
        assertEquals(0.5f, gain.getLevel(), 0f);
        assertEquals(1f, gain.getLevel(1), 0f);
    }

    @Test
    public void panPerTrackAndTheConfiguredTrackSettingsAsDefaults() throws Exception {
        // The shared mixing settings; entry 0 configures track 1 and entry 1 track 2, read when
        // the gain control is created.
        List<AudioTrackSetting> settings = AudioMixingSettings.getAudioMixingSettings().getTrackSettings();
        settings.add(new AudioTrackSetting(true, Pan.RIGHT));
        settings.add(new AudioTrackSetting(false, Pan.LEFT));
        RtspGainControl gain;
        try {
            gain = gainControl();
        } finally {
            // Cleared in a finally so the entries cannot leak into other tests, even if creating
            // the player throws.
            settings.clear();
        }
        // Track 1 was configured enabled and panned right, so it starts unmuted on the right.
        assertEquals(Pan.RIGHT, gain.getPan(1));
        assertFalse(gain.getMute(1));
        // a disabled track starts muted at level 1
        assertTrue(gain.getMute(2));
        assertEquals(1f, gain.getLevel(2), 0f);

        List<PanChangeEvent> panEvents = new ArrayList<PanChangeEvent>();
        PanChangeListener listener = panEvents::add;
        // a listener added twice hears each change once
        gain.addPanChangeListener(listener);
        gain.addPanChangeListener(listener);
        // setPan returns the pan now in force; track 2 was configured LEFT, so this is a real
        // change and sends one event.
        assertEquals(Pan.CENTER, gain.setPan(2, Pan.CENTER));
        assertEquals(Pan.CENTER, gain.getPan(2));
        assertEquals(1, panEvents.size());
        // The event carries the track changed and the gain control itself as its source.
        assertEquals(2, panEvents.get(0).getTrack());
        assertSame(gain, panEvents.get(0).getSource());
    }

    /** The engine controller under the gain control, opened by a caller that has set no level or pan. */
    @Test
    public void controllerOpenedWithoutLevelsKeepsTheEnginesOwn() throws Exception {
        // Built with a plain panel to hold its picture, without a player around it.
        PlaybackEngineControllerImpl controller = new PlaybackEngineControllerImpl(new JPanel());
        // A single 50-frame clip under the address no-levels.
        controller.setSource(new StreamingDataSource(Arrays.asList(clip(url("no-levels"), 50))));
        try {
            controller.open();
            // With nothing set by the caller, the controller reports the engine's values: a master
            // level of 0.75, track 0 at 1 and track 1 centred.
            assertEquals(0.75f, controller.getAudioLevel(), 0f);
            assertEquals(1f, controller.getAudioLevel(0), 0f);
            assertEquals(Pan.CENTER, controller.getPan(1));
        } finally {
            // Closed in a finally so the engine ends even when an assertion fails.
            controller.close();
        }
    }
}
