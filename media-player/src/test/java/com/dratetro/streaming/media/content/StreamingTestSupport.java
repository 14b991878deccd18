/*
 * Builds JMF players over clips of the streaming content package and reads back what they output,
 * so tests can check playback and timing. Clips come from clip or capturingClip with unique URLs
 * from url, and createPlayer wraps them into one StreamingDataSource. realize attaches an Events
 * recorder before the transition, then waits first for the completion event and then for the
 * Realized state. Video output is read by painting the renderer component into an image and
 * decoding its marker pixels, and audio output by summing frame positions over the default mixer's
 * source lines. runInFreshJvm launches a test class in a separate JVM and checks its log.
 */
package com.dratetro.streaming.media.content;

import static net.lorrerel.GUI.media.PlayerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dratetro.streaming.media.content.engine.PlayerSource;
import com.dratetro.streaming.media.protocol.StreamingDataSource;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.media.Manager;
import javax.media.Player;
import javax.media.protocol.DataSource;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

import net.lorrerel.GUI.media.PlayerTestSupport;
import net.lorrerel.GUI.media.Span;
import net.lorrerel.JXDK.Track;

/**
 * Helpers for the streaming player tests: clips of the stand-in RTSP library (25 fps, 384x288,
 * pixel 0 of frame n holds n, one stereo audio track), players created through JMF, a recorder of
 * controller events and the observation points (the frame shown by the video renderer, the frames
 * consumed by the stand-in sound device).
 */
public final class StreamingTestSupport {

    /**
     * Content prefix passed on by registerContentPrefix; JMF's Manager searches its content
     * prefixes when it looks for a handler for a data source.
     */
    static final String PREFIX = "com.dratetro.streaming";
    /**
     * Nanoseconds per second, the unit of JMF media times; FRAME is then 40,000,000 ns at 25 fps.
     */
    static final long SECOND = 1000000000L;
    static final long FRAME = SECOND / 25;

    private StreamingTestSupport() {
    }

    /** Puts the project's content prefix first, in this process only. */
    public static void registerContentPrefix() {
        PlayerTestSupport.registerContentPrefix(PREFIX);
    }

    /**
     * Audio track first, then video; each call builds new Track objects, so no two clips share
     * them.
     */
    static List<PlayerSource.SourceTrack> tracks() {
        return Arrays.asList(new PlayerSource.SourceTrack(new Track(Track.Type.AUDIO), 2),
                new PlayerSource.SourceTrack(new Track(Track.Type.VIDEO), 0));
    }

    /** A clip of the given length, 25 fps, one stereo audio and one video track. */
    public static PlayerSource clip(String url, int frames) {
        // The Span is the clip length in frames, so clip(url, 50) lasts two seconds at 25 fps.
        return new PlayerSource(25f, false, new Span(frames), URI.create(url), tracks());
    }

    /** A clip still being captured (EWC). */
    static PlayerSource capturingClip(String url, int frames) {
        return new PlayerSource(25f, false, new Span(frames), URI.create(url), tracks(), true, -1f);
    }

    /** A URL no other test uses, so the stand-in's per-URL capture clock starts afresh. */
    public static String url(String name) {
        return "rtsp://server/" + name + "-" + System.nanoTime();
    }

    public static Player createPlayer(PlayerSource... clips) throws Exception {
        // The varargs array is copied into a new ArrayList in call order, so later changes to the
        // caller's array do not reach the data source's list.
        return createPlayer(new StreamingDataSource(new ArrayList<PlayerSource>(Arrays.asList(clips))));
    }

    static Player createPlayer(DataSource source) throws Exception {
        // A null result fails the test here rather than as a NullPointerException later.
        Player player = Manager.createPlayer(source);
        assertNotNull(player);
        return player;
    }

    static void close(Player player) {
        // Accepts null so a finally block can close a player whose creation failed.
        if (player != null) {
            player.close();
        }
    }

