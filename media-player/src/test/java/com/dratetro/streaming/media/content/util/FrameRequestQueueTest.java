/*
 * Exercises FrameRequestQueue from both sides: each Requester thread blocks in requestFrame until
 * the test thread, acting as consumer, takes its FrameRequest with pollAndWait or pollConditional
 * and answers it with signal or signalCancel. The Requester constructor returns only once its
 * thread is parked, so the order in which requesters are built is the order in which the queue
 * receives them, and the ordering assertions rely on that. The tests cover the descending and FIFO
 * variants, refusal through interrupt, cancel and close, and the consumer's timeout, keep-alive
 * and interrupt handling. Results reach the test through Requester.outcome, which fails instead of
 * hanging when a caller is never answered.
 */
package com.dratetro.streaming.media.content.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.media.Buffer;

import org.junit.Test;

public class FrameRequestQueueTest {

    /** A caller blocked in requestFrame on its own (daemon) thread. */
    private static final class Requester extends Thread {
        private final FrameRequestQueue queue;
        private final int frame;
        /**
         * Holds either the buffer requestFrame returned, which may be null, or the Throwable it
         * threw; volatile so the test thread reads what run wrote.
         */
        private volatile Object outcome;

        Requester(FrameRequestQueue queue, int frame) throws InterruptedException {
            this.queue = queue;
            this.frame = frame;
            // Daemon, so a request that is never answered cannot keep the test JVM running after a
            // failure.
            setDaemon(true);
            start();
            // WAITING only on the request's latch, after the request was queued
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            // The loop also ends when the thread has already died, as when requestFrame throws at
            // once, and after 5 s at most, so construction never hangs; a later outcome() call
            // reports what happened.
            while (getState() != State.WAITING && isAlive() && System.nanoTime() < deadline) {
                Thread.sleep(1);
            }
        }

        @Override
        public void run() {
            try {
                // Catching Throwable turns InterruptedException and RejectedExecutionException
                // into outcomes the test can inspect, instead of ending this thread with an
                // uncaught exception.
                outcome = queue.requestFrame(frame);
            } catch (Throwable t) {
                outcome = t;
            }
        }

        /** The buffer handed to the caller, or what it threw. */
        Object outcome() throws InterruptedException {
            // Waits at most 5 s; the assertion turns a caller that is still blocked into a test
            // failure rather than a hang.
            join(5000);
            assertFalse("requester still waiting", isAlive());
            return outcome;
        }
    }

    @Test
    public void descendingQueueServesTheHighestFrameFirstAndKeepsEqualRequestsTogether() throws Exception {
        FrameRequestQueue queue = FrameRequestQueue.createDescendingSorted();
        // Requests arrive as 3, 5, 9, 5; the descending queue orders them 9, 5, 5, 3, with the two
        // requests for frame 5 next to each other.
        Requester three = new Requester(queue, 3);
        Requester fiveA = new Requester(queue, 5);
        Requester nine = new Requester(queue, 9);
        Requester fiveB = new Requester(queue, 5);

        // 1000 is the wait limit in milliseconds, and null means no keep-alive callback, as the
        // timeout test shows.
        FrameRequest first = queue.pollAndWait(1000, null);
        FrameRequest second = queue.pollAndWait(1000, null);
        assertEquals(9, first.getFrameNumber());
        assertEquals(5, second.getFrameNumber());
        // the other request for frame 5 is next at the head; the condition stops at frame 3
        List<FrameRequest> equal = new ArrayList<FrameRequest>();
        // pollConditional moves requests from the head into the list while the predicate holds: it
        // takes the second 5 and leaves 3 queued for the next pollAndWait.
        queue.pollConditional(equal, r -> r.getFrameNumber() == 5);
        assertEquals(1, equal.size());
        assertEquals(5, equal.get(0).getFrameNumber());
        FrameRequest last = queue.pollAndWait(1000, null);
        assertEquals(3, last.getFrameNumber());

        Buffer frame9 = new Buffer();
        Buffer frame5 = new Buffer();
        // One Buffer can answer several requests: both frame-5 callers end up holding the same
        // instance.
        queue.signal(first, frame9);
        queue.signal(second, frame5);
        queue.signal(equal.get(0), frame5);
        queue.signal(last, null);
        assertSame(frame9, nine.outcome());
        assertSame(frame5, fiveA.outcome());
        assertSame(frame5, fiveB.outcome());
        // a frame that could not be found reaches its caller as null
        assertNull(three.outcome());
    }

