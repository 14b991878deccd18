/*
 * Wraps an RtspProcessor so every call to it runs while holding one lock. The lock is static, so
 * all wrappers in the class share it and even different workers are never called at the same time;
 * its fairness comes from a configuration property that defaults to true. Each method acquires the
 * lock, delegates, and releases in finally; all but close acquire interruptibly and turn an
 * interrupt into RtspProcessorInterruptException.
 */
package com.dratetro.streaming.media.content.engine.processor;

import com.dratetro.streaming.media.content.MediaInfo;
import com.dratetro.streaming.media.content.RtspProcessor;
import com.dratetro.streaming.media.content.RtspProcessorInterruptException;
import com.dratetro.streaming.media.content.SourceDescriptor;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.media.Buffer;

import net.lorrerel.common.Configuration;

/**
 * Helper class that can be used to expose realizations of the interface {@link RtspProcessor} that are known to be not
 * thread safe.
 */
public class SerializingRtspProcessor implements RtspProcessor
{

    /**
     * Read once when the class loads; with fairness on, the longest waiting thread is favoured for
     * the lock under contention.
     */
    private final static boolean USE_FAIR = Configuration.getInstance().getBoolean("SerializingRtspProcessor.useFairPolicy", true);

    private final RtspProcessor worker;

    /**
     * Reentrant, so a thread already inside a wrapped call can enter another wrapped call without
     * blocking itself.
     */
    private static final Lock lock = new ReentrantLock(USE_FAIR);

    public SerializingRtspProcessor(final RtspProcessor worker)
    {
        if (worker == null)
        {
            throw new NullPointerException("worker");
        }
        this.worker = worker;
    }

    public void close()
    {
        // Uses plain lock rather than the interruptible helper, so close still runs for an
        // interrupted thread, waiting until the lock is free.
        lock.lock();
        try
        {
            worker.close();
        }
        finally
        {
            lock.unlock();
        }
    }

    public void refresh() throws IllegalStateException
    {
        // Acquired before the try, so if acquiring fails with an exception the finally block does
        // not unlock a lock this thread never took.
        lockInterruptibly();
        try
        {
            worker.refresh();
        }
        finally
        {
            lock.unlock();
        }
    }

    public void getTimeCodes(final String[] startTCs, final String[] endTCs) throws IllegalStateException
    {
        lockInterruptibly();
        try
        {
            worker.getTimeCodes(startTCs, endTCs);
        }
        finally
        {
            lock.unlock();
        }
    }

    public int getAudioTrackCount() throws IllegalStateException
    {
        lockInterruptibly();
        try
        {
            return worker.getAudioTrackCount();
        }
        finally
        {
            lock.unlock();
        }
    }

    public long getDurationInNanoseconds() throws IllegalStateException
    {
        lockInterruptibly();
        try
        {
            return worker.getDurationInNanoseconds();
        }
        finally
        {
            lock.unlock();
        }
    }

    public int getVideoTrackCount() throws IllegalStateException
    {
        lockInterruptibly();
        try
        {
            return worker.getVideoTrackCount();
        }
        finally
        {
            lock.unlock();
        }
    }

    public void grabFrame(final long mediaTime, final Buffer[] buffer) throws IllegalStateException
    {
        lockInterruptibly();
        try
        {
            // The buffer array is passed to the worker unchanged and under the lock, so no other
            // wrapped call runs while the worker handles it.
            worker.grabFrame(mediaTime, buffer);
        }
        finally
        {
            lock.unlock();
        }
    }

    public void keepAlive() throws IllegalStateException
    {
        lockInterruptibly();
        try
        {
            worker.keepAlive();
        }
        finally
        {
            lock.unlock();
        }
    }

    public boolean isDirectStreaming() throws IllegalStateException
    {
        lockInterruptibly();
        try
        {
            return worker.isDirectStreaming();
        }
        finally
        {
            lock.unlock();
        }
    }

    public boolean isEwcCapable() throws IllegalStateException
    {
        lockInterruptibly();
        try
        {
            return worker.isEwcCapable();
        }
        finally
        {
            lock.unlock();
        }
    }

    public boolean open(final SourceDescriptor sourceDescriptor) throws IllegalStateException
    {
        lockInterruptibly();
        try
        {
            return worker.open(sourceDescriptor);
        }
        finally
        {
            lock.unlock();
        }
    }

    public void pause() throws IllegalStateException
    {
        lockInterruptibly();
        try
        {
            worker.pause();
        }
        finally
        {
            lock.unlock();
        }
    }

    public void play() throws IllegalStateException
    {
        lockInterruptibly();
        try
        {
            worker.play();
        }
        finally
        {
            lock.unlock();
        }
    }

    public int getDecodedBuffers(Buffer[] buffers, int videoWidthInPixels) throws IllegalStateException
    {
        lockInterruptibly();
        try
        {
            return worker.getDecodedBuffers(buffers, videoWidthInPixels);
        }
        finally
        {
            lock.unlock();
        }
    }

    public void seek(final long time) throws IllegalStateException
    {
        lockInterruptibly();
        try
        {
            worker.seek(time);
        }
        finally
        {
            lock.unlock();
        }
    }

    public void readMediaInfo(final MediaInfo mediaInfo) throws IllegalStateException
    {
        lockInterruptibly();
        try
        {
            worker.readMediaInfo(mediaInfo);
        }
        finally
        {
            lock.unlock();
        }
    }

    public void getStreamMetadata(final MediaInfo mediaInfo)
    {
        // Declares no IllegalStateException, yet still acquires interruptibly, so it can throw
        // RtspProcessorInterruptException like the others.
        lockInterruptibly();
        try
        {
            worker.getStreamMetadata(mediaInfo);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * ReentrantLock clears the thread's interrupted status when lockInterruptibly throws, and it
     * is not set again here, so callers learn of the interrupt only from the unchecked exception.
     */
    private void lockInterruptibly()
    {
        try
        {
            lock.lockInterruptibly();
        }
        catch (InterruptedException e)
        {
            throw new RtspProcessorInterruptException("Lock was interrupted");
        }
    }
}
