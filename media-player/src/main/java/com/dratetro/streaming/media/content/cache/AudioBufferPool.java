/*
 * Process-wide audio buffer pool, reached through an eagerly created singleton.
 */
package com.dratetro.streaming.media.content.cache;

public class AudioBufferPool extends BufferPool {

    private static final AudioBufferPool INSTANCE = new AudioBufferPool();
    
    public static AudioBufferPool getInstance(){
        return INSTANCE;
    }

}
