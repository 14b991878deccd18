/*
 * Creates thread factories whose threads are daemons, and single-thread executors built on them.
 */
package net.lorrerel.common.job;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factories and executors for background work.
 */
public final class Dispatchers {

    /**
     * Shared by every factory, so thread names such as Dispatcher-1 and Dispatcher-2 are unique
     * across the whole process.
     */
    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();

    private Dispatchers() {
    }

    /**
     * @return A factory of daemon threads.
     */
    public static ThreadFactory createDaemonThreadPool() {
        return new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "Dispatcher-" + THREAD_NUMBER.incrementAndGet());
                // Daemon threads do not keep the JVM alive once all other threads have ended.
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /**
     * @return A queue that runs its tasks one after another on a daemon thread.
     */
    public static ExecutorService createQueue() {
        // Tasks run one after another in submission order on one daemon thread.
        return Executors.newSingleThreadExecutor(createDaemonThreadPool());
    }
}
