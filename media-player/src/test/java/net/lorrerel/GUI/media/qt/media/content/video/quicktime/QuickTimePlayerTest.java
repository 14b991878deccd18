/*
 * Runs the QuickTime-backed player end to end through JMF: each test writes a movie with
 * QuickTimeTestSupport.MovieFile, has Manager create a player for it under the registered prefix,
 * realizes it, and drives it through start, stop, seeks, stop times, gain, frame grabbing, time
 * codes and time bases. Every player event goes to events, and tests take a mark before an action
 * so the event they wait for comes after it. realize records the player so that closePlayer can
 * close it after each test, unless a ControllerClosedEvent has already arrived. Several tests hold
 * the QTMediaQueue or the Swing thread with a latch to fix the order in which queued work runs.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import static net.lorrerel.GUI.media.qt.media.content.video.quicktime.QuickTimeTestSupport.await;
import static net.lorrerel.GUI.media.PlayerTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.media.Buffer;
import javax.media.Clock;
import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.DeallocateEvent;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.MediaTimeSetEvent;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.StartEvent;
import javax.media.StopAtTimeEvent;
import javax.media.StopEvent;
import javax.media.Time;
import javax.media.TimeBase;
import javax.media.control.FramePositioningControl;
import javax.media.control.FrameRateControl;
import javax.media.format.VideoFormat;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lorrerel.GUI.media.ExtendedFrameGrabbingControl;
import net.lorrerel.GUI.media.ExtendedFrameRateControl;
import net.lorrerel.GUI.media.MultiTrackGainControl;
import net.lorrerel.GUI.media.PlayerTestSupport;
import net.lorrerel.GUI.media.PlayerTestSupport.Events;
import net.lorrerel.GUI.media.qt.media.protocol.file.QuickTimeDataSource;
import net.lorrerel.JXDK.commands.audio.AudioTrackSetting.Pan;
import quicktime.std.clocks.Ticker;

/**
 * The QuickTime player as a caller runs it: created by JMF for a movie file under the project's
 * content prefix, on the QuickTime stand-in (movie time runs off the system clock; frame n is drawn
 * in one colour taken from n).
 */
