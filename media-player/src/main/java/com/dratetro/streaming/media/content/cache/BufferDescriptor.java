/*
 * Mutable record of where a buffer lies in a file (offset and length) and of its timestamp; every
 * field is zero until it is set.
 */
package com.dratetro.streaming.media.content.cache;

/**
 * Where a buffer written to a {@link BufferStore} lies in its file, and the buffer's timestamp.
 */
public class BufferDescriptor {

    private long offset;

    /**
     * An int, so one buffer is at most Integer.MAX_VALUE bytes, while its offset may lie anywhere
     * a long can reach.
     */
    private int length;

    private long timestamp;

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
