/*
 * Drives the streaming player end to end through JMF: each test builds a player for a shot list
 * with createPlayer, waits for JMF events and states, and checks the media time, the frame shown,
 * the audio at the sound device and the controls the player offers. A test usually marks the event
 * log before an action so that only the events that follow it count, and polls wall-clock windows
 * wide enough for threads that run on their own. The gain test routes the sound line through
 * RecordingSoundDevice and measures the two tones in the mixed output. The close tests check that
 * no player thread survives, inside this JVM and in a child JVM that must end by itself.
 */
package com.dratetro.streaming.media.content;

import static com.dratetro.streaming.media.content.StreamingTestSupport.*;
import static net.lorrerel.GUI.media.PlayerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dratetro.streaming.media.content.engine.PlayerSource;
import com.dratetro.streaming.media.content.engine.processor.RtspFrameGrabbingControl;
import com.dratetro.streaming.media.protocol.StreamingDataSource;

import java.awt.Container;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.media.Buffer;
import javax.media.ControllerClosedEvent;
import javax.media.DeallocateEvent;
import javax.media.EndOfMediaEvent;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.StartEvent;
import javax.media.StopAtTimeEvent;
import javax.media.StopEvent;
import javax.media.Time;
import javax.sound.sampled.AudioSystem;

import net.lorrerel.GUI.media.Span;
import net.lorrerel.JXDK.commands.audio.AudioTrackSetting.Pan;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The streaming player's jobs, each through the Handler as JMF creates it for a
 * {@link StreamingDataSource}, played from the stand-in RTSP library and sound device.
 */
public class StreamingPlayerTest {

    /**
     * Set by each test and closed after it, so a failing test does not leave engines running for
     * the next one.
     */
    private Player player;

    @BeforeClass
    public static void registerPrefix() {
        // Done once, so createPlayer finds the content handlers for the data sources below.
        registerContentPrefix();
    }

    @After
    public void closePlayer() {
        close(player);
    }

    /** S1 */
    @Test
    public void realizeGivesTheDurationOfTheWholeShotList() throws Exception {
        // 50 and 25 frames at 25 fps, 2 s and 1 s, so the whole list lasts 3 s.
        player = createPlayer(clip(url("s1-a"), 50), clip(url("s1-b"), 25));
        assertSame("JMF's handler for avid/streaming",
                com.dratetro.streaming.media.content.avid.streaming.Handler.class, player.getClass());
        Events events = listen(player);
        player.realize();
        events.await(RealizeCompleteEvent.class, 10000);
        awaitState(player, Player.Realized, 2000);
        assertEquals(seconds(3), player.getDuration().getNanoseconds());
    }

    /** S2 */
    @Test
    public void startPlaysVideoAndAudioAndStopHolds() throws Exception {
        player = createPlayer(clip(url("s2"), 100));
        Events events = realize(player);
        // A baseline, so only the audio played after this point is counted.
        long audioBefore = framesPlayedByTheSoundDevice();

        int mark = events.mark();
        player.start();
        events.await(StartEvent.class, mark, 10000);
        // Waits until some frame has been shown before taking the first reading.
        awaitShownFrame(player, "after start", 3000, f -> f >= 0);
        long time1 = player.getMediaTime().getNanoseconds();
        int frame1 = shownFrame(player);
        sleep(1000);
        long time2 = player.getMediaTime().getNanoseconds();
        int frame2 = shownFrame(player);
        long audio = framesPlayedByTheSoundDevice() - audioBefore;

        assertTrue("media time advances by about 1 s: " + time1 + " -> " + time2,
                time2 - time1 > seconds(0.7) && time2 - time1 < seconds(1.5));
        // At 25 fps about 25 frames reach the renderer in a second; at least 17 must.
        assertTrue("frames reach the renderer: " + frame1 + " -> " + frame2, frame2 - frame1 >= 17);
        assertTrue("the frame shown follows the media time: frame " + frame2 + " at " + time2,
                Math.abs(frame2 - time2 / FRAME) <= 5);
        // At 48,000 frames a second, more than 33,600 frames must reach the line in the second
        // played.
        assertTrue("audio reaches the line: " + audio + " frames", audio > 48000 * 0.7);

        mark = events.mark();
        player.stop();
        StopEvent stop = events.await(StopEvent.class, mark, 5000);
        // The stop is reported at or after the last time read while playing.
        assertTrue(stop.getMediaTime().getNanoseconds() >= time2);
        // A 300 ms pause lets the stop settle before the time, picture and audio are read; all
        // three must be unchanged 500 ms later.
        sleep(300);
        long stoppedTime = player.getMediaTime().getNanoseconds();
        int stoppedFrame = shownFrame(player);
        long stoppedAudio = framesPlayedByTheSoundDevice();
        sleep(500);
        assertEquals("media time holds after stop", stoppedTime, player.getMediaTime().getNanoseconds());
        assertEquals("the picture holds after stop", stoppedFrame, shownFrame(player));
        assertEquals("the line is silent after stop", stoppedAudio, framesPlayedByTheSoundDevice());
    }

