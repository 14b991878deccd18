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

import org.junit.AfterClass;
import org.junit.Test;

/** Job G1 against the native stand-in: pixel 0 of frame n holds n, frame n starts at n * 40 ms. */
public class GrabFrameEngineTest {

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
        final GrabFrameEngine engine = PlaybackSubSystem.createGrabFrameEngine("rtsp://server/grab", 100, 25f, false);
        try {
            assertFrame(60, engine.grabFrame(60));
            assertFrame(7, engine.grabFrame(7));
            // the last frame carries EOM in the stream; the grabbed copy does not
            assertFrame(99, engine.grabFrame(99));

            // frames outside 0..duration - 1 are refused before any request is queued
            assertThrows(IllegalArgumentException.class, () -> engine.grabFrame(100));
            assertThrows(IllegalArgumentException.class, () -> engine.grabFrame(-1));
        } finally {
            assertTrue(engine.closeAndWait(5, TimeUnit.SECONDS));
        }
        assertThrows(RejectedExecutionException.class, () -> engine.grabFrame(1));
    }

    /** The engines' shared pool keeps idle workers for a minute; let them go at once. */
    @AfterClass
    public static void releaseIdleWorkers() {
        ((ThreadPoolExecutor) GrabFrameEngine.THREAD_POOL).setKeepAliveTime(1, TimeUnit.MILLISECONDS);
    }
}
