package com.dratetro.streaming.media.content.cache;

import java.util.logging.Logger;

import javax.media.Buffer;

/**
 * A cache of buffers looked up by timestamp. capacity is fixed, while size is the current count.
 */
public interface BufferCache {
    /**
     * Interface fields are implicitly static and final, so all implementations share this logger.
     */
    public static final Logger LOG = Logger.getLogger(BufferCache.class.getName());

    /**
     * Resets the cache removing cached contents and resetting any state variables.
     */
    public void reset();
    
    public void close();
    
    public int size();
    
    public int capacity();
    
    public void addToCache(final Buffer buffer);
    
    /**
     * Returns a Buffer that is the best match for the provided timestamp or null if no suitable match is found.
     *
     * @param timestamp
     * @return
     */
    public Buffer getBuffer(final long timestamp);
    
    /**
     * Return a buffer from the underlying buffer pool
     * @return 
     */
    public Buffer getEmptyBuffer();
    
    /**
     * Returns most recently added timestamp.
     * Returns null if timestamp has already been acquired for reset, or cache hasn't had a buffer added.
     * @return most recently added timestamp.
     */
    public Long getMostRecentlyAddedTimestamp();
    
    /**
     * Clears the most recently added timestamp
     */
    public void clearMostRecentlyAddedTimestamp();
    
    /**
     * Returns true when the caches has been finished writing and closed
     * @return true when the caches has been finished writing and closed
     */
    public boolean isClosed();
}
