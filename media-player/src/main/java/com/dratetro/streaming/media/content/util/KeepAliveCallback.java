package com.dratetro.streaming.media.content.util;

/**
 * Callback invoked by the {@link FrameRequestQueue#pollAndWait(long, KeepAliveCallback)} method while it is waiting
 * and no request is available.
 */
public interface KeepAliveCallback {

    /**
     * Called while waiting for the next frame request.
     *
     * @throws InterruptedException if the waiting thread is interrupted.
     */
    void keepAlive() throws InterruptedException;

}
