package com.dratetro.streaming.media.content.cache;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Buffer;

/**
 * Ring of pooled buffers in which one slot always stays empty, so read == insert means empty and
 * at most capacity - 1 buffers are readable at once. With capacity 4, three commits fill it and a
 * fourth commit throws.
 */
class CircularCache {

  private static final Logger LOG = Logger.getLogger(CircularCache.class.getName());

  private Buffer[] buffers;

  private final int capacity;

  // the current input position
  private final AtomicInteger insertPosition = new AtomicInteger(0);

  // the output position
  private final AtomicInteger readPosition = new AtomicInteger(0);

  // as long as this position is -1, then input is possible. If it is 1 then it is blocked, because
  // input is already happening.
  private final AtomicInteger lockInsert = new AtomicInteger(-1);

  /**
   * Set by reset() and cleared by getNextReadBuffer(). While set, a commit or cancel without a
   * held lock is tolerated, so a writer whose lock was cleared by reset() does not fail.
   */
  private final AtomicBoolean wasReset = new AtomicBoolean(false);

  private boolean isOutCache;

  /**
   * Creates a circular cache for the given capacity.
   *
   * @param capacity the span of buffers, 2 or higher
   * @throws IllegalArgumentException if capacity is less than 2
   */
  public CircularCache(int capacity) {
    this(capacity, false);
  }
  
  public CircularCache(int capacity, boolean isOutCache) {
    // Capacity 1 could never hold a readable buffer, because one slot always stays empty.
    if (capacity <= 1) {
      throw new IllegalArgumentException("capacity must be 2 or higher.");
    }
    this.capacity = capacity;
    this.buffers = new Buffer[capacity];
    AudioBufferPool pool = AudioBufferPool.getInstance();
    for (int idx = 0; idx < buffers.length; idx++) {
      // These buffers belong to this cache until close() hands them back to the pool.
      buffers[idx] = pool.getBuffer();
    }
    this.isOutCache = isOutCache;
  }
  
  boolean isOutCache() {
    return isOutCache;
  }

  /**
   * Returns the next available write buffer. The returned buffer is owned by exactly one thread.
   * The CircularCache is locked for the next input and cannot be used before a call to
   * {@link #commitWrite()} or {@link #cancelWrite()} is performed by the current thread. A thread
   * may only hold one lock at a time on exactly one CircularCache.&lt;br><br>
   *
   * @return the next available buffer.
   * @throws IllegalStateException when the current thread already holds a lock.
   */
  public Buffer getNextWriteBuffer() {
    if (isClosed()) {
      return null;
    }
    // Locking first means a second request before commit or cancel throws instead of handing out
    // the same slot twice.
    synchronized (insertPosition) {
      lockInputPosition();
      // access is only synchronized for lock
      return this.buffers[this.insertPosition.intValue()];
    }
  }

  private boolean isClosed() {
    return buffers == null;
  }
  
  public Buffer findBestMatchingReadBuffer(long expectedBufferTime) {
    synchronized (readPosition) {
      if (isClosed()) {
        return null;
      }
      int minIdx = -1;
      long minDelta = Long.MAX_VALUE;

      // ignore buffers that are too old
      // i.e. buffer time stamp is more than one frame time + tolerance behind the requested buffer
      // time.
      for (int idx = readPosition.intValue(); idx != insertPosition.intValue(); idx =
          (idx + 1) % capacity) {
        // Skips buffers whose timestamp is 26,000,000 or more below the request. For a request of
        // 100,000,000 only timestamps above 74,000,000 count. On ties the buffer nearest the read
        // position wins, and null is returned if nothing qualifies.
        if (buffers[idx].getTimeStamp() > (expectedBufferTime - 26000000)) {
          long delta = Math.abs(buffers[idx].getTimeStamp() - expectedBufferTime);
          if (delta < minDelta) {
            minDelta = delta;
            minIdx = idx;
          }
        }
      }
      return minIdx < 0 ? null : buffers[minIdx];
    }
  }

  /**
   * Marks a certain buffer as last read, which makes buffers up to the specified one eligible to be
   * overwritten. The buffer must not be locked on write. The buffer must be within the range
   * between read and write.
   *
   * @param buffer the last read buffer
   * @throws IllegalArgumentException if the given buffer is not found within the current read
   *         buffer range
   */
  // TODO return boolean if read buffer was available, or add method
  // #isLastReadBufferStillAvailable(Buffer)
  public void setLastReadBuffer(Buffer buffer) {
    synchronized (readPosition) {
      if (isClosed()) {
        return;
      }
      boolean found = false;
      int idx = this.readPosition.intValue();
      // Only the readable range from read up to insert is searched, and buffers are matched by
      // identity.
      for (; idx != insertPosition.intValue(); idx = (idx + 1) % capacity) {
        if (buffers[idx] == buffer) {
          found = true;
          break;
        }
      }
      if (found) {
        // access is only synchronized on output position
        this.readPosition.set((idx + 1) % capacity);
        return;
      }

      throw new IllegalArgumentException("the requested buffer is not or no longer "
          + "available in the cache.");
    }
  }

  /**
   * Peeks at the next read buffer, if available.<br>
   * Do not call #setLastReadBuffer on the returned buffer.
   *
   * @return the next read buffer, or null if the most recently available buffer was already read
   */
  public Buffer peekNextReadBuffer() {
    synchronized (readPosition) {
      if (isClosed()) {
        return null;
      }
      LOG.fine("Return peeked output buffer at position " + this.readPosition.intValue());
      if (isEmpty()) {
        return null;
      }
      return buffers[readPosition.intValue()];
    }
  }