public class QuickTimePlayerTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Not final, because the mp3 test starts a fresh recorder for its second player.
     */
    private Events events = new Events();

    private Player player;

    @BeforeClass
    public static void registerPrefix() {
        // Runs once, before any player is created, so JMF looks up handlers under this prefix
        // first.
        PlayerTestSupport.registerContentPrefix(QuickTimeTestSupport.PREFIX);
    }

    @After
    public void closePlayer() throws Exception {
        // A player that already closed, as in the clock test, is not closed again.
        if (player != null && events.ofType(ControllerClosedEvent.class).isEmpty()) {
            player.close();
            events.await(ControllerClosedEvent.class, 5000);
        }
    }

    /** One second at 25 fps: a 32x24 video track and two audio tracks. */
    private File movie(String name) throws Exception {
        return new QuickTimeTestSupport.MovieFile(1).video(25, null).audio().audio().write(folder.newFile(name));
    }

    private Player realize(File file) throws Exception {
        return realize(Manager.createPlayer(new MediaLocator(file.toURI().toURL())));
    }

    private Player realize(Player created) throws Exception {
        // Stored before realizing, so a failed realize still leaves the player for closePlayer.
        player = created;
        // The listener is added before realize() so that RealizeCompleteEvent cannot arrive
        // unseen.
        player.addControllerListener(events);
        player.realize();
        events.await(RealizeCompleteEvent.class, 5000);
        return player;
    }

    private <T> T control(Class<T> type) {
        // getControl takes the class name; a missing control comes back as null, and the cast
        // keeps it null.
        return type.cast(player.getControl(type.getName()));
    }

    private double seconds() {
        return player.getMediaTime().getSeconds();
    }

    // Q1
    @Test
    public void realizeGivesDurationFrameRateTracksAndPicture() throws Exception {
        realize(movie("clip.mov"));

        assertEquals(1.0, player.getDuration().getSeconds(), 1e-9);
        assertEquals(25f, control(FrameRateControl.class).getFrameRate(), 1e-6f);
        assertEquals(2, ((PlayerHandler) player).getNumberOfAudioTracks());
        assertNotNull(control(FramePositioningControl.class));
        // The visual component is fetched and measured on the event thread; its first child takes
        // the movie's 32x24 size.
        Container visual = (Container) onEdt(player::getVisualComponent);
        assertEquals(new Dimension(32, 24), onEdt(() -> visual.getComponent(0).getPreferredSize()));
        await("the picture shown", 2000, visual::isVisible);
    }

    // Q1
    @Test
    public void fileThatCannotBeOpenedLeavesNoThreadKeepingTheProgramAlive() throws Exception {
        File bad = folder.newFile("bad.mov");
        try (Writer out = new FileWriter(bad)) {
            out.write("not a movie");
        }
        try {
            Manager.createPlayer(new MediaLocator(bad.toURI().toURL()));
            // Reaching this line means a player was built for a text file.
            fail("no player for a text file");
        } catch (NoPlayerException expected) {
        }
        boolean[] daemon = new boolean[1];
        // The task reports whether the queue's thread is a daemon, because a daemon thread cannot
        // keep the JVM running after the failed open; the one-element array lets the anonymous
        // task hand its result back.
        QTMediaQueue.getInstance().invokeAndWait(new QTMediaQueue.Task<Exception>() {
            public void execute() {
                daemon[0] = Thread.currentThread().isDaemon();
            }
        });
        assertTrue(daemon[0]);
    }

    // Q1
    @Test
    public void fileUrlOfAPathWithASpaceOpens() throws Exception {
        // JMF's file data source hands the locator over decoded: file:///.../my clip.mov
        realize(Manager.createPlayer(new MediaLocator("file://" + movie("my clip.mov").toURI().getRawPath())));
        // The duration shows that the movie behind the raw, percent-encoded path was opened.
        assertEquals(1.0, player.getDuration().getSeconds(), 1e-9);
    }

    // Q2
    @Test
    public void startStopAndEndOfMedia() throws Exception {
        realize(movie("clip.mov"));

        player.start();
        events.await(StartEvent.class, 5000);
        // Media time must pass 0.2 s first, so the stop comes in the middle of the clip.
        await("media time to advance", 2000, () -> seconds() > 0.2);
        // The mark is taken before stop, so only a StopEvent from this stop counts.
        int mark = events.mark();
        player.stop();
        events.await(StopEvent.class, mark, 5000);
        // Two readings 100 ms apart must match, which shows the clock has halted and not merely
        // reported a stop.
        await("the media time to stand still", 2000, () -> {
            double before = seconds();
            Thread.sleep(100);
            return seconds() == before;
        });
        double stoppedAt = seconds();
        // Stopping before 0.9 leaves at least a tenth of a second to play after the restart.
        assertTrue("stopped at " + stoppedAt, stoppedAt < 0.9);

        mark = events.mark();
        long restart = System.nanoTime();
        player.start();
        EndOfMediaEvent end = events.await(EndOfMediaEvent.class, mark, 5000);
        assertEquals(1.0, end.getMediaTime().getSeconds(), 1e-9);
        // Wall time since the restart must cover what was left: stopped at 0.3, the end comes no
        // sooner than 0.6 s later, so playback resumed instead of jumping to the end.
        assertTrue((System.nanoTime() - restart) / 1e9 > 0.9 - stoppedAt);
    }

    // Q3
    @Test
    public void setMediaTimeAndFramePositioning() throws Exception {
        realize(movie("clip.mov"));
        FramePositioningControl frames = control(FramePositioningControl.class);

        player.setMediaTime(new Time(0.5));
        events.await(MediaTimeSetEvent.class, 5000);
        await("media time 0.5 s", 2000, () -> seconds() == 0.5);

        // seek and skip return the frame reached; skip is relative, so 10 + 5 = 15.
        assertEquals(10, frames.seek(10));
        await("frame 10", 2000, () -> frames.mapTimeToFrame(player.getMediaTime()) == 10);
        assertEquals(15, frames.skip(5));
        await("frame 15", 2000, () -> frames.mapTimeToFrame(player.getMediaTime()) == 15);
        // 15 frames / 25 fps = 0.6 s; 0.5 s is frame 12.5, which falls in frame 12.
        assertEquals(0.6, frames.mapFrameToTime(15).getSeconds(), 1e-9);
        assertEquals(12, frames.mapTimeToFrame(new Time(0.5)));
    }

    // Q3
    @Test
    public void startRightAfterASeekPlaysFromTheTimeSet() throws Exception {
        realize(movie("clip.mov"));
        CountDownLatch held = new CountDownLatch(1);
        // The blocking task holds the media queue, so setMediaTime and start are issued while it
        // waits and run only after held is released.
        QTMediaQueue.getInstance().invokeLater(new QTMediaQueue.Task<InterruptedException>() {
            public void execute() throws InterruptedException {
                held.await();
            }
        });
        player.setMediaTime(new Time(0.5));
        player.start();
        held.countDown();
        events.await(StartEvent.class, 5000);
        // Starting at 0.5 or later shows the seek was not lost behind the start.
        assertTrue("started at " + seconds(), seconds() >= 0.5);
        // The current media time, mapped onto the time base, must land within 0.25 s of the time
        // base's present, so the clock's mapping includes the seek.
        assertEquals(player.getTimeBase().getTime().getSeconds(), player.mapToTimeBase(player.getMediaTime()).getSeconds(), 0.25);
    }

    // Q3
    @Test
    public void frameTimesMapBackToTheirFramesAt30Fps() throws Exception {
        // 3 s and 90 frames make 30 fps, where frame times such as 1/30 s are not exact in
        // floating point.
        realize(new QuickTimeTestSupport.MovieFile(3).video(90, null).write(folder.newFile("clip30.mov")));
        FramePositioningControl frames = control(FramePositioningControl.class);

        for (int n = 0; n <= 90; n++) {
            // The loop includes n = 90, the end of the movie.
            assertEquals(n, frames.mapTimeToFrame(frames.mapFrameToTime(n)));
        }
    }

    // Q4
    @Test
    public void stopTimeGivesStopAtTimeEvent() throws Exception {
        realize(movie("clip.mov"));

        player.setStopTime(new Time(0.4));
        player.start();
        StopAtTimeEvent stop = events.await(StopAtTimeEvent.class, 5000);
        // The event carries exactly the stop time that was set.
        assertEquals(0.4, stop.getMediaTime().getSeconds(), 1e-9);
        // Reaching the stop time resets it to Clock.RESET.
        await("the stop time cleared", 2000, () -> player.getStopTime() == Clock.RESET);
        // 1/600 s allows about 1.7 ms.
        await("the media time at the stop time", 2000, () -> Math.abs(seconds() - 0.4) < 1.0 / 600);
        // 100 ms later the media time is still 0.4, so playback stopped there and never reached
        // the end.
        Thread.sleep(100);
        assertEquals(0.4, seconds(), 1.0 / 600);
        assertTrue(events.ofType(EndOfMediaEvent.class).isEmpty());
    }

    // Q5
    @Test
    public void gainAndPanPerAudioTrack() throws Exception {
        realize(movie("clip.mov"));
        PlayerHandler handler = (PlayerHandler) player;
        // Audio tracks are numbered from 1, with 0 for the master.
        MultiTrackGainControl gain = (MultiTrackGainControl) player.getGainControl();

        // Only the first audio track is audible after realize; the others are muted.
        assertFalse(gain.getMute(1));
        assertTrue(gain.getMute(2));
        // The handler reports level 0 for a muted track.
        assertEquals(0f, handler.getLevel(2), 0f);
        // setLevel and setPan return the value actually applied.
        assertEquals(0.5f, handler.setLevel(1, 0.5f), 0f);
        assertEquals(0.5f, handler.getLevel(1), 0f);
        assertEquals(Pan.LEFT, handler.setPan(2, Pan.LEFT));
        assertEquals(Pan.LEFT, handler.getPan(2));
        assertEquals(Pan.CENTER, handler.getPan(1));
        try {
            // Only tracks 1 and 2 exist.
            handler.getLevel(3);
            fail("no third audio track");
        } catch (IndexOutOfBoundsException expected) {
        }

        gain.setMute(2, false);
        // Unmuting gives the track that was muted at realize a level of 1.
        assertEquals(1f, handler.getLevel(2), 0f);
        Container component = (Container) onEdt(gain::getControlComponent);
        assertEquals(3, component.getComponentCount()); // the master and one strip per track
        JSlider track1 = slider(component.getComponent(1));
        JSlider track2 = slider(component.getComponent(2));
        // Levels change on the event thread because the strips' sliders follow them; 0.25 shows as
        // 250, a scale of 1000 per unit.
        onEdt(() -> gain.setLevel(1, 0.25f));
        assertEquals(250, (int) onEdt(track1::getValue));
        onEdt(() -> {
            // Moving a slider sets its track's level the other way: 600 becomes 0.6.
            track2.setValue(600);
            return null;
        });
        assertEquals(0.6f, handler.getLevel(2), 1e-6f);
    }

    // Q5
    @Test
    public void firstLevelZeroTakesEffectAndMuteKeepsTheLevel() throws Exception {
        realize(movie("clip.mov"));
        PlayerHandler handler = (PlayerHandler) player;
        MultiTrackGainControl gain = (MultiTrackGainControl) player.getGainControl();

        // Setting 0 as the first level is read back as 0, for the master and for track 1.
        gain.setLevel(0f);
        assertEquals(0f, gain.getLevel(), 0f);
        gain.setLevel(1, 0f);
        assertEquals(0f, gain.getLevel(1), 0f);
        for (int track : new int[] { 0, 1 }) { // track 0 is the master
            gain.setLevel(track, 0.7f);
            gain.setMute(track, true);
            // The gain control keeps reporting the level set before muting, while the handler
            // below reports the effective 0.
            assertEquals(0.7f, gain.getLevel(track), 0f);
            gain.setLevel(track, 0.4f); // while muted, only remembered
            assertEquals(0f, track == 0 ? handler.getLevel() : handler.getLevel(track), 0f);
            gain.setMute(track, false);
            assertEquals(0.4f, track == 0 ? handler.getLevel() : handler.getLevel(track), 0f);
        }
    }

    // Q5
    @Test
    public void panOfAnMpegSoundTrackWithoutAudioHandler() throws Exception {
        realize(new QuickTimeTestSupport.MovieFile(1).video(25, null).mpegSound().write(folder.newFile("mpeg.mov")));
        PlayerHandler handler = (PlayerHandler) player;

        assertEquals(1, handler.getNumberOfAudioTracks());
        assertEquals(Pan.CENTER, handler.getPan(1));
        // setPan returns CENTER, the pan actually in effect, so LEFT was not applied to this
        // track.
        assertEquals(Pan.CENTER, handler.setPan(1, Pan.LEFT));
    }

    private static JSlider slider(Component strip) {
        for (Component child : ((Container) strip).getComponents()) {
            if (child instanceof JSlider) {
                return (JSlider) child;
            }
        }
        // The failure names the strip that had no slider.
        throw new AssertionError("no slider in " + strip);
    }

    // Q6
    @Test
    public void grabFramesAndFrameRateControl() throws Exception {
        realize(movie("clip.mov"));
        ExtendedFrameGrabbingControl grabber = control(ExtendedFrameGrabbingControl.class);

        // Right after realize the current frame is frame 0.
        assertEquals(colour(0), pixel(grabber.grabFrame()));
        Buffer frame = grabber.grabFrame(10);
        assertEquals(colour(10), pixel(frame));
        VideoFormat format = (VideoFormat) frame.getFormat();
        assertEquals(new Dimension(32, 24), format.getSize());
        assertEquals(25f, format.getFrameRate(), 1e-6f);
        assertEquals(colour(20), pixel(grabber.grabFrame(20)));

        ExtendedFrameRateControl rate = control(ExtendedFrameRateControl.class);
        assertFalse(rate.isDropFrame());
        // 30 frames at 25 fps non-drop are 1 s and 5 frames.
        assertEquals("00:00:01:05", rate.toTimeCode(30).toString());
    }

    // Q6
    @Test
    public void grabFramesAt30FpsInATimeScaleOf1000() throws Exception {
        // At 30 fps a time scale of 1000 gives frames of 33.33 time units, not a whole number.
        realize(new QuickTimeTestSupport.MovieFile(3, 1000).video(90, null).write(folder.newFile("clip30.mov")));
        ExtendedFrameGrabbingControl grabber = control(ExtendedFrameGrabbingControl.class);

        assertEquals(colour(45), pixel(grabber.grabFrame(45)));
        // 2.0 s × 30 fps = frame 60.
        player.setMediaTime(new Time(2.0)); // the start of frame 60
        await("media time 2 s", 2000, () -> seconds() == 2.0);
        assertEquals(colour(60), pixel(grabber.grabFrame()));
    }

    // Q1
    @Test
    public void realizeCompletesOnceWhileTheSwingThreadIsBusy() throws Exception {
        // Created without the realize helper so the Swing thread can be held before realize
        // starts.
        player = Manager.createPlayer(new MediaLocator(movie("clip.mov").toURI().toURL()));
        player.addControllerListener(events);
        CountDownLatch busy = holdSwingThread();
        player.realize();
        awaitMediaQueue(); // after the realize's preroll
        // Releasing the thread and then running an empty task on it lets every event delivery
        // queued behind the hold finish before the count.
        busy.countDown();
        onEdt(() -> null);
        // Exactly one RealizeCompleteEvent, although realize finished while the Swing thread was
        // busy.
        assertEquals(1, events.ofType(RealizeCompleteEvent.class).size());
    }

    // Q6
    @Test
    public void grabWhileTheSwingThreadIsBusyEndsRealized() throws Exception {
        realize(movie("clip.mov"));
        awaitMediaQueue(); // after the realize's preroll
        // Stopping and then flushing the event thread leaves nothing of its own pending during the
        // grab.
        player.stop();
        onEdt(() -> null);
        CountDownLatch busy = holdSwingThread();
        // The grab must return a frame while the event thread is held.
        assertNotNull(control(ExtendedFrameGrabbingControl.class).grabFrame(10));
        busy.countDown();
        // After the grab the player is back in Realized, read on the event thread.
        assertEquals(Controller.Realized, (int) onEdt(player::getState));
    }

    /** Keeps the Swing thread busy until the latch returned is counted down. */
    private static CountDownLatch holdSwingThread() {
        CountDownLatch busy = new CountDownLatch(1);
        // The posted task blocks the event thread until the latch opens; callers must count it
        // down, or later onEdt calls hang.
        SwingUtilities.invokeLater(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        return busy;
    }

    /** Returns when the media queue has run the tasks queued before this call. */
    private static void awaitMediaQueue() throws Exception {
        QTMediaQueue.getInstance().invokeAndWait(new QTMediaQueue.Task<Exception>() {
            public void execute() {
            }
        });
    }

    /** The stand-in fills frame n with this colour. */
    private static int colour(int frame) {
        // The hue cycles every 250 frames; masking drops alpha, so colours compare as 24-bit RGB,
        // like what pixel returns.
        return Color.HSBtoRGB(frame % 250 / 250f, 0.6f, 0.8f) & 0xFFFFFF;
    }

    private static int pixel(Buffer frame) {
        assertNotNull("no frame grabbed", frame);
        // The grabbed pixels are ints, and the first lies at the buffer's offset.
        return ((int[]) frame.getData())[frame.getOffset()] & 0xFFFFFF;
    }

    // Q7
    @Test
    public void timeCodeOfMovieWithTimecodeTrack() throws Exception {
        realize(new QuickTimeTestSupport.MovieFile(1).video(30, null).timecode(1, 30000, 1001, 30, 107892)
                .write(folder.newFile("timecode.mov")));
        ExtendedFrameRateControl rate = control(ExtendedFrameRateControl.class);

        assertEquals(29.97f, rate.getFrameRate(), 1e-4f);
        assertTrue(rate.isDropFrame());
        // Drop-frame counting skips the labels 0 and 1 at each minute except every tenth, so frame
        // 1800, one nominal minute at 30, is labelled ;02; the semicolons mark drop-frame.
        assertEquals("00;01;00;02", rate.toTimeCode(1800).toString());
    }

    // Q7
    @Test
    public void localSmilFileOfVideoAndTwoAudioTracks() throws Exception {
        File smil = folder.newFile("clip.sml");
        try (Writer out = new FileWriter(smil)) {
            // a video element whose id starts with "A" is an audio track
            out.write("<smil><head><meta name=\"framerate\" content=\"29.97\"/><meta name=\"dropframe\" content=\"true\"/>"
                    + "</head><body><par><video src=\"v.mov\" dur=\"1s\"/><video id=\"A1\" src=\"a.wav\" dur=\"1s\"/>"
                    + "<audio src=\"b.wav\" dur=\"1s\"/></par></body></smil>");
        }
        // The SMIL file is realized by file, like a movie.
        realize(smil);
        ExtendedFrameRateControl rate = control(ExtendedFrameRateControl.class);

        // Frame rate and drop flag come from the meta elements.
        assertEquals(29.97f, rate.getFrameRate(), 1e-6f);
        assertTrue(rate.isDropFrame());
        assertEquals(1.0, player.getDuration().getSeconds(), 1e-9);
        PlayerHandler handler = (PlayerHandler) player;
        // The two audio tracks are the A1 video element and the audio element; v.mov is the video.
        assertEquals(2, handler.getNumberOfAudioTracks());
        assertEquals(0.3f, handler.setLevel(2, 0.3f), 0f);
        assertNotNull(control(FramePositioningControl.class));
    }

    // Q8
    @Test
    public void audioMpegAndUnknownContent() throws Exception {
        File mp3 = folder.newFile("sound.mp3");
        try (OutputStream out = new FileOutputStream(mp3)) {
            out.write(new byte[] { 'I', 'D', '3', 4, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0 }); // a tag of 6 bytes
            for (int i = 0; i < 40; i++) { // MPEG-1 layer III, 32 kbit/s, 48 kHz, mono: 96 bytes, 1152 samples
                out.write(Arrays.copyOf(QuickTimeTestSupport.ints(0xFFFB14C0), 96));
            }
        }
        realize(mp3);
        assertSame(net.lorrerel.GUI.media.qt.media.content.audio.mpeg.Handler.class, player.getClass());
        // 40 frames × 1152 samples / 48000 Hz = 0.96 s.
        assertEquals(0.96, player.getDuration().getSeconds(), 1e-9);
        // Audio-only content has no frame positioning control.
        assertNull(control(FramePositioningControl.class));
        assertEquals(1, ((PlayerHandler) player).getNumberOfAudioTracks());
        // Closing here and starting a new Events keeps the first player's events, its
        // ControllerClosedEvent included, from counting for the second; closePlayer then closes
        // the second player after the test.
        closePlayer();

        events = new Events();
        // The .xyz extension leads to the unknown handler, which still plays the movie.
        realize(movie("clip.xyz"));
        assertSame(net.lorrerel.GUI.media.qt.media.content.unknown.Handler.class, player.getClass());
        assertEquals(1.0, player.getDuration().getSeconds(), 1e-9);
    }

    // Q8
    @Test
    public void rtspLocatorPlaysAsAStreamedMovie() throws Exception {
        Player created = Manager.createPlayer(new MediaLocator("rtsp://127.0.0.1:9/clip?seconds=1"));
        // The rtsp protocol selects the rtsp Handler at creation, before realize.
        assertSame(net.lorrerel.GUI.media.qt.media.content.rtsp.Handler.class, created.getClass());
        realize(created);
        // The duration matches seconds=1 in the locator's query.
        assertEquals(1.0, player.getDuration().getSeconds(), 1e-9);
        player.start();
        assertEquals(1.0, events.await(EndOfMediaEvent.class, 5000).getMediaTime().getSeconds(), 1e-9);
    }

    // Q9
    @Test
    public void childOnTheSameRunningTimeBaseIsAdded() throws Exception {
        realize(movie("clip.mov"));
        Player child = Manager.createPlayer(new MediaLocator(movie("child.mov").toURI().toURL()));
        // Every reading comes from System.nanoTime, so no two readings compare equal.
        TimeBase clock = new TimeBase() { // runs in nanoseconds: no two readings are the same
            public Time getTime() {
                return new Time(getNanoseconds());
            }

            public long getNanoseconds() {
                return System.nanoTime();
            }
        };
        player.setTimeBase(clock);
        child.setTimeBase(clock);
        try {
            // Passing means addController accepted a child on the very same TimeBase object; the
            // child is closed either way.
            player.addController(child);
        } finally {
            child.close();
        }
    }

    // Q9
    @Test
    public void clockWhileStartedThenDeallocate() throws Exception {
        File file = movie("clip.mov");
        // Created from a QuickTimeDataSource instead of a locator.
        realize(Manager.createPlayer(new QuickTimeDataSource(null, new MediaLocator(file.toURI().toURL()))));
        // The clock count is taken after realize, so the deallocate below must bring it down.
        int clocks = Ticker.clockCount();

        // Read before start: the earliest time-base instant at which playback can have begun.
        long startedAt = player.getTimeBase().getNanoseconds();
        player.start();
        events.await(StartEvent.class, 5000);
        await("media time to advance", 2000, () -> seconds() > 0.2);
        double before = seconds();
        double sync = player.getSyncTime().getSeconds();
        // The sync time lies between the two media-time readings taken around it.
        assertTrue(before <= sync && sync <= seconds());
        // Media time t was played at the start time plus t, or later, and not after now (give or
        // take the mapping's rounding, well under the time base's millisecond).
        Time media = player.getMediaTime();
        long mapped = player.mapToTimeBase(media).getNanoseconds();
        // 1000000 ns is the 1 ms allowance in both bounds.
        assertTrue(startedAt + media.getNanoseconds() - 1000000 <= mapped);
        assertTrue(mapped <= player.getTimeBase().getNanoseconds() + 1000000);

        player.deallocate();
        events.await(DeallocateEvent.class, 5000);
        // Both events arrive after deallocate, so closePlayer has nothing left to close.
        events.await(ControllerClosedEvent.class, 5000);
        // A lower clock count means deallocate disposed of the movie.
        await("the movie disposed", 2000, () -> Ticker.clockCount() < clocks);
    }
}
