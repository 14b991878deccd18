/*
 * Builds video buffer caches behind the BufferCache interface, choosing in-memory storage with an
 * optional drop-frame flag or on-disk storage, so callers never name the concrete classes.
 */
package com.dratetro.streaming.media.content.cache;

/**
 * Static factory for the video cache kinds in this package.
 */
public class BufferCacheFactory {

    public static BufferCache createInMemoryVideoBufferCache(final int capacity, final long frameLengthNanos) {
        // Defaults to non-drop-frame.
        return createInMemoryVideoBufferCache(capacity, frameLengthNanos, false);
    }

    public static BufferCache createInMemoryVideoBufferCache(final int capacity, final long frameLengthNanos, final boolean isDropFrame) {
        return new InMemoryVideoBufferCache(capacity, frameLengthNanos, isDropFrame);
    }
    
    
    public static BufferCache createOnDiskVideoBufferCache(final int capacity, final long frameLengthNanos){
        // Every on-disk cache made here is given the same file name and no drop-frame argument.
        return new OnDiskVideoBufferCache(capacity, frameLengthNanos, "diskcache.ser");
    }
}
