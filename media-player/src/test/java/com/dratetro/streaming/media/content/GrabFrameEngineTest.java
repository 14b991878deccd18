/*
 * Checks the frame grabbing engine from outside: it asks for frames by number and compares each
 * returned buffer with what the job's media is known to hold. An engine is made through
 * PlaybackSubSystem for an RTSP address and closed with closeAndWait, after which it must refuse
 * work. The idle timeout is shortened for the whole class before any engine exists, so the second
 * test can let the engine's processor end between rounds and then race two callers into the
 * restart. The shared pool's keep-alive is cut at the end so its idle workers do not linger after
 * the class.
 */
package com.dratetro.streaming.media.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.media.Buffer;
import javax.media.format.RGBFormat;

import net.lorrerel.common.Configuration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job G1 against the native stand-in: pixel 0 of frame n holds n, frame n starts at n * 40 ms. */
public class GrabFrameEngineTest {

    /** An engine's processor ends after this long without requests; the next request starts another. */
    private static final long IDLE_MILLIS = 200;

    @BeforeClass
    public static void shortIdleTime() {
        // Set once before any engine in this class is created, so both tests run with the 200 ms
        // idle limit.
        Configuration.getInstance().put("GrabFrameEngine.NO_REQUEST_TIME_OUT", IDLE_MILLIS);
    }

    /**
     * Checks one grabbed buffer against the frame number: the data is an int array with one int
     * per pixel, so its length is 384 * 288 pixels, and the timestamp is n * 40,000,000 ns, for
     * example 280,000,000 ns for frame 7.
     */
    private static void assertFrame(int n, Buffer frame) {
        int[] pixels = (int[]) frame.getData();
        assertEquals(n, pixels[0]);
        assertEquals(n * 40000000L, frame.getTimeStamp());
        assertEquals(384 * 288, frame.getLength());
        RGBFormat format = (RGBFormat) frame.getFormat();
        assertEquals(384, format.getSize().width);
        assertEquals(288, format.getSize().height);
        assertFalse(frame.isEOM());
    }

    @Test
    public void grabsTheRequestedFramesForwardAndBackwardUntilClosed() throws InterruptedException {
        // The 100 is the length in frames, which makes 0..99 the frames that can be asked for, as
        // the refusals of 100 and -1 below show.
        final GrabFrameEngine engine = PlaybackSubSystem.createGrabFrameEngine("rtsp://server/grab", 100, 25f, false);
        try {
            // Asking for 60, then 7, then 99 makes the engine go back and then forward again
            // within one open engine.
            assertFrame(60, engine.grabFrame(60));
            assertFrame(7, engine.grabFrame(7));
            // the last frame carries EOM in the stream; the grabbed copy does not
            assertFrame(99, engine.grabFrame(99));

            // frames outside 0..duration - 1 are refused before any request is queued
            assertThrows(IllegalArgumentException.class, () -> engine.grabFrame(100));
            assertThrows(IllegalArgumentException.class, () -> engine.grabFrame(-1));
        } finally {
            // closeAndWait returns true only if the engine ended within the 5 s given; the finally
            // makes this hold even when an assertion above failed.
            assertTrue(engine.closeAndWait(5, TimeUnit.SECONDS));
        }
        // A request after the close is refused with RejectedExecutionException instead of being
        // answered.
        assertThrows(RejectedExecutionException.class, () -> engine.grabFrame(1));
    }

    /**
     * Volatile so that the spinning caller sees the second caller's write and both leave their
     * waits at nearly the same moment.
     */
    private static volatile boolean go;

    /** Two callers that come at once after the idle processor ended share the one started for them. */
    @Test
    public void callersArrivingTogetherAfterAnIdleEndBothGetTheirFrames() throws Exception {
        final GrabFrameEngine engine = PlaybackSubSystem.createGrabFrameEngine("rtsp://server/grab-idle", 100, 25f, false);
        try {
            // The first grab starts the processor, so every later round begins from a processor
            // that has already ended once for being idle.
            assertFrame(10, engine.grabFrame(10));
            for (int round = 0; round < 5; round++) {
                // Twice the idle limit, so the processor from the round before has surely timed
                // out before the two callers arrive.
                Thread.sleep(2 * IDLE_MILLIS);
                go = false;
                final Object[] frames = new Object[2];
                Thread[] callers = new Thread[frames.length];
                for (int i = 0; i < callers.length; i++) {
                    final int n = i;
                    callers[i] = new Thread(() -> {
                        try {
                            // the first caller spins until the second lets both go at once
                            if (n == 0) {
                                while (!go) {
                                    Thread.onSpinWait();
                                }
                            } else {
                                // The 20 ms pause lets caller 0 reach its spin loop first, so
                                // setting go releases both callers together.
                                Thread.sleep(20);
                                go = true;
                            }
                            // The two callers ask for different frames, 20 and 21, so a caller
                            // handed the other's frame fails assertFrame.
                            frames[n] = engine.grabFrame(20 + n);
                        } catch (Exception e) {
                            // An exception is stored in the slot instead of escaping the thread,
                            // so the main thread reports it in its assertion message.
                            frames[n] = e;
                        }
                    });
                    // Daemon threads, so a caller stuck in grabFrame cannot keep the JVM running
                    // after the test.
                    callers[i].setDaemon(true);
                    callers[i].start();
                }
                for (int i = 0; i < callers.length; i++) {
                    // The join waits at most 10 s; a caller still blocked leaves its slot null,
                    // which fails the instanceof check with the round and frame in the message.
                    callers[i].join(10000);
                    assertTrue("round " + round + ", frame " + (20 + i) + ": " + frames[i], frames[i] instanceof Buffer);
                    assertFrame(20 + i, (Buffer) frames[i]);
                }
            }
        } finally {
            assertTrue(engine.closeAndWait(5, TimeUnit.SECONDS));
        }
    }

    /** The engines' shared pool keeps idle workers for a minute; let them go at once. */
    @AfterClass
    public static void releaseIdleWorkers() {
        ((ThreadPoolExecutor) GrabFrameEngine.THREAD_POOL).setKeepAliveTime(1, TimeUnit.MILLISECONDS);
    }
}
