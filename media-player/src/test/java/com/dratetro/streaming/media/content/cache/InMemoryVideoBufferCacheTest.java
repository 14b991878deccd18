/*
 * Checks an in-memory cache of video frames that is given a capacity and a frame duration. A
 * lookup maps the requested time to the frame whose span contains it, and every buffer the cache
 * drops or refuses is returned to the shared VideoBufferPool.
 */
package com.dratetro.streaming.media.content.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.media.Buffer;

import org.junit.Test;

public class InMemoryVideoBufferCacheTest {

    /**
     * One frame at 25 fps, in nanoseconds.
     */
    private static final long FRAME = 40000000L;

    private static Buffer frame(long timeStamp) {
        Buffer buffer = new Buffer();
        // One element of data with a length of 1, because empty buffers are not cached.
        buffer.setData(new int[1]);
        buffer.setLength(1);
        buffer.setTimeStamp(timeStamp);
        return buffer;
    }

    private static boolean pooled(Buffer buffer) {
        // The pool is a process-wide instance, so this only checks that this buffer has been
        // returned to it.
        return VideoBufferPool.getInstance().getPool().contains(buffer);
    }

    @Test
    public void lookupMatchesTheFrameOfTheRequestedTime() {
        BufferCache cache = BufferCacheFactory.createInMemoryVideoBufferCache(10, FRAME);
        assertNull(cache.getBuffer(0));
        Buffer frame0 = frame(0);
        // a time stamp rounded a little short of its frame start still counts as that frame
        Buffer frame1 = frame(FRAME - 400);
        Buffer frame2 = frame(2 * FRAME);
        cache.addToCache(frame0);
        cache.addToCache(frame2);
        // Frames are added out of time order; lookups must not depend on insertion order.
        cache.addToCache(frame1);

        // FRAME - 1 still lies in frame 0's span.
        assertSame(frame0, cache.getBuffer(FRAME - 1));
        // Time FRAME maps to the frame stamped FRAME - 400.
        assertSame(frame1, cache.getBuffer(FRAME));
        assertSame(frame1, cache.getBuffer(2 * FRAME - 1));
        assertSame(frame2, cache.getBuffer(2 * FRAME));
        // no nearest match: a frame not in the cache is not found
        assertNull(cache.getBuffer(3 * FRAME));
        // The most recently added time stamp belongs to the last frame added, not to the latest
        // frame in time.
        assertEquals(Long.valueOf(FRAME - 400), cache.getMostRecentlyAddedTimestamp());
        cache.close();
    }

    @Test
    public void aFullCacheDropsTheFrameFarthestFromTheNewOneAndEveryDroppedBufferIsPooled() {
        BufferCache cache = BufferCacheFactory.createInMemoryVideoBufferCache(3, FRAME);
        Buffer frame0 = frame(0);
        Buffer frame1 = frame(FRAME);
        Buffer frame2 = frame(2 * FRAME);
        cache.addToCache(frame1);
        cache.addToCache(frame0);
        cache.addToCache(frame2);
        Buffer frame3 = frame(3 * FRAME);
        // The cache is full. Frame 0 is 3 frames from the new one, frame 1 is 2 and frame 2 is 1,
        // so frame 0 is dropped and pooled.
        cache.addToCache(frame3);
        assertEquals(3, cache.size());
        assertNull(cache.getBuffer(0));
        assertTrue(pooled(frame0));
        assertSame(frame3, cache.getBuffer(3 * FRAME));

        // the same time stamp replaces the cached buffer
        Buffer newFrame1 = frame(FRAME);
        cache.addToCache(newFrame1);
        assertEquals(3, cache.size());
        assertSame(newFrame1, cache.getBuffer(FRAME));
        assertTrue(pooled(frame1));

        // empty buffers and negative time stamps are not cached and leave the last time stamp
        Buffer empty = frame(4 * FRAME);
        empty.setLength(0);
        Buffer negative = frame(-FRAME);
        cache.addToCache(empty);
        cache.addToCache(negative);
        assertTrue(pooled(empty) && pooled(negative));
        assertNull(cache.getBuffer(4 * FRAME));
        // The refused buffers do not update this value, so it stays at newFrame1's time stamp.
        assertEquals(Long.valueOf(FRAME), cache.getMostRecentlyAddedTimestamp());

        // reset pools everything; a closed cache takes nothing more
        cache.reset();
        assertEquals(0, cache.size());
        assertTrue(pooled(frame2) && pooled(frame3) && pooled(newFrame1));
        assertNull(cache.getMostRecentlyAddedTimestamp());
        cache.close();
        Buffer late = frame(0);
        // A closed cache neither stores the buffer nor returns it to the pool.
        cache.addToCache(late);
        assertEquals(0, cache.size());
        assertFalse(pooled(late));
    }
}
