package net.lorrerel.GUI.media;

import com.dratetro.streaming.media.content.RtspProcessorInterruptException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lorrerel.common.job.Dispatchers;

/**
 * Runs media tasks one at a time. Scheduling a typed task first cancels every queued or running
 * task of the same type. OTHER tasks never cancel anything.
 */
public class MediaQueue {

    private static final Logger LOG = Logger.getLogger (MediaQueue.class.getName ());

    /**
     * A single thread means tasks never overlap and start in order of their scheduled time.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor (Dispatchers.createDaemonThreadPool ());
    /**
     * Timeout watchers block in get() on their own thread. On the task thread they would wait for
     * the very task they watch.
     */
    private final ExecutorService taskTimerService = Executors.newSingleThreadExecutor (Dispatchers.createDaemonThreadPool ());

    /**
     * List of all currently scheduled or running tasks.
     */
    private final List<TypeComparableFutureTask> taskList = Collections.synchronizedList (new ArrayList<TypeComparableFutureTask>());

    /**
     * Any negative timeout starts no watcher.
     */
    private static final long NO_TIMEOUT = -1;

    public static enum TaskType {
        /**
         * Used for grouping load tasks. If a task with type of load is scheduled,
         * all unexecuted load tasks will be cancelled.
         */
        OPEN,
        /**
         * Used for grouping start tasks. If a task with type of start is scheduled,
         * all unexecuted start tasks will be cancelled.
         */
        START,
        /**
         * Used for grouping stop tasks. If a task with type of stop is scheduled,
         * all unexecuted stop tasks will be cancelled.
         */
        STOP,
        /**
         * Used for grouping seek tasks. If a task with type of seek is scheduled,
         * all unexecuted seek tasks will be cancelled.
         */
        SEEK,
        /**
         * Catch-all for minor or low priority tasks.
         */
        OTHER
    }

    private boolean shutdown = false;

    public MediaQueue () {
    }


    /**
     * Schedules a task to run on the executor task queue delayed by the
     * required number of milliseconds.
     * @param task The task to schedule.
     * @param delay Number of milliseconds to delay the tasks execution.
     */
    private java.util.concurrent.FutureTask<?> schedule (final Task task, long delay, long timeout) {
        // The add and the schedule happen under one lock, so a cancel sweep sees every queued
        // task.
        synchronized (taskList) {
            final TypeComparableFutureTask ftask = new TypeComparableFutureTask (task, timeout, TimeUnit.MILLISECONDS);
            taskList.add (ftask);
            try {
                executorService.schedule (ftask, delay, TimeUnit.MILLISECONDS);
                return ftask;
            } catch (RejectedExecutionException e) {
                // The executor is shut down. Undo the add and return null, so invokeAndWait
                // returns at once without running the task.
                taskList.remove (ftask);
                return null;
            }
        }
    }

    /**
     * Schedules a delayed task to run on the executor task queue after
     * all currently executing tasks.
     * @param task The task to schedule.
     */
    public void invokeLater (final Task task) {
        invokeDelayedWithTimeout (task, 0, NO_TIMEOUT);
    }

    /**
     * Schedules a delayed task to run on the executor task queue after
     * all currently executing tasks.
     * @param task The task to schedule.
     * @param timeout The timeout in milliseconds.
     */
    public void invokeLaterWithTimeout (final Task task, long timeout) {
        invokeDelayedWithTimeout (task, 0, timeout);
    }

    /**
     * Schedules a delayed task to run on the executor task queue.
     * @param task The task to schedule.
     * @param delay Number of milliseconds to delay the tasks execution.
     */
    public void invokeDelayed (final Task task, final long delay) {
        invokeDelayedWithTimeout (task, delay, NO_TIMEOUT);
    }

    /**
     * Schedules a delayed task to run on the executor task queue with a timeout.
     * @param task The task to schedule.
     * @param delay Number of milliseconds to delay the tasks execution.
     * @param timeout The timeout in milliseconds.
     */
    public void invokeDelayedWithTimeout (final Task task, final long delay, long timeout) {
        if (task == null) {
            throw new NullPointerException ("task");
        }
        synchronized (taskList) {
            // Work on a copy because cancel runs done(), which removes the task from taskList
            // during the loop.
            final TypeComparableFutureTask [] array = taskList.toArray (new TypeComparableFutureTask [taskList.size()]);
            for (TypeComparableFutureTask ftask : array) {
                if ((task.getType () != TaskType.OTHER) &&
                            (task.getType () == ftask.getType())) {
                    // Passing true also interrupts a same-type task that is already running.
                    ftask.cancel (true);
                }
            }
            // Scheduling comes after the sweep, so the new task never cancels itself. Both share
            // the lock, so a task scheduled at the same time by another thread is swept too.
            schedule (task, delay, timeout);
        }
    }