    /** S2: the engine's late prefetching reports (its sound line starts on its own) leave the player Started. */
    @Test
    public void stateStaysStartedWhilePlaying() throws Exception {
        // 500 frames last 20 s, longer than all 16 rounds together, so the clip never ends during
        // the loop.
        player = createPlayer(clip(url("s2-rounds"), 500));
        Events events = realize(player);
        for (int round = 0; round < 16; round++) {
            int mark = events.mark();
            player.start();
            events.await(StartEvent.class, mark, 10000);
            sleep(300);
            // 300 ms after each start the player must still be Started, not moved by a late report
            // from the engine.
            assertEquals("state while playing, round " + round, Player.Started, player.getState());
            // Exactly one StartEvent per start call.
            assertEquals("StartEvents, round " + round, 1, events.ofType(StartEvent.class, mark).size());
            mark = events.mark();
            player.stop();
            events.await(StopEvent.class, mark, 5000);
        }
    }

    /** S2: a stop that comes while the start is still on its way holds the player. */
    @Test
    public void stopRightAfterStartHolds() throws Exception {
        player = createPlayer(clip(url("s2-pending"), 250));
        // Realized and started, then stopped at once, before the start has completed.
        realize(player);
        player.start();
        player.stop();
        sleep(1500);
        // After 1.5 s the player must be back at Realized, not playing.
        assertEquals("state after start and stop", Player.Realized, player.getState());
        long time = player.getMediaTime().getNanoseconds();
        sleep(500);
        // The media time must not move once the player has settled.
        assertEquals("media time holds", time, player.getMediaTime().getNanoseconds());
    }

    /** S3: setMediaTime paused and playing, and the frame positioning control. */
    @Test
    public void seekPausedPlayingAndByFrame() throws Exception {
        player = createPlayer(clip(url("s3"), 100));
        Events events = realize(player);

        // A paused seek to 2 s shows frame 50 and reports 2 s exactly.
        player.setMediaTime(new Time(seconds(2)));
        awaitShownFrame(player, "paused seek to 2 s", 5000, f -> f == 50);
        assertEquals(seconds(2), player.getMediaTime().getNanoseconds());

        PlaybackFramePositioningControlImpl positioning = (PlaybackFramePositioningControlImpl) player
                .getControl(PlaybackFramePositioningControlImpl.class.getName());
        assertNotNull(positioning);
        // 25 frames map to 1 s, and 2.5 s maps to frame 62, 62.5 frames rounded down.
        assertEquals(seconds(1), positioning.mapFrameToTime(25).getNanoseconds());
        assertEquals(62, positioning.mapTimeToFrame(new Time(seconds(2.5))));

        // seek returns the frame it reached, and the media time becomes 30 frames of 40 ms.
        assertEquals(30, positioning.seek(30));
        awaitShownFrame(player, "positioning seek to frame 30", 5000, f -> f == 30);
        assertEquals(30 * FRAME, player.getMediaTime().getNanoseconds());

        // skip returns the signed number of frames moved; 35 minus 10 gives frame 25, exactly 1 s.
        assertEquals(5, positioning.skip(5));
        awaitShownFrame(player, "skip 5 frames from 30", 5000, f -> f == 35);
        assertEquals(35 * FRAME, player.getMediaTime().getNanoseconds());
        assertEquals(-10, positioning.skip(-10));
        awaitShownFrame(player, "skip 10 frames back from 35", 5000, f -> f == 25);
        assertEquals(seconds(1), player.getMediaTime().getNanoseconds());

        // playing: start, then jump ahead while playing
        int mark = events.mark();
        player.start();
        events.await(StartEvent.class, mark, 10000);
        // Playback starts from frame 25 and must show a frame before 50 within 3 s.
        awaitShownFrame(player, "playing from frame 25", 3000, f -> f >= 25 && f < 50);
        player.setMediaTime(new Time(seconds(3)));
        // After a seek to 3 s while playing, frames from 75 on must appear and the player must
        // still be aiming at Started.
        awaitShownFrame(player, "seek to 3 s while playing", 5000, f -> f >= 75);
        assertEquals(Player.Started, ((Handler) player).getTargetState());
        long time = player.getMediaTime().getNanoseconds();
        // Media time between 3 and 4 s, the seek point plus the little played since.
        assertTrue("media time after the playing seek: " + time, time >= seconds(3) && time < seconds(4));
    }

