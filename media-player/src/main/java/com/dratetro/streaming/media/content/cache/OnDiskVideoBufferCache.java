package com.dratetro.streaming.media.content.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.media.Buffer;

/**
 * Keeps descriptors for buffers written to a BufferStore. The passed buffer always goes back to
 * the pool, so callers must not reuse it.
 */
final class OnDiskVideoBufferCache extends AbstractVideoBufferCache {

  private static final int MAX_INITIAL_CAPACITY = 9000;

  private Map<Long, BufferDescriptor> timestamp2bufferDescriptor;

  private BufferStore bufferStore;

  /**
   * Constructs a new video buffer cache with given size limits. The buffers are kept in a
   * {@link BufferStore}.
   *
   * @param capacity the maximum number of buffers to contain in this cache before the most distant
   * one gets evicted
   * @param frameLengthNanos times between two frames
   * @param diskFile path of the disk file for the buffers; not used
   */
  public OnDiskVideoBufferCache(
      int capacity, long frameLengthNanos, String diskFile) {
    // Drop frame is always false for this cache.
    super(capacity, frameLengthNanos, false);

    // Caps preallocation, so a capacity of 20,000 starts the map at 9,000 entries.
    final int initialCapacity = Math.min(MAX_INITIAL_CAPACITY, capacity);
    timestamp2bufferDescriptor = new HashMap<>(initialCapacity);

    bufferStore = new BufferStore();
  }

  public void addToCache(Buffer buffer) {
    if (isClosed()) {
      return;
    }
    if (buffer == null) {
      return;
    }

    long timestamp = buffer.getTimeStamp();

    synchronized (timestamp2bufferDescriptor) {
      if (buffer.getLength() <= 0) {
        LOG.fine("Discarding buffer with invalid length: " + buffer.getLength());
        LOG.fine("addToUnused ------- " + buffer);
        // discard buffer
        VideoBufferPool.getInstance().addBuffer(buffer);
        return;
      }

      if (timestamp < 0) {
        LOG.fine("Discarding buffer with negative timestamp");
        LOG.fine("addToUnused ------- " + buffer);
        // discard buffer
        VideoBufferPool.getInstance().addBuffer(buffer);
        return;
      }

      LOG.fine("addToCache ------- " + timestamp);

      // Force replace
      if (timestamp2bufferDescriptor.containsKey(timestamp)) {
        // if buffer already cached discard it
        timestamp2bufferDescriptor.remove(timestamp);
      }

      if (timestamp2bufferDescriptor.size() < capacity()) {
        BufferDescriptor bufferDescriptor = bufferStore.writeBuffer(buffer, null);
        timestamp2bufferDescriptor.put(timestamp, bufferDescriptor);
      } else {
        // replace most distant buffer and don't return a buffer
        long toRemove = getMaxDistTimeStamp(timestamp);
        timestamp2bufferDescriptor.remove(toRemove);

        BufferDescriptor bufferDescriptor = bufferStore.writeBuffer(buffer, null);
        timestamp2bufferDescriptor.put(timestamp, bufferDescriptor);
      }

      // free buffer pool
      VideoBufferPool.getInstance().addBuffer(buffer);

      setMostRecentlyAddedTimestsamp(timestamp);
    }
  }



  public Buffer getBuffer(long mediaTime) {
    LOG.finer("!!!!!!!!!!!!!!!!!!!!!! GET BUFFER FOR " + mediaTime);
    synchronized (timestamp2bufferDescriptor) {
      if (timestamp2bufferDescriptor.isEmpty()) {
        return null;
      }

      long minDist = Long.MAX_VALUE;
      BufferDescriptor bestBufferdBufferDescriptor = null;
      Long bestTimestamp = null;

      for (Map.Entry<Long, BufferDescriptor> cacheEntry : timestamp2bufferDescriptor.entrySet()) {
        // Picks the nearest timestamp; on ties the first in HashMap order wins.
        long dist = Math.abs(cacheEntry.getKey().longValue() - mediaTime);
        if (dist < minDist) {
          minDist = dist;

          bestBufferdBufferDescriptor = cacheEntry.getValue();
          bestTimestamp = cacheEntry.getKey();
        }
      }

      if (bestBufferdBufferDescriptor != null) {
        LOG.finer("readBuffer ->TC: " + bestTimestamp + " requested: " + mediaTime + " diff (ms): "
            + (Math.abs(bestTimestamp.longValue() - mediaTime) / 1000000));
      }
      // Read happens before the distance check, and the result is dropped if too far. With
      // 40,000,000 ns frames, only buffers within 20,000,000 ns of the request are returned.
      Buffer bestBuffer = bufferStore.readBuffer(bestBufferdBufferDescriptor);

      // only accept buffers within half a frame of the requested time
      return minDist > (getFrameLengthNanos() / 2) ? null : bestBuffer;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Collection<Long> getTimestamps() {
    return timestamp2bufferDescriptor.keySet();
  }
  
  @Override
  public void close() {
    synchronized (timestamp2bufferDescriptor) {
      reset();
      super.close();
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void reset() {
    synchronized (timestamp2bufferDescriptor) {
      // Descriptors are dropped before the store is reset, so none point into a cleared store.
      timestamp2bufferDescriptor.clear();
      bufferStore.reset();
      super.reset();
    }
  }

  public int size() {
    synchronized (timestamp2bufferDescriptor) {
      return timestamp2bufferDescriptor.size();
    }
  }
}
