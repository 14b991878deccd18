/*
 * Measures wall-clock milliseconds since the last start call and reports a timeout once that time
 * strictly exceeds the limit; start() without a limit uses Long.MAX_VALUE and so never times out.
 */
package com.dratetro.streaming.media.content.util;

public class Watch {
    private long start;
    private long timeOut;

    public static Watch newInstance() {
        return new Watch();
    }

    private Watch() {
    }

    public void start() {
        start(Long.MAX_VALUE);
    }

    public Watch start(long timeOut) {
        start = System.currentTimeMillis();
        this.timeOut = timeOut;
        return this;
    }

    public boolean isTimedOut() {
        return duration() > timeOut;
    }

    public long duration() {
        return System.currentTimeMillis() - start;
    }
}
