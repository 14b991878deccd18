/*
 * Checks a cache that writes frames to disk, returns the given buffer to the pool and reads back
 * copies. A lookup takes the nearest stored frame as long as it is within half a frame of the
 * requested time.
 */
package com.dratetro.streaming.media.content.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.media.Buffer;

import org.junit.Test;

public class OnDiskVideoBufferCacheTest {

    private static final long FRAME = 40000000L;

    private static Buffer frame(int n) {
        Buffer buffer = new Buffer();
        buffer.setData(new int[] { n, n + 1 });
        buffer.setLength(2);
        buffer.setTimeStamp(n * FRAME);
        return buffer;
    }

    private static int pixel0(Buffer buffer) {
        return ((int[]) buffer.getData())[0];
    }

    @Test
    public void framesAreReadBackWithinHalfAFrameAndAFullCacheDropsTheFarthest() {
        // The cast reaches the concrete type; there is room for two frames.
        OnDiskVideoBufferCache cache = (OnDiskVideoBufferCache) BufferCacheFactory.createOnDiskVideoBufferCache(2, FRAME);
        assertNull(cache.getBuffer(0));
        Buffer frame1 = frame(1);
        cache.addToCache(frame1);
        cache.addToCache(frame(2));
        // the given buffer goes back to the pool; what is read is a copy from the store
        assertTrue(VideoBufferPool.getInstance().getPool().contains(frame1));
        Buffer read = cache.getBuffer(FRAME);
        assertNotSame(frame1, read);
        assertArrayEquals(new int[] { 1, 2 }, (int[]) read.getData());
        assertEquals(FRAME, read.getTimeStamp());

        // the nearest frame, if no more than half a frame away
        assertEquals(1, pixel0(cache.getBuffer(FRAME + FRAME / 2 - 1)));
        assertEquals(2, pixel0(cache.getBuffer(FRAME + FRAME / 2 + 1)));
        // Exactly half a frame past frame 2 still matches; 1 ns more finds nothing.
        assertEquals(2, pixel0(cache.getBuffer(2 * FRAME + FRAME / 2)));
        assertNull(cache.getBuffer(2 * FRAME + FRAME / 2 + 1));

        // full: frame 1 is farthest from frame 5
        cache.addToCache(frame(5));
        assertEquals(2, cache.size());
        assertNull(cache.getBuffer(FRAME));
        assertEquals(5, pixel0(cache.getBuffer(5 * FRAME)));
        assertEquals(Long.valueOf(5 * FRAME), cache.getMostRecentlyAddedTimestamp());

        cache.reset();
        assertEquals(0, cache.size());
        assertNull(cache.getBuffer(5 * FRAME));
        cache.close();
    }
}
