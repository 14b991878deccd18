/*
 * Runs media tasks on one background thread, one at a time in submission order, and a single
 * delayed task on a separate one-thread timer. A shared instance serves the static helpers, while
 * createInstance builds independent queues. Each task catches its own exceptions and stores them,
 * and invokeAndWait rethrows them after waiting. Each task also records through a CallBack the
 * thread that ran it; abortMediaQueue interrupts that thread and the assert helpers compare the
 * caller against it.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import com.dratetro.streaming.media.content.RtspProcessorInterruptException;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lorrerel.common.job.Dispatchers;

public class QTMediaQueue {

    private static final Logger LOG = Logger.getLogger(QTMediaQueue.class.getName());

    public final ExecutorService QUEUE = Dispatchers.createQueue();

    private ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor(Dispatchers.createDaemonThreadPool());

    private ScheduledExecutorService TIMER_SERVICE = Executors.newScheduledThreadPool(1, Dispatchers.createDaemonThreadPool());

    /**
     * Only the latest delayed task is kept; invokeDelayed cancels it if it is still pending.
     */
    private ScheduledFuture<?> scheduledFuture;

    public final Object LOCK = QUEUE;

    /**
     * The most recently submitted task, the one abortMediaQueue cancels. It is written under this
     * object's lock and is volatile, so the static abort sees it from any thread.
     */
    private volatile Future<?> future;

    private static final QTMediaQueue INSTANCE = new QTMediaQueue();

    /**
     * Shared by the queued tasks of this instance. It records the thread that last ran one.
     */
    private CallBack threadCallBack = new CallBack();

    private QTMediaQueue() {
    }

    public static QTMediaQueue getInstance() {
        return INSTANCE;
    }

    public static QTMediaQueue createInstance() {
        return new QTMediaQueue();
    }

    public synchronized void reset() {
        // Shutdown lets already-queued tasks finish on the old threads. New submissions, which take
        // this lock too, go to the fresh executors.
        EXECUTOR_SERVICE.shutdown();
        EXECUTOR_SERVICE = Executors.newSingleThreadExecutor(Dispatchers.createDaemonThreadPool());
        TIMER_SERVICE.shutdown();
        TIMER_SERVICE = Executors.newScheduledThreadPool(1, Dispatchers.createDaemonThreadPool());
    }

    /**
     * Queues a full collection on the media thread, logging free memory before and after it.
     */
    public void collectGarbage() throws Exception {
        invokeLater(new Task<Exception>() {

            @Override
            public void execute() throws Exception {

                LOG.fine("QTMediaQueue.collectGarbage() - free memory before "
                        + Runtime.getRuntime().freeMemory());
                System.gc();
                LOG.fine("QTMediaQueue.collectionGabbage() - free memory after "
                        + Runtime.getRuntime().freeMemory());
            }

        });
    }

    public <T extends Exception> void invokeLater(final Task<T> task) throws T {

        task.setCallBack(threadCallBack);
        // Submission takes the lock, so a task cannot land on an executor that reset is replacing.
        synchronized (this) { future = EXECUTOR_SERVICE.submit(task); }
        if (task.getException() != null) {
            LOG.log(Level.SEVERE, "taks.getException", task.getException());
            throw task.getException();
        }
    }

    /**
     * Repeated calls within the delay collapse: invokeDelayed(a, 300) followed 100 ms later by
     * invokeDelayed(b, 300) cancels a, interrupting it if running, and runs b about 400 ms after
     * the first call.
     */
    public synchronized <T extends Exception> void invokeDelayed(final Task<T> task, long delay) {
        // The timer thread records itself apart, so the media queue's thread record stays true.
        task.setCallBack(new CallBack());

        // cancel last scheduled future
        if (scheduledFuture != null && !scheduledFuture.isDone()) {
            scheduledFuture.cancel(true);
        }

        // schedule new ones
        scheduledFuture = TIMER_SERVICE.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    public <T extends Exception> void invokeAndWait(Task<T> task) throws T, InterruptedException,
    InvocationTargetException {
        invokeAndWait(task, -1);
    }

    /**
     * A negative timeToWait waits without limit, while 0 or more bounds the wait in milliseconds,
     * so 0 on an unfinished task times out at once. A timeout becomes InterruptedException. An
     * Error thrown by the task arrives as ExecutionException and becomes
     * InvocationTargetException, and an Exception the task caught is rethrown as it is.
     */
    public <T extends Exception> void invokeAndWait(Task<T> task, long timeToWait)
    throws T, InterruptedException, InvocationTargetException {
        Future<?> submitted = null;
        try {
            task.setCallBack(threadCallBack);
            synchronized (this) { future = submitted = EXECUTOR_SERVICE.submit(task); }
            if (future != null && !future.isDone()) {
                if (timeToWait >= 0) {
                    future.get(timeToWait, TimeUnit.MILLISECONDS);
                }
                else {
                    future.get();
                }
            }
            if (task.getException() != null) {
                LOG.log(Level.SEVERE, "taks.getException", task.getException());
                throw task.getException();
            }
        }
        catch (ExecutionException e) {
            LOG.log(Level.SEVERE, "ExecutionException gets rethrown as InvocationTargetException", e);
            throw new InvocationTargetException(e);
        }
        catch (TimeoutException e) {
            LOG.log(Level.SEVERE, "ExecutionException gets TimeoutException", e);
            // The task is cancelled, so it no longer holds up the queue once the caller gave up.
            submitted.cancel(true);
            throw new InterruptedException(e.getLocalizedMessage());
        }
    }

    private static class CallBack {

        private Thread currentThread;

        public CallBack() {

        }

        public Thread getCurrentThread() {
            return currentThread;
        }

        public void setCurrentThread(Thread currentThread) {
            this.currentThread = currentThread;
        }
    }

    public static abstract class Task<T extends Exception> implements Runnable {

        private T exception;

        private CallBack callBack;

        protected Task() {
        }

        public CallBack getCallBack() {
            return callBack;
        }

        public void setCallBack(CallBack callBack) {
            this.callBack = callBack;
        }

        public abstract void execute() throws Exception;

        public void run() {
            // The thread is recorded before execute, so during a task the CallBack names the
            // thread running it.
            callBack.setCurrentThread(Thread.currentThread());

            try {
                this.execute();
            }
            catch (RtspProcessorInterruptException e) {
                exception = (T) e;
            }
            catch (Exception e) {
                LOG.log(Level.WARNING, "QTMediaQueue#Task exception: ", e);
                exception = (T) e;
            }
            catch (Throwable t) {
                LOG.log(Level.SEVERE, "rethrown", t);
                throw new AssertionError(t);
            }

        }

        public T getException() {
            return exception;
        }
    }

    /**
     * Cancels the latest task if it is unfinished, interrupting it if running, then interrupts the
     * thread that last ran a task even if that thread is now idle. If no task has run yet, the
     * recorded thread is null and the resulting exception is logged.
     */
    public static void abortMediaQueue() {
        if (getInstance().threadCallBack != null) {
            try {
                Future<?> currentFuture = getInstance().future;
                if (currentFuture != null && !currentFuture.isDone()) {
                    currentFuture.cancel(true);
                }

                getInstance().threadCallBack.getCurrentThread().interrupt();

            }
            catch (Exception e) {
                LOG.log(Level.SEVERE, "abortMediaQueue", e);
            }
        }
        else {
            LOG.fine("abortMediaQueue - no threadCallback");
        }

    }

    /**
     * The check runs only when assertions are enabled, and compares the caller with the thread
     * that last ran a task of the shared instance.
     */
    public static void assertIsMediaQueueThread() {
        if (getInstance().threadCallBack != null) {
            assert Thread.currentThread() == getInstance().threadCallBack.getCurrentThread() : "Not called in media executor thread!";
        }
        else {
            assert false : "no thread callback installed";
        }
    }

    public void assertIsMediaQueueInstanceThread() {
        if (threadCallBack != null) {
            assert Thread.currentThread() == threadCallBack.getCurrentThread() : "Not called in media executor thread!";
        }
        else {
            assert false : "no thread callback installed";
        }
    }

    /**
     * This also passes before any task has run, since no thread is recorded yet.
     */
    public static void assertIsNotMediaQueueThread() {
        CallBack callBack = getInstance().threadCallBack;
        assert callBack == null || Thread.currentThread() != callBack.getCurrentThread() : "Called in media executor thread!";

    }
}
