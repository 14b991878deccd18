/*
 * Tests MediaQueue's cancellation rules by occupying its worker with a blocking task, queuing
 * typed tasks behind it, then releasing the worker and draining the queue. Recording tasks append
 * their names to ran, so the asserted list shows which queued tasks ran and in what order;
 * blocking tasks record whether they were released, timed out or interrupted. Each test instance
 * gets a fresh queue, which is shut down afterwards so no worker thread outlives the test.
 */
package net.lorrerel.GUI.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.lorrerel.GUI.media.MediaQueue.Task;
import net.lorrerel.GUI.media.MediaQueue.TaskType;

import org.junit.After;
import org.junit.Test;

public class MediaQueueTest {

    private final MediaQueue queue = new MediaQueue();
    /**
     * Synchronized because tasks append on the queue's thread while the test reads the list on its
     * own thread.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void shutdown() {
        queue.shutdown();
    }

    private Task recording(TaskType type, final String name) {
        return new Task(type) {
            public void execute() {
                ran.add(name);
            }
        };
    }

    /** Holds the queue's only thread until released; records whether it was interrupted. */
    private Task blocking(TaskType type, final CountDownLatch started, final CountDownLatch release,
            final AtomicReference<String> outcome) {
        return new Task(type) {
            public void execute() {
                started.countDown();
                try {
                    // The 10 s limit bounds a task that is never released or interrupted; "timed
                    // out" then shows up as a failed outcome assertion.
                    outcome.set(release.await(10, TimeUnit.SECONDS) ? "released" : "timed out");
                } catch (InterruptedException e) {
                    outcome.set("interrupted");
                }
            }
        };
    }

    private void drain() throws Exception {
        // invokeAndWait returns only after this task has run, and it is queued behind every
        // earlier task, so once it returns those have run or been canceled, and "drain" is last in
        // ran.
        queue.invokeAndWait(recording(TaskType.OTHER, "drain"));
    }

    @Test
    public void aTypedTaskCancelsTheQueuedTaskOfItsTypeOnly() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicReference<String> blocker = new AtomicReference<String>();
        // The blocker holds the queue, so the five tasks below stay queued and the cancel rules
        // act on them.
        queue.invokeLater(blocking(TaskType.OTHER, started, release, blocker));
        assertTrue(started.await(5, TimeUnit.SECONDS));

        queue.invokeLater(recording(TaskType.SEEK, "seek 1"));
        queue.invokeLater(recording(TaskType.START, "start"));
        queue.invokeLater(recording(TaskType.OTHER, "other 1"));
        queue.invokeLater(recording(TaskType.SEEK, "seek 2"));   // cancels seek 1 only
        queue.invokeLater(recording(TaskType.OTHER, "other 2")); // OTHER cancels nothing
        release.countDown();
        drain();

        assertEquals("released", blocker.get()); // an OTHER running task is left alone
        // seek 1 is missing because seek 2 replaced it; START and OTHER tasks all survive, in the
        // order they were queued.
        assertEquals(Arrays.asList("start", "other 1", "seek 2", "other 2", "drain"), ran);
    }

    @Test
    public void aTypedTaskInterruptsTheRunningOneAndCancelsAWaitingCaller() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        AtomicReference<String> running = new AtomicReference<String>();
        // This release latch is never counted down, so the OPEN task runs until it is interrupted
        // or its 10 s wait ends.
        queue.invokeLater(blocking(TaskType.OPEN, started, new CountDownLatch(1), running));
        assertTrue(started.await(5, TimeUnit.SECONDS));

        // invokeAndWait itself cancels nothing: the running OPEN task keeps going
        final AtomicReference<Object> waited = new AtomicReference<Object>();
        Thread caller = new Thread(new Runnable() {
            public void run() {
                try {
                    queue.invokeAndWait(recording(TaskType.SEEK, "waited seek"));
                    waited.set("returned");
                } catch (Exception e) {
                    waited.set(e);
                }
            }
        });
        caller.setDaemon(true);
        caller.start();
        long deadline = System.currentTimeMillis() + 5000;
        // WAITING means the caller is parked inside invokeAndWait with its SEEK task queued behind
        // the running OPEN; the loop gives up after 5 s.
        while (caller.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertEquals(Thread.State.WAITING, caller.getState());
        // Still null: the running OPEN task was neither released nor interrupted by queuing the
        // SEEK.
        assertEquals(null, running.get());

        // a later SEEK cancels the waiting one, whose caller sees an InterruptedException
        queue.invokeLater(recording(TaskType.SEEK, "seek"));
        caller.join(5000);
        // The message shows what waited holds, "returned" or another exception, if the waiting
        // task was not canceled.
        assertTrue(String.valueOf(waited.get()), waited.get() instanceof InterruptedException);

        // a later OPEN interrupts the running OPEN
        queue.invokeLater(recording(TaskType.OPEN, "open"));
        drain();
        assertEquals("interrupted", running.get());
        // "waited seek" never ran; the interrupted OPEN task is not listed because blocking tasks
        // never add to ran.
        assertEquals(Arrays.asList("seek", "open", "drain"), ran);
    }
}
