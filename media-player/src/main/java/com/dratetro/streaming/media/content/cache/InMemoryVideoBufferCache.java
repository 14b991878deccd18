/*
 * Keeps video buffers in a hash map keyed by buffer timestamp, bounded by the capacity held in the
 * superclass. addToCache sends buffers with no data or a negative timestamp straight back to
 * VideoBufferPool, replaces any buffer already stored under the same timestamp, and when the map
 * is full evicts the key that getMaxDistTimeStamp chooses. getBuffer returns the first cached
 * buffer whose time code equals that of the requested media time. addToCache, getBuffer, reset,
 * size and close synchronize on the map, and reset and close return every cached buffer to the
 * pool.
 */
package com.dratetro.streaming.media.content.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.media.Buffer;

import net.lorrerel.wghelpers.timecode.TimeCode;
import net.lorrerel.wghelpers.timecode.TimeUnit;

final class InMemoryVideoBufferCache extends AbstractVideoBufferCache {

  /**
   * Each buffer is either held here under its timestamp or handed back to VideoBufferPool; reset
   * empties it into the pool.
   */
  final Map<Long, Buffer> cache;

  /**
   * Constructs a new video buffer cache with given size limits.
   *
   * @param capacity the maximum number of buffers to contain in this cache before the most
   * distant one gets evicted
   * @param frameLengthNanos times between two frames
   * @param isDropFrame Indicates if this is drop frame.
   */
  public InMemoryVideoBufferCache(int capacity, long frameLengthNanos, boolean isDropFrame) {
    super(capacity, frameLengthNanos, isDropFrame);
    cache = new HashMap<>(capacity);
  }
  
  @Override
  public void close() {
    synchronized (cache) {
      // Reset runs first so the cached buffers reach the pool before the superclass closes, all
      // under the map lock.
      reset();
      super.close();
    }
  }

  public void addToCache(Buffer buffer) {
    if (isClosed()) {
      return;
    }
    if (buffer == null) {
      return;
    }
    synchronized (cache) {
      long timeStamp = buffer.getTimeStamp();

      // Rejected buffers are not recorded as the most recently added timestamp.
      if (buffer.getLength() <= 0) {
        if (LOG.isLoggable(Level.FINEST)) {
          LOG.finest("Discarding buffer with invalid length: " + buffer.getLength());
          LOG.finest("addToUnused ------- " + buffer);
        }
        // Discard buffer.
        VideoBufferPool.getInstance().addBuffer(buffer);
        return;
      }
      if (timeStamp < 0) {
        if (LOG.isLoggable(Level.FINEST)) {
          LOG.finest("Discarding buffer with negative timestamp");
          LOG.finest("addToUnused ------- " + buffer);
        }
        // Discard buffer.
        VideoBufferPool.getInstance().addBuffer(buffer);
        return;
      }


      if (LOG.isLoggable(Level.FINEST)) {
        LOG.finest("addToCache ------- " + timeStamp);
      }

      // Force replace
      if (cache.containsKey(timeStamp)) {
        // The old buffer under this timestamp goes back to the pool, which also frees one slot
        // before the capacity check below.
        Buffer move = cache.remove(timeStamp);
        if (LOG.isLoggable(Level.FINEST)) {
          LOG.finer("moveToUnused ------- " + move);
        }
        VideoBufferPool.getInstance().addBuffer(move);
      }

      if(LOG.isLoggable(Level.FINE)) {
        LOG.finest("-+-+-+-+-+-+-+-+-+-+BufferCache addToCache   " + buffer.getTimeStamp() + " Buffer.data:" + buffer.getData().hashCode());
      }
      // Below capacity the buffer is simply stored; for example, with capacity 3 and two entries,
      // a third timestamp is put without eviction.
      if (cache.size() < capacity()) {
        cache.put(timeStamp, buffer);
      } else {
        // replace most distant buffer and don't return a buffer
        long toRemove = getMaxDistTimeStamp(timeStamp);
        // If the chosen key is not in the map, the new buffer is neither stored nor returned to
        // the pool, and the most recent timestamp stays unchanged.
        Buffer move = cache.remove(toRemove);
        if (move == null) {
          // Nothing has been removed so nothing to add.
          return;
        }

        if (LOG.isLoggable(Level.FINEST)) {
          LOG.finest("moveToUnused ------- " + move);
        }
        VideoBufferPool.getInstance().addBuffer(move);

        cache.put(timeStamp, buffer);
      }
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("added buffer video: "
              + TimeCode.valueOf(1000000000f / getFrameLengthNanos(), isDropFrame(), TimeUnit.valueOf(timeStamp)));
      }
      setMostRecentlyAddedTimestsamp(timeStamp);
    }
  }



  public Buffer getBuffer(long mediaTime) {
    synchronized (cache) {
      if (cache.isEmpty()) {
        return null;
      }

      // Frames per second from the frame length: 40,000,000 ns per frame gives 25 fps.
      float fps = (float) (1000000000d / getFrameLengthNanos());
      TimeCode mediaTimeCode = TimeCode.valueOf(fps, isDropFrame(), TimeUnit.valueOf(mediaTime));
      Buffer bestBuffer = null;
      // pick the first buffer whose time code matches the requested media time code
      for (Long bufferTime : cache.keySet()) {
          // Each key is shifted by 500 ns before it is converted; iteration over a HashMap has no
          // set order, so if several keys share the time code, any of them may win.
          TimeCode bufferTimeCode = TimeCode.valueOf(fps, isDropFrame(), TimeUnit.valueOf(bufferTime+500));
          if(!bufferTimeCode.equals(mediaTimeCode)) {
              continue;
          }
          if (LOG.isLoggable(Level.FINE)) {
              LOG.fine("~~~~~~ Matching buffer " + bufferTimeCode + " to media time " + mediaTimeCode);
          }
          bestBuffer = cache.get(bufferTime);
          break;
      }

      if (bestBuffer != null) {
        if (LOG.isLoggable(Level.FINEST)) {
          TimeCode bufferTimeCode =  TimeCode.valueOf(fps, isDropFrame(), TimeUnit.valueOf(bestBuffer.getTimeStamp()));
          LOG.fine("!!!!!!!!!readBuffer time: " +  bestBuffer.getTimeStamp() + " TC: " + bufferTimeCode
              + " media time: " + mediaTime + " TC: " + mediaTimeCode);
        
          LOG.finest("-+-+-+-+-+-+-+-+-+-+BufferCache getBuffer " + bestBuffer.getTimeStamp() + " Buffer.data:" + bestBuffer.getData().hashCode());
        }
        if (LOG.isLoggable(Level.FINE)) {
          LOG.fine("!!!!!!!!!!!!!!!!!!!!!! GET BUFFER FOR " + mediaTime + " returns " + bestBuffer.getTimeStamp());
        }
        return bestBuffer;
      }

      // A non-empty cache with no matching time code also gives null.
      return null;
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void reset() {
    synchronized (cache) {
      // Values are handed back before clear, since clearing first would drop the references.
      VideoBufferPool.getInstance().addBuffers(cache.values());
      cache.clear();
      super.reset();
    }
  }


  public int size() {
    synchronized (cache) {
      return cache.size();
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected Collection<Long> getTimestamps() {
    // Returns the live key set without taking the lock; addToCache calls getMaxDistTimeStamp while
    // already holding it.
    return cache.keySet();
  }
}
