/*
 * Eagerly created single pool that both video caches hand unused buffers back to.
 */
package com.dratetro.streaming.media.content.cache;

public class VideoBufferPool extends BufferPool {
  private static final VideoBufferPool INSTANCE = new VideoBufferPool();
  public static VideoBufferPool getInstance() {
    return INSTANCE;
  }
}