    static long seconds(double s) {
        // The cast truncates toward zero: seconds(0.5) is 500,000,000 ns.
        return (long) (s * SECOND);
    }

    static Events listen(Player player) {
        Events events = new Events();
        player.addControllerListener(events);
        return events;
    }

    static Events realize(Player player) throws InterruptedException {
        // Listening starts before realize() is called, so the RealizeCompleteEvent cannot be
        // posted before the recorder sees it.
        Events events = listen(player);
        player.realize();
        events.await(javax.media.RealizeCompleteEvent.class, 10000);
        awaitState(player, Player.Realized, 2000);
        return events;
    }

    /** The Handler posts a transition's event before it takes the new state: wait for the state. */
    static void awaitState(Player player, int state, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Polls every 5 ms; after the deadline the assertEquals below reports the expected and
        // actual state, so a timeout and a wrong state fail the same way.
        while (player.getState() != state && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals("player state", state, player.getState());
    }

    // ---- what reaches the outputs ----

    /** The components under root, depth first, read on the event dispatch thread. */
    static List<Component> componentTree(final Component root) throws Exception {
        return onEdt(new java.util.concurrent.Callable<List<Component>>() {
            public List<Component> call() {
                List<Component> all = new ArrayList<Component>();
                collect(root, all);
                return all;
            }
        });
    }

    /**
     * Pre-order: a container is added before its children, so the root is always first in the
     * list.
     */
    private static void collect(Component c, List<Component> all) {
        all.add(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, all);
            }
        }
    }

    /** The video renderer's component inside the player's visual component, or null. */
    static Component rendererComponent(Player player) throws Exception {
        // Takes the first non-Container in depth-first order. If the visual component is null, the
        // tree is the single entry null, which is not a Container, so null is returned.
        for (Component c : componentTree(player.getVisualComponent())) {
            // the renderer draws into a plain AWT component; all else in the tree are containers
            if (!(c instanceof Container)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Pixels 0 and 1 of the frame the video renderer shows, read by painting the renderer's
     * component, or null if it shows nothing. The stand-in's frame n holds n in pixel 0 and its
     * start frame + n in pixel 1.
     */
    static int[] shownPixels(Player player) throws Exception {
        Component renderer = rendererComponent(player);
        if (renderer == null) {
            return null;
        }
        // The image has the clip's 384x288 frame size, so (383, 287) is the corner checked below.
        BufferedImage image = new BufferedImage(384, 288, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            // paint draws straight into the offscreen image on this thread; the finally disposes
            // the Graphics even if paint throws.
            renderer.paint(g);
        } finally {
            g.dispose();
        }
        // the stand-in's gradient makes the bottom right corner bright in every frame
        if ((image.getRGB(383, 287) & 0xFFFFFF) == 0) {
            return null;
        }
        // The 0xFFFFFF mask drops the opaque alpha byte getRGB returns, so frame 5 reads as 5
        // rather than 0xFF000005.
        return new int[] {image.getRGB(0, 0) & 0xFFFFFF, image.getRGB(1, 0) & 0xFFFFFF};
    }

    /** The number (within its clip) of the frame the video renderer shows; -1 if none. */
    static int shownFrame(Player player) throws Exception {
        int[] pixels = shownPixels(player);
        // -1 cannot be confused with a frame, because the masked pixel value is never negative.
        return pixels == null ? -1 : pixels[0];
    }

    /** Waits until the renderer shows a frame accepted by the check; returns it or fails. */
    static int awaitShownFrame(Player player, String what, long timeoutMillis, FrameCheck check) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        int frame;
        // do-while checks at least once, even with a zero timeout; the last frame seen is kept for
        // the failure message.
        do {
            frame = shownFrame(player);
            if (check.accept(frame)) {
                return frame;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // fail throws an AssertionError, so the return below is never reached.
        fail(what + ": the renderer shows frame " + frame);
        return frame;
    }

    /**
     * accept also receives -1 when nothing is shown, so a check such as frame -> frame >= 10
     * rejects an empty renderer too.
     */
    interface FrameCheck {
        boolean accept(int frame);
    }

    /** Frames consumed so far by all lines of the stand-in sound device. */
    static long framesPlayedByTheSoundDevice() {
        long sum = 0;
        // getMixer(null) is the default mixer; every source line must be a SourceDataLine or the
        // cast throws. getLongFramePosition counts the frames each line has consumed, so the sum
        // grows while audio plays.
        for (Line line : AudioSystem.getMixer(null).getSourceLines()) {
            sum += ((SourceDataLine) line).getLongFramePosition();
        }
        return sum;
    }

    static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    static String javaCommand() {
        // The child runs on the same Java installation as the tests.
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /**
     * Runs the JUnit test class in a new JVM with this JVM's class and library path, headless or
     * on a display (the one given by DISPLAY, else xvfb-run's).
     */
    public static void runInFreshJvm(boolean onADisplay, Class<?> testClass, String... properties) throws Exception {
        // JUnitCore prints "OK (1 test)" only when a class with exactly one test passes, so a
        // class with two tests would fail this check; the whole output becomes the assertion
        // message.
        String output = runInFreshJvm(onADisplay, Arrays.asList(properties), "org.junit.runner.JUnitCore",
                testClass.getName());
        assertTrue(output, output.contains("OK (1 test)"));
    }

    /** Runs a main class in a new JVM likewise; fails unless that JVM ends by itself within 60 s with exit code 0. */
    static String runInFreshJvm(boolean onADisplay, List<String> properties, String... mainClassAndArguments)
            throws Exception {
        // Surefire's test class path is used when that property is set, otherwise this JVM's class
        // path.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<String>();
        if (onADisplay && System.getenv("DISPLAY") == null) {
            // xvfb-run -a picks a free display number and runs the child under a virtual X server
            // when no DISPLAY is set.
            command.addAll(Arrays.asList("xvfb-run", "-a"));
        }
        command.addAll(Arrays.asList(javaCommand(),
                "--add-opens", "java.desktop/com.sun.media.sound=ALL-UNNAMED",
                "-Djava.awt.headless=" + !onADisplay,
                "-Djava.library.path=" + System.getProperty("java.library.path")));
        // Properties go after the JVM options and before -cp and the main class, so they must be
        // JVM options such as -Dname=value.
        command.addAll(properties);
        command.addAll(Arrays.asList("-cp", classPath));
        command.addAll(Arrays.asList(mainClassAndArguments));
        // The last element names the run in messages: the test class when called from
        // runInFreshJvm(boolean, Class, ...).
        String name = mainClassAndArguments[mainClassAndArguments.length - 1];
        // Output and errors go to one temp file rather than a pipe, so a child that prints a lot
        // cannot block on a full pipe while this JVM waits.
        File log = File.createTempFile("fresh-jvm", ".log");
        log.deleteOnExit();
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(log).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            // On timeout the child is killed, and the failure includes its log up to that point.
            process.destroyForcibly();
            fail(name + " did not end within 60 s:\n" + read(log));
        }
        String output = read(log);
        if (process.exitValue() != 0) {
            fail(name + " failed in its JVM:\n" + output);
        }
        return output;
    }

    private static String read(File file) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new java.io.FileInputStream(file);
        try {
            byte[] chunk = new byte[8192];
            // Stops when read returns -1 at end of file.
            for (int n; (n = in.read(chunk)) > 0;) {
                bytes.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        // The log is decoded as UTF-8, whatever the child's default charset.
        return bytes.toString("UTF-8");
    }

    static long millisSince(long nanoTime) {
        // nanoTime must come from an earlier System.nanoTime call; the result truncates, so
        // 1,999,999 ns is 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nanoTime);
    }
}