    @Test
    public void fifoQueueKeepsArrivalOrderAndConditionalPollStopsAtTheFirstRejected() throws Exception {
        FrameRequestQueue queue = FrameRequestQueue.createFIFO();
        Requester five = new Requester(queue, 5);
        Requester three = new Requester(queue, 3);
        Requester fiveAgain = new Requester(queue, 5);

        List<FrameRequest> fives = new ArrayList<FrameRequest>();
        // Arrival order is 5, 3, 5; pollConditional takes the first 5 and stops at 3, leaving the
        // matching second 5 queued, so it never searches past the first rejected request.
        queue.pollConditional(fives, r -> r.getFrameNumber() == 5);
        assertEquals(1, fives.size());
        FrameRequest next = queue.pollAndWait(1000, null);
        FrameRequest last = queue.pollAndWait(1000, null);
        assertEquals(3, next.getFrameNumber());
        assertEquals(5, last.getFrameNumber());

        Buffer buffer = new Buffer();
        // The same buffer answers all three requests, so each caller wakes with that instance.
        for (FrameRequest r : new FrameRequest[] { fives.get(0), next, last }) {
            queue.signal(r, buffer);
        }
        assertSame(buffer, five.outcome());
        assertSame(buffer, three.outcome());
        assertSame(buffer, fiveAgain.outcome());
    }

    @Test
    public void interruptedCanceledAndClosedRequestsAreRefused() throws Exception {
        FrameRequestQueue queue = FrameRequestQueue.createDescendingSorted();
        // an interrupted caller leaves a canceled request that the consumer skips
        Requester eight = new Requester(queue, 8);
        // eight's request is the only one queued; interrupting its thread ends requestFrame with
        // InterruptedException.
        eight.interrupt();
        assertTrue(eight.outcome() instanceof InterruptedException);
        Requester six = new Requester(queue, 6);
        Requester four = new Requester(queue, 4);
        // Frame 8 would head a descending queue, so receiving 6 shows the canceled request was
        // skipped instead of handed out.
        FrameRequest request6 = queue.pollAndWait(1000, null);
        assertEquals(6, request6.getFrameNumber());
        // a consumer failure cancels the request: its caller is rejected
        queue.signalCancel(request6);
        assertTrue(six.outcome() instanceof RejectedExecutionException);

        // request4 is taken before close, so close finds only two's request still queued.
        FrameRequest request4 = queue.pollAndWait(1000, null);
        Requester two = new Requester(queue, 2);
        queue.close();
        // close rejects the callers still queued and every later request
        assertTrue(two.outcome() instanceof RejectedExecutionException);
        // Runs on the test thread: after close, requestFrame throws at once instead of queuing.
        assertThrows(RejectedExecutionException.class, () -> queue.requestFrame(1));
        // but not a request the consumer already holds
        assertFalse(request4.isCanceled());
        Buffer buffer = new Buffer();
        queue.signal(request4, buffer);
        assertSame(buffer, four.outcome());
    }

    @Test
    public void waitingForARequestTimesOutCallingKeepAliveAndEndsOnInterrupt() throws Exception {
        FrameRequestQueue queue = FrameRequestQueue.createDescendingSorted();
        AtomicInteger keepAlives = new AtomicInteger();
        long start = System.nanoTime();
        // On an empty queue pollAndWait waits the full 300 ms, then throws TimeoutException; with
        // 100 ms rounds the keep-alive runs two or three times, and the test asks for at least
        // two.
        assertThrows(TimeoutException.class, () -> queue.pollAndWait(300, keepAlives::incrementAndGet));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300));
        // woken every 100 ms to keep the stream alive
        assertTrue(keepAlives.get() >= 2);

        // With the interrupt flag set before the call and nothing queued, pollAndWait throws
        // InterruptedException.
        Thread.currentThread().interrupt();
        try {
            assertThrows(InterruptedException.class, () -> queue.pollAndWait(1000, null));
        } finally {
            // Clears the flag so it cannot leak into later code on this JUnit thread.
            Thread.interrupted();
        }

        // a request taken in the round that sees the interrupt is handed out, not dropped
        Requester seven = new Requester(queue, 7);
        Thread.currentThread().interrupt();
        FrameRequest request;
        try {
            // seven's request is queued and the flag is set, yet pollAndWait returns the request,
            // which is then answered normally.
            request = queue.pollAndWait(1000, null);
        } finally {
            Thread.interrupted();
        }
        Buffer buffer = new Buffer();
        queue.signal(request, buffer);
        assertSame(buffer, seven.outcome());
    }
}
