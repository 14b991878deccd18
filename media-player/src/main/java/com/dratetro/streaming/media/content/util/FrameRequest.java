/*
 * Hands one frame number from a requesting thread to a decoder thread. The requester blocks in
 * await until signal supplies a buffer or signalCancel marks the request canceled, in which case
 * await throws RejectedExecutionException.
 */
package com.dratetro.streaming.media.content.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.Buffer;

public final class FrameRequest {
    /**
     * The latch holds a single count, so whichever of signal or signalCancel runs first releases
     * the waiter.
     */
    private final CountDownLatch signal = new CountDownLatch(1);
    private final int frameNumber;
    private volatile Buffer buffer;
    private final AtomicBoolean canceled = new AtomicBoolean(false);

    FrameRequest(int frameNumber) {
        this.frameNumber = frameNumber;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    Buffer await() throws InterruptedException {
        try {
            signal.await();
            if (isCanceled()) {
                throw new RejectedExecutionException();
            }
        } catch (InterruptedException e) {
            // An interrupted waiter marks itself canceled so that a poller checking isCanceled can
            // skip this request.
            canceled.set(true);
            throw e;
        }
        return buffer;
    }

    public boolean isCanceled() {
        return canceled.get();
    }

    void signal(Buffer buffer) {
        // The buffer is stored before the countdown so the released waiter reads it after the
        // latch opens.
        this.buffer = buffer;
        signal.countDown();
    }

    void signalCancel() {
        this.canceled.set(true);
        signal.countDown();
    }

    @Override
    public String toString() {
        return new StringBuilder("Frame Request: ").append(frameNumber).toString();
    }
}
