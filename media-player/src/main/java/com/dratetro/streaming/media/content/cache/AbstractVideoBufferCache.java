/*
 * Shared base for video caches. It keeps the capacity, the frame length in nanoseconds and the
 * drop-frame flag fixed, and it tracks the closed state and the most recently added timestamp.
 * Empty buffers come from the shared video pool. Subclasses supply their stored timestamps and
 * record each add through setMostRecentlyAddedTimestsamp, and getMaxDistTimeStamp picks the stored
 * entry furthest from a pivot as the candidate to remove.
 */
package com.dratetro.streaming.media.content.cache;

import java.util.Collection;

import javax.media.Buffer;

abstract class AbstractVideoBufferCache implements BufferCache {

    private final int capacity;
    private final boolean isDropFrame;
    private final long frameLengthNanos;        
    private volatile boolean closed;
    /**
     * Null means nothing has been added since construction, reset or the last clear; the field is
     * volatile so readers on other threads see the latest add.
     */
    private volatile Long mostRecentlyAddedTimestamp;
    
    
    protected AbstractVideoBufferCache(final int capacity, final long frameLengthNanos, final boolean isDropFrame){
        if(capacity < 0){
            throw new IllegalArgumentException("cacheSize must be greater than zero.");
        }
        this.capacity = capacity;
        this.isDropFrame = isDropFrame;
        this.frameLengthNanos = frameLengthNanos;
        closed = false;
        mostRecentlyAddedTimestamp = null;
    }

    @Override
    public Long getMostRecentlyAddedTimestamp() {
        return mostRecentlyAddedTimestamp;
    }

    @Override
    public void clearMostRecentlyAddedTimestamp() {
        mostRecentlyAddedTimestamp = null;
    }

    protected void setMostRecentlyAddedTimestsamp(final long timestamp) {
        mostRecentlyAddedTimestamp = timestamp;
    }

    @Override
    public int capacity() {
        return capacity;
    }
    
    protected long getFrameLengthNanos(){
        return frameLengthNanos;
    }


    public boolean isDropFrame() {
        return isDropFrame;
    }


    @Override
    public void close() {
        // reset runs before the flag is set, so a subclass override of reset also runs when the
        // cache closes.
        reset();
        closed = true;
    }

    
    @Override
    public void reset() {
        clearMostRecentlyAddedTimestamp();
    }


    @Override
    public synchronized boolean isClosed() {
        return closed;
    }

    
    protected abstract Collection<Long> getTimestamps();
    
    /**
     * Finds the buffer that is furthest from the current timestamp, but is still in the cache
     * list.
     *
     * @param timeStamp The pivot timestamp.
     * @return the timestamp furthest from the pivot, or Long.MIN_VALUE if the cache is empty.
     */
    protected long getMaxDistTimeStamp(final long timeStamp) {
        long toRemove = Long.MIN_VALUE;
        // Starting below any real distance lets the first timestamp win at once. For example,
        // pivot 40 over stored 10, 50 and 90 gives distances 30, 10 and 50, so 90 is returned;
        // ties keep the earlier entry because the comparison is strict.
        long maxDist = Long.MIN_VALUE;
        for (Long l : getTimestamps()) {
            final long bufferTimeStamp = l.longValue();
            final long dist = Math.abs(bufferTimeStamp - timeStamp);
            if (dist > maxDist) {
                maxDist = dist;
                toRemove = bufferTimeStamp;
            }
        }
        return toRemove;
    }
    
    @Override
    public Buffer getEmptyBuffer(){
        return VideoBufferPool.getInstance().getBuffer();
    }    

}
