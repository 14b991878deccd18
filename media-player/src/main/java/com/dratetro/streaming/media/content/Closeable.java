/*
 * Contract for closing an object either at once or by waiting up to a timeout.
 */
package com.dratetro.streaming.media.content;

import java.util.concurrent.TimeUnit;

public interface Closeable {
    void close();
    boolean closeAndWait(long timeout, TimeUnit unit) throws InterruptedException;
}
