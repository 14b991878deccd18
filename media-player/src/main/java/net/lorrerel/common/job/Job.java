/*
 * Ties a Runnable to its own daemon thread, created together with the object; start runs run on
 * that thread and join waits for it.
 */
package net.lorrerel.common.job;

/**
 * A piece of work that runs on a daemon thread of its own. Subclasses override {@link #run()}.
 */
public class Job implements Runnable {

    /**
     * getClass() returns the runtime subclass, so the thread carries the subclass's name.
     */
    private final Thread thread = new Thread(this, getClass().getName());

    public Job() {
        thread.setDaemon(true);
    }

    public void run() {
    }

    public void start() {
        // Thread.start throws IllegalThreadStateException on a second call, so a Job runs only
        // once.
        thread.start();
    }

    public void join() throws InterruptedException {
        thread.join();
    }
}