    /** S3: a seek while playing restarts the engine once. */
    @Test
    public void seekWhilePlayingStartsOnce() throws Exception {
        // 250 frames last 10 s, so the seek to 5 s is well inside the clip.
        player = createPlayer(clip(url("s3-once"), 250));
        Events events = realize(player);
        player.start();
        events.await(StartEvent.class, 10000);
        sleep(500);
        int mark = events.mark();
        player.setMediaTime(new Time(seconds(5)));
        sleep(1500);
        // Only one StartEvent in the 1.5 s after the seek.
        assertEquals("StartEvents after the seek", 1, events.ofType(StartEvent.class, mark).size());
    }

    /** S4 */
    @Test
    public void stopTimeStopsThere() throws Exception {
        player = createPlayer(clip(url("s4"), 100));
        Events events = realize(player);
        // The stop time is set before the start, at 1 s of media.
        player.setStopTime(new Time(seconds(1)));
        long started = System.nanoTime();
        player.start();
        StopAtTimeEvent stop = events.await(StopAtTimeEvent.class, 10000);
        long after = millisSince(started);
        long at = stop.getMediaTime().getNanoseconds();
        // The stop is reported within two frames, 80 ms, of 1 s.
        assertTrue("stopped at " + at + " ns", Math.abs(at - seconds(1)) <= 2 * FRAME);
        // Between 0.8 and 4 s of wall clock after the start.
        assertTrue("stopped after " + after + " ms", after >= 800 && after < 4000);
        sleep(300);
        assertTrue("the player rests near the stop time: " + player.getMediaTime().getNanoseconds(),
                Math.abs(player.getMediaTime().getNanoseconds() - seconds(1)) <= 2 * FRAME);
        int frame = shownFrame(player);
        // The picture rests within two frames of frame 25, the frame at 1 s.
        assertTrue("the picture rests near frame 25: " + frame, Math.abs(frame - 25) <= 2);
    }

    /** S5 */
    @Test
    public void endOfMediaAtTheEnd() throws Exception {
        // 50 frames last 2 s.
        player = createPlayer(clip(url("s5"), 50));
        Events events = realize(player);
        long started = System.nanoTime();
        player.start();
        EndOfMediaEvent end = events.await(EndOfMediaEvent.class, 10000);
        long after = millisSince(started);
        // At least 1.5 s of wall clock after the start, allowing for a slow start up to 6 s.
        assertTrue("end of media after " + after + " ms", after >= 1500 && after < 6000);
        long at = end.getMediaTime().getNanoseconds();
        // The end of media is reported at most two frames before 2 s and never after it.
        assertTrue("end of media at " + at + " ns", at >= seconds(2) - 2 * FRAME && at <= seconds(2));
        // The last frames shown are 47 to 49, frame 49 being the last of a 50-frame clip.
        int frame = awaitShownFrame(player, "last frames", 1000, f -> f >= 47);
        assertTrue(frame <= 49);
    }

    /** S6 */
    @Test
    public void frameGrabbingGivesTheFrameSoughtTo() throws Exception {
        player = createPlayer(clip(url("s6"), 100));
        realize(player);
        RtspFrameGrabbingControl grabbing = (RtspFrameGrabbingControl) player
                .getControl(RtspFrameGrabbingControl.class.getName());
        assertNotNull(grabbing);
        // The frames are visited out of order, so grabbing must follow the seeks backwards too.
        for (int n : new int[] {37, 12, 81}) {
            // Each grab follows a seek that has already shown the frame.
            player.setMediaTime(new Time(n * FRAME));
            awaitShownFrame(player, "seek to frame " + n, 5000, f -> f == n);
            Buffer buffer = grabbing.grabFrame(n);
            assertNotNull("frame " + n, buffer);
            int[] pixels = (int[]) buffer.getData();
            assertEquals(384 * 288, buffer.getLength());
            // Read at the buffer's offset; only the low 24 bits are compared, so a value in the
            // top byte of the pixel does not matter.
            assertEquals("pixel 0 of the frame grabbed at " + n, n, pixels[buffer.getOffset()] & 0xFFFFFF);
            // The timestamp is the frame's start in media time, n frames of 40 ms.
            assertEquals(n * FRAME, buffer.getTimeStamp());
        }
    }