  /**
   * Like {@link #peekNextReadBuffer()}, but blocks until a buffer becomes available.
   *
   * @return a buffer from cache
   * @throws InterruptedException if the thread is interrupted while waiting for a buffer to become
   *         available
   */
  public Buffer getNextReadBuffer() throws InterruptedException {
    wasReset.set(false);
    synchronized (readPosition) {
      if (isClosed()) {
        return null;
      }
      // Polls every 10 ms instead of waiting for a notify. wait() releases the readPosition
      // monitor, so a commit can advance insert meanwhile. This loops until a buffer arrives, the
      // cache is closed or the thread is interrupted.
      while (isEmpty()) {
        LOG.fine("GET: Wait for next output buffer");
        // check if we can read one later
        readPosition.wait(10);
        if (isClosed()) {
          return null;
        }
      }
      // stay in the old region of the critical section
      Buffer outputBuffer = this.buffers[readPosition.intValue()];
      incrementReadPosition();
      return outputBuffer;
    }
  }

  /**
   * Equal positions always mean empty, never full, because an increment that would make them equal
   * throws.
   */
  boolean isEmpty() {
    return (readPosition.intValue() == insertPosition.intValue());
  }

  /**
   * Commits the write. Makes the written buffer available for read.<br>
   *
   * @throws IllegalStateException when the current thread does not have write access
   */
  public void commitWrite() {
    if (isClosed()) {
      return;
    }
    // The lock is released before insert moves. If the increment then throws on overflow, insert
    // already equals read, so the cache reads as empty.
    synchronized (this) {
      if (LOG.isLoggable(Level.FINER)) {
        LOG.finer("Timestamp of last written buffer is "
            + (buffers == null ? null : buffers[insertPosition.get()].getTimeStamp()));
      }
      unlockInputPosition();
      // Holding readPosition keeps readers from seeing insert move in the middle of a scan.
      synchronized (readPosition) {
        // increment input as soon as written buffer is ready to read
        incrementInsertPosition();
      }
    }
  }

  public boolean isLocked() {
    synchronized (lockInsert) {
      return lockInsert.get() == 1;
    }
  }

  /**
   * Cancels the write without making the buffer available for read.
   */
  public void cancelWrite() {
    if (isClosed()) {
      return;
    }
    unlockInputPosition();
  }

  /**
   * Positions return to the start, but the buffers stay owned by the cache. Any outstanding write
   * lock is dropped.
   */
  public void reset() {
    synchronized (this) {
      wasReset.set(true);
      this.insertPosition.set(0);
      this.readPosition.set(0);
      lockInsert.set(-1);
    }
  }

  /**
   * Counts committed, unread buffers across the wrap. With capacity 8, read 6 and insert 2, this
   * gives (8 - 6) + 2 = 4.
   */
  public int getWriteAheadCount() {
    synchronized (insertPosition) {
      if (insertPosition.intValue() < readPosition.intValue()) {
        return (capacity - readPosition.intValue()) + insertPosition.intValue();
      }
      return insertPosition.intValue() - readPosition.intValue();
    }
  }

  // assumes that the caller of this method holds the lock to read position
  private void incrementReadPosition() {
    synchronized (readPosition) {
      // move forward one buffer
      if (readPosition.incrementAndGet() >= capacity) {
        readPosition.set(0);
      }
      LOG.fine(
          "Increment read position to " + readPosition + ", insert at " + this.insertPosition);
    }
  }

  // assumes that the caller of this method holds the lock to insert position
  private void incrementInsertPosition() {
    synchronized (insertPosition) {
      // move forward one buffer
      if (insertPosition.incrementAndGet() >= capacity) {
        insertPosition.set(0);
      }
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("Increment insert position to " + this.insertPosition + ",read at "
            + this.readPosition);
      }
      if (isBufferOverflow()) {
        throw new IllegalStateException(
            "Input position incremented to read position -> buffer overflow");
      }
    }
  }

  // assumes that the caller of this method holds the lock to insert or read position.
  private boolean isBufferOverflow() {
    return (insertPosition.intValue() == readPosition.intValue());
  }

  // set to 1 if lockInsert equals -1, else throw exception.
  private void lockInputPosition() {
    synchronized (lockInsert) {
      // Only the -1 to 1 transition succeeds, so a single lock is held at any time.
      if (!lockInsert.compareAndSet(-1, 1)) {
        throw new IllegalStateException("Usage protocol broken. Cannot hand out next write buffer "
            + "before committing or cancelling the previous buffer first.");
      }
    }
  }

  // set to -1 if lockInsert equals 1, else throw exception.
  private void unlockInputPosition() {
    synchronized (lockInsert) {
      // Unlocking without a lock throws, unless reset() ran since the last getNextReadBuffer().
      if (!lockInsert.compareAndSet(1, -1) && !wasReset.get()) {
        throw new IllegalStateException(
            "Usage protocol broken. Commit or Cancel without matching request for write buffer.");
      }
    }
  }
  
  // as inputPosition should not be modified except when the buffer that is referenced by it is locked,
  // reading should not be an issue.
  public int getWritePosition() {
    return this.insertPosition.intValue();
  }

  public int getReadPosition() {
    // if a reader triggers this method in the middle of move to new position, the result
    // could be inaccurate. Meaning, the reposition happens, then this method is called.
    return this.readPosition.intValue();
  }

  /**
   * Returns all buffers to the pool. Afterwards the other methods return null or do nothing,
   * because buffers is null. Readers check that under the same lock, so none is mid-scan.
   */
  public void close() {
    synchronized (readPosition) {
      if (buffers != null) {
        AudioBufferPool pool = AudioBufferPool.getInstance();
        pool.addBuffers(Arrays.asList(buffers));
        buffers = null;
      }
    }
  }
}
