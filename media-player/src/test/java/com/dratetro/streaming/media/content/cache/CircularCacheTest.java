/*
 * Tests a ring of Buffers with a single writer lock. getNextWriteBuffer locks a slot, commitWrite
 * makes it readable and cancelWrite releases it. Readers can take buffers in order, peek, search
 * by time, or mark a buffer read, which frees every slot up to it. A cache of N slots holds at
 * most N - 1 written buffers, and close stops it from handing anything out.
 */
package com.dratetro.streaming.media.content.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.media.Buffer;

import org.junit.Test;

public class CircularCacheTest {

    /**
     * Runs the full lock, fill, commit sequence and returns the slot so tests can compare by
     * identity.
     */
    private static Buffer write(CircularCache cache, long timeStamp) {
        Buffer buffer = cache.getNextWriteBuffer();
        buffer.setTimeStamp(timeStamp);
        cache.commitWrite();
        return buffer;
    }

    @Test
    public void oneSlotAlwaysStaysEmpty() throws InterruptedException {
        // One slot would leave no room for a written buffer.
        assertThrows(IllegalArgumentException.class, () -> new CircularCache(1));

        CircularCache cache = new CircularCache(4);
        assertNull(cache.peekNextReadBuffer());
        write(cache, 1);
        write(cache, 2);
        write(cache, 3);
        // Four slots hold three buffers.
        assertEquals(3, cache.getWriteAheadCount());
        cache.getNextWriteBuffer();
        // Committing a fourth buffer would bring insert round to read.
        assertThrows(IllegalStateException.class, cache::commitWrite);
        // the overflowing commit leaves insert on read: the cache reads as empty
        assertTrue(cache.isEmpty());

        // reading frees slots, and the count follows across the wrap
        cache.reset();
        write(cache, 1);
        write(cache, 2);
        write(cache, 3);
        assertEquals(1, cache.getNextReadBuffer().getTimeStamp());
        assertEquals(2, cache.getNextReadBuffer().getTimeStamp());
        assertEquals(3, cache.getNextReadBuffer().getTimeStamp());
        // After three reads, the next two writes go into slots 3 and 0, which leaves the write
        // position at 1.
        write(cache, 4);
        write(cache, 5);
        assertEquals(1, cache.getWritePosition());
        assertEquals(2, cache.getWriteAheadCount());
        assertEquals(4, cache.peekNextReadBuffer().getTimeStamp());
        assertEquals(4, cache.getNextReadBuffer().getTimeStamp());
    }

    @Test
    public void writesFollowTheLockProtocol() {
        CircularCache cache = new CircularCache(4);
        // commit and cancel without a held lock throw.
        assertThrows(IllegalStateException.class, cache::commitWrite);
        assertThrows(IllegalStateException.class, cache::cancelWrite);

        Buffer slot = cache.getNextWriteBuffer();
        assertTrue(cache.isLocked());
        // Only one writer may hold a slot at a time.
        assertThrows(IllegalStateException.class, cache::getNextWriteBuffer);

        // a cancelled write is not readable and hands out the same slot again
        cache.cancelWrite();
        assertNull(cache.peekNextReadBuffer());
        assertSame(slot, cache.getNextWriteBuffer());

        // reset drops the lock, and a late commit or cancel by the old writer does not fail ...
        cache.reset();
        // A writer that held the lock before the reset can still commit or cancel without an
        // exception.
        cache.commitWrite();
        cache.cancelWrite();
        // ... until a reader has read again
        cache.reset();
        write(cache, 7);
        try {
            assertEquals(7, cache.getNextReadBuffer().getTimeStamp());
        } catch (InterruptedException e) {
            fail();
        }
        // After a read, a commit without a lock throws again.
        assertThrows(IllegalStateException.class, cache::commitWrite);
    }

    @Test
    public void readsOnlyTheRangeBetweenReadAndInsert() throws Exception {
        CircularCache cache = new CircularCache(8);
        Buffer zero = write(cache, 0);
        write(cache, 40000000);
        Buffer eighty = write(cache, 80000000);
        Buffer hundredTwenty = write(cache, 120000000);

        // buffers 26 ms or more behind the request are skipped; ties go to the older buffer
        assertSame(eighty, cache.findBestMatchingReadBuffer(100000000));
        assertSame(hundredTwenty, cache.findBestMatchingReadBuffer(106000000));
        assertNull(cache.findBestMatchingReadBuffer(146000000));

        // marking a buffer read releases it and everything before it
        cache.setLastReadBuffer(eighty);
        // Marking 80 as read releases 0, 40 and 80, which leaves only 120.
        assertEquals(1, cache.getWriteAheadCount());
        assertSame(hundredTwenty, cache.peekNextReadBuffer());
        // Only unread buffers are searched, so even time 0 returns 120.
        assertSame(hundredTwenty, cache.findBestMatchingReadBuffer(0));
        // A buffer that was already released, or one that never belonged to the cache, is refused.
        assertThrows(IllegalArgumentException.class, () -> cache.setLastReadBuffer(zero));
        assertThrows(IllegalArgumentException.class, () -> cache.setLastReadBuffer(new Buffer()));

        // an empty cache makes a reader wait, and the wait can be interrupted
        cache.setLastReadBuffer(hundredTwenty);
        // Because the interrupt flag is set first, the read throws instead of waiting.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, cache::getNextReadBuffer);

        // closed: nothing is handed out any more, also to a reader already waiting
        FutureTask<Buffer> waiting = new FutureTask<>(cache::getNextReadBuffer);
        Thread reader = new Thread(waiting);
        reader.setDaemon(true);
        reader.start();
        // Waits until the reader is parked in its timed wait, so close reaches a reader that is
        // already waiting.
        while (reader.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(1);
        }
        cache.close();
        // close wakes the waiting reader, which returns null.
        assertNull(waiting.get(1, TimeUnit.SECONDS));
        assertNull(cache.getNextWriteBuffer());
        assertNull(cache.peekNextReadBuffer());
        assertNull(cache.findBestMatchingReadBuffer(0));
    }
}