    /**
     * Schedules a task and waits until execution completes.
     * @param task The task to schedule.
     * @throws ExecutionException if an exception is thrown by the task.
     * @throws InterruptedException if the executing task was cancelled.
     */
    public void invokeAndWait (final Task task) throws ExecutionException, InterruptedException {
        invokeAndWait (task, NO_TIMEOUT);
    }

    /**
     * Schedules a task and waits until execution completes.
     * @param task The task to schedule.
     * @param timeout The timeout in milliseconds.
     * @throws ExecutionException if an exception is thrown by the task.
     * @throws InterruptedException if the executing task was cancelled.
     */
    public void invokeAndWait (final Task task, long timeout) throws ExecutionException, InterruptedException {
        // Unlike invokeLater, this cancels no pending tasks of the same type.
        final java.util.concurrent.FutureTask<?> ftask = schedule (task, 0, timeout);
        try {
            if (ftask != null) {
                ftask.get ();
            }
        } catch (CancellationException e) {
            // Cancellation by a newer same-type task, a timeout or cancelAllTasks reaches the
            // caller as an interruption.
            throw new InterruptedException ("Task cancelled before execution could complete.");
        }
    }

    /**
     * Cancels the most recently scheduled task that has not yet completed.
     * A task that is already executing must be handling interruptions or it
     * will never be cancelled.
     */
    public void cancelLastTask () {
        synchronized (taskList) {
            final int index = (taskList.size () - 1);
            if (index < 0) {
                return;
            }
            final TypeComparableFutureTask lastTask = taskList.get (index);
            lastTask.cancel (true);
        }
    }

    public void cancelAllTasks () {
        synchronized (taskList) {
            final TypeComparableFutureTask [] array = taskList.toArray (new TypeComparableFutureTask [taskList.size()]);
            for (TypeComparableFutureTask ftask : array) {
                ftask.cancel (true);
            }
        }
    }

    public void shutdown () {
        // Cancel first, because executor shutdown alone would still run delayed tasks already
        // queued.
        cancelAllTasks ();
        executorService.shutdown ();
        taskTimerService.shutdown ();
        shutdown = true;
    }

    public boolean isShutdown () {
        return shutdown;
    }

    /**
     * Subclasses put their work in execute(). The type is fixed at construction and must not be
     * null.
     */
    public static abstract class Task implements Callable<Void> {
        private final TaskType type;

        public Task (TaskType type) {
            if (type == null) {
                throw new NullPointerException ("type");
            }
            this.type = type;
        }

        public abstract void execute () throws Exception;

        public final Void call () throws Exception {
            // An RtspProcessorInterruptException counts as a normal finish, so done() does not log
            // it.
            try {
                execute ();
            } catch (RtspProcessorInterruptException e) {
                // Expected exception if interruption was requested within processor.
            }
            return null;
        }

        public TaskType getType () {
            return type;
        }
    }

    /**
     * Remembers the task type for same-type cancellation, and removes itself from taskList once
     * finished.
     */
    private class TypeComparableFutureTask extends FutureTask<Void> {
        private final TaskType type;
        private final long timeout;

        TypeComparableFutureTask (Task callable) {
            this (callable, NO_TIMEOUT, TimeUnit.MILLISECONDS);
        }

        TypeComparableFutureTask (Task callable, long timeout, TimeUnit unit) {
            super (callable);
            type = callable.getType ();
            // A negative timeout stays negative after conversion, so it still means no watcher.
            this.timeout = unit.toMillis (timeout);
        }

        public TaskType getType () {
            return type;
        }

        @Override
        public void run () {
            // The watcher starts only when the task begins running, so delay and queue time do not
            // count. A timeout of zero still starts a watcher, and it cancels the task unless the
            // task is already done.
            if (timeout >= 0) {
                taskTimerService.submit (new Runnable () {
                    public void run () {
                        try {
                            get (timeout, TimeUnit.MILLISECONDS);
                        } catch (TimeoutException e) {
                            // This interrupts the running task. It only stops if execute()
                            // responds to interruption.
                            cancel (true);
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                });
            }

            super.run ();
        }

        @Override
        protected void done () {
            synchronized (taskList) {
                // Runs on normal end, failure or cancellation, so taskList holds only unfinished
                // tasks.
                taskList.remove (this);
            }

            try {
                // The task is done, so get() does not block. It only sorts the outcome: failures
                // are logged and cancellations ignored.
                get ();
            } catch (InterruptedException e) {
                // Ignore interrupted exceptions. These allow the processor to exit cleanly
            } catch (CancellationException e) {
                // Ignore. Expected behaviour.
            } catch (ExecutionException e) {
                LOG.log (Level.SEVERE, "", e);
            }

        }
    }
}