    /**
     * S7: the master level and mute (track 0) and the level, mute and pan of each track (1 and 2,
     * the two channels of the stereo audio track) change the audio the mixer writes to the line.
     */
    @Test
    public void gainControlChangesTheMixedAudio() throws Exception {
        // the player's sound line comes from the recording device from now on
        System.setProperty("javax.sound.sampled.SourceDataLine", RecordingSoundDevice.class.getName());
        // 100 frames last 4 s, enough for all the mix checks at up to 3 s each.
        player = createPlayer(clip(url("s7"), 100));
        Events events = realize(player);
        RtspGainControl gain = (RtspGainControl) player.getControl(RtspGainControl.class.getName());
        assertNotNull(gain);
        int mark = events.mark();
        player.start();
        events.await(StartEvent.class, mark, 10000);

        // the stand-in's left channel carries 440 Hz, the right 660 Hz; both tracks play centred
        assertMix(1f, 1f, 0.75f);
        gain.setMute(1, true);
        // A muted track drops its tone to 0 on both sides, while the other tone still counts as
        // one of two inputs: {0, 3000, 0, 3000}.
        assertMix(0f, 1f, 0.75f);
        gain.setLevel(2, 0.5f);
        // Track 2 at 0.5 halves the 660 Hz tone to 1500 on each side.
        assertMix(0f, 0.5f, 0.75f);
        gain.setMute(1, false);
        assertMix(1f, 0.5f, 0.75f);
        gain.setMute(2, true);
        // Muting track 2 silences the 660 Hz tone and keeps its level of 0.5 for later.
        assertMix(1f, 0f, 0.75f);
        gain.setLevel(0.4f);
        // The master at 0.4 scales the 440 Hz tone to 8000 * 0.4 / 2 = 1600.
        assertMix(1f, 0f, 0.4f);
        gain.setMute(true);
        // A muted master silences both tones.
        assertMix(1f, 0f, 0f);
        gain.setMute(false);
        gain.setMute(2, false);
        // Unmuting brings back the kept levels: 1600 for 440 Hz and 800 for 660 Hz.
        assertMix(1f, 0.5f, 0.4f);
        gain.setPan(1, Pan.LEFT);
        gain.setPan(2, Pan.RIGHT);
        // Panned apart each side has one input: the left holds 440 Hz at 8000 * 0.4 = 3200 and the
        // right 660 Hz at 8000 * 0.5 * 0.4 = 1600.
        assertMix(1f, Pan.LEFT, 0.5f, Pan.RIGHT, 0.4f);
    }

    /**
     * Both tones centred.
     */
    private static void assertMix(float left, float right, float master) throws InterruptedException {
        assertMix(left, Pan.CENTER, right, Pan.CENTER, master);
    }

    /**
     * Waits up to 3 s for a tenth of a second of the audio written to the sound line that holds the
     * stand-in's tones (left 440 Hz, right 660 Hz, both of amplitude 8000) mixed as the mixer does
     * it: each side is the mean of the inputs panned to it or to the centre, each input scaled by
     * its level and the master level.
     */
    private static void assertMix(float left, Pan leftPan, float right, Pan rightPan, float master)
            throws InterruptedException {
        // A tone counts towards a side when it is panned to that side or centred; the counts
        // divide the amplitudes below.
        int leftInputs = (leftPan != Pan.RIGHT ? 1 : 0) + (rightPan != Pan.RIGHT ? 1 : 0);
        int rightInputs = (leftPan != Pan.LEFT ? 1 : 0) + (rightPan != Pan.LEFT ? 1 : 0);
        // In order: 440 Hz on the left, 660 Hz on the left, 440 Hz on the right, 660 Hz on the
        // right, the order amplitude is called in.
        double[] expected = { leftPan != Pan.RIGHT ? 8000 * left * master / leftInputs : 0,
                rightPan != Pan.RIGHT ? 8000 * right * master / leftInputs : 0,
                leftPan != Pan.LEFT ? 8000 * left * master / rightInputs : 0,
                rightPan != Pan.LEFT ? 8000 * right * master / rightInputs : 0 };
        // Kept outside the loop so the failure message shows the last measurement taken.
        double[] measured = new double[4];
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            // Each pass starts a fresh recording, so what is measured is audio written after the
            // last gain change.
            RecordingSoundDevice.record();
            sleep(300);
            byte[] audio = RecordingSoundDevice.written();
            // At least 4800 stereo frames of 4 bytes, a tenth of a second, must have been written.
            if (audio.length < 4 * 4800) {
                continue;
            }
            boolean matches = true;
            for (int i = 0; i < 4; i++) {
                // i / 2 picks the channel, 0 left and 1 right, and i % 2 the tone, 440 Hz for even
                // i.
                measured[i] = amplitude(audio, i / 2, i % 2 == 0 ? 440 : 660);
                // A tolerance of 80 on a scale where a full tone is 8000.
                matches &= Math.abs(measured[i] - expected[i]) <= 80;
            }
            if (matches) {
                return;
            }
        }
        fail("440/660 Hz on the left, then on the right: " + Arrays.toString(measured) + ", not "
                + Arrays.toString(expected));
    }

    /** The amplitude of the tone in the channel over the last 4800 frames (44 and 66 whole periods). */
    private static double amplitude(byte[] audio, int channel, double hz) {
        // The frame index of the first of the last 4800 frames, four bytes to a stereo frame.
        int first = audio.length / 4 - 4800;
        double re = 0;
        double im = 0;
        for (int i = 0; i < 4800; i++) {
            // Two bytes per sample, the left sample first in each frame.
            int at = 4 * (first + i) + 2 * channel;
            // A little-endian signed 16-bit sample: the low byte is masked, the high byte shifted
            // into place, and the cast to short restores the sign.
            int sample = (short) ((audio[at] & 0xFF) | (audio[at + 1] << 8));
            // Correlates the samples with a cosine and a sine at the tone's frequency, assuming
            // 48,000 frames a second.
            re += sample * Math.cos(2 * Math.PI * hz * i / 48000);
            im += sample * Math.sin(2 * Math.PI * hz * i / 48000);
        }
        // Over whole periods a tone of amplitude A gives a correlation of magnitude A * 4800 / 2,
        // so twice that over 4800 gives A back; for example 3000 gives 7,200,000 and returns 3000.
        return 2 * Math.hypot(re, im) / 4800;
    }

    /** S8 */
    @Test
    public void twoClipsPlayAsOne() throws Exception {
        // the second clip starts at frame 1000 of its media, so its frames hold 1000 + n in pixel 1
        PlayerSource second = new PlayerSource(25f, false, new Span(1000, 50), URI.create(url("s8-b")),
                tracks());
        player = createPlayer(clip(url("s8-a"), 50), second);
        Events events = realize(player);
        // 50 + 50 frames, 2 s each, make 4 s.
        assertEquals(seconds(4), player.getDuration().getNanoseconds());
        // Paused in the first clip at 1 s, frame 25.
        player.setMediaTime(new Time(seconds(1)));
        awaitShownFrame(player, "clip 1 at 1 s", 5000, f -> f == 25);

        long started = System.nanoTime();
        int mark = events.mark();
        player.start();
        events.await(StartEvent.class, mark, 10000);
        long end = System.currentTimeMillis() + 6000;
        int[] pixels = null;
        long time = 0;
        // Polls for up to 6 s until the picture is frame 10 or later of the second clip.
        while (System.currentTimeMillis() < end) {
            pixels = shownPixels(player);
            time = player.getMediaTime().getNanoseconds();
            if (pixels != null && pixels[1] >= 1000 + 10) {
                break;
            }
            sleep(20);
        }
        assertNotNull(pixels);
        assertTrue("frames of clip 2 appear: pixel 1 = " + pixels[1], pixels[1] >= 1010 && pixels[1] < 1050);
        // Frame 10 of the second clip plays at 2 s + 10 × 40 ms = 2.4 s, so the media time must be
        // past 2.2 s and before the end at 4 s.
        assertTrue("media time crosses into clip 2: " + time, time > seconds(2.2) && time < seconds(4));
        assertTrue("frame " + pixels[0] + " of clip 2 at " + time,
                Math.abs(pixels[0] + 50 - time / FRAME) <= 5);
        EndOfMediaEvent eom = events.await(EndOfMediaEvent.class, mark, 6000);
        long after = millisSince(started);
        // Playing from 1 s to the 4 s end takes 3 s, so at least 2.5 s of wall clock must pass.
        assertTrue("end of media after " + after + " ms", after >= 2500);
        long at = eom.getMediaTime().getNanoseconds();
        assertTrue("end of media at the sum of the clips: " + at, at >= seconds(4) - 2 * FRAME && at <= seconds(4));
        // One end of media for the whole list, not one per clip.
        assertEquals("one end of media", 1, events.ofType(EndOfMediaEvent.class).size());
        // Moving into the second clip does not realize the player again.
        assertEquals("realized once", 1, events.ofType(RealizeCompleteEvent.class).size());
    }

    /** A shot list under the content type rtsp. */
    static final class RtspDataSource extends StreamingDataSource {
        RtspDataSource(List<PlayerSource> sources) {
            super(sources);
        }

        @Override
        public String getContentType() {
            // The content type that makes JMF choose the rtsp Handler instead of the one for
            // avid/streaming.
            return "rtsp";
        }
    }

    /** S10 */
    @Test
    public void contentTypeRtspGivesTheSamePlayer() throws Exception {
        player = createPlayer(new RtspDataSource(Arrays.asList(clip(url("s10"), 50))));
        assertSame("JMF's handler for rtsp", com.dratetro.streaming.media.content.rtsp.Handler.class,
                player.getClass());
        Events events = realize(player);
        // 50 frames at 25 fps make 2 s.
        assertEquals(seconds(2), player.getDuration().getNanoseconds());
        player.start();
        events.await(StartEvent.class, 10000);
        awaitShownFrame(player, "playing", 3000, f -> f >= 5);
        // The player then plays to its end within 6 s.
        events.await(EndOfMediaEvent.class, 6000);
    }

    /** S11 */
    @Test
    public void closeEndsTheEngines() throws Exception {
        // Threads running before the player exists are excluded from the check below.
        Set<Thread> before = liveThreads();
        player = createPlayer(clip(url("s11-a"), 100), clip(url("s11-b"), 50));
        Events events = realize(player);
        player.start();
        events.await(StartEvent.class, 10000);
        awaitShownFrame(player, "playing", 3000, f -> f >= 5);

        int mark = events.mark();
        player.close();
        // close must report Deallocate and then ControllerClosed, each within 1 s.
        events.await(DeallocateEvent.class, mark, 1000);
        events.await(ControllerClosedEvent.class, mark, 1000);
        assertEquals("the renderer is gone from the visual component", 0,
                ((Container) player.getVisualComponent()).getComponentCount());
        long end = System.currentTimeMillis() + 5000;
        Set<Thread> left;
        // Polls for up to 5 s until no new non-daemon thread remains; daemon threads are dropped
        // because they do not keep the JVM alive.
        do {
            sleep(100);
            left = liveThreads();
            left.removeAll(before);
            for (Thread t : left.toArray(new Thread[0])) {
                if (t.isDaemon()) {
                    left.remove(t);
                }
            }
        } while (!left.isEmpty() && System.currentTimeMillis() < end);
        assertTrue("threads of the player still running: " + left, left.isEmpty());
        // No source line of the default mixer is left open.
        assertEquals("the sound line is closed", 0, AudioSystem.getMixer(null).getSourceLines().length);
    }

    /** S11 for a caller's program: once it has closed its player, its JVM ends by itself. */
    @Test
    public void programThatClosesItsPlayerEnds() throws Exception {
        // The child JVM runs CloseAndReturn.main, which returns right after closing its player, so
        // the JVM can end by itself only if close stopped every non-daemon thread.
        runInFreshJvm(false, Arrays.<String>asList(), CloseAndReturn.class.getName());
    }

    public static class CloseAndReturn {
        /**
         * A caller's whole program: register, create, realize, start, close, then return from
         * main.
         */
        public static void main(String[] args) throws Exception {
            registerContentPrefix();
            Player player = createPlayer(clip(url("s11-return"), 100));
            Events events = realize(player);
            player.start();
            events.await(StartEvent.class, 10000);
            player.close();
        }
    }

    private static Set<Thread> liveThreads() {
        // A HashSet of the threads alive now, which the caller may change with removeAll and
        // remove.
        return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    }
}
