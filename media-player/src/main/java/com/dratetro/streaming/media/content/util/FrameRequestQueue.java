package com.dratetro.streaming.media.content.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Buffer;

import net.lorrerel.common.Configuration;
import net.lorrerel.common.Lists;

/**
 * Hands frame requests from blocking callers to a consumer thread. The queue is both the lock and
 * the wait/notify monitor, and every access to it or to acceptRequests holds it.
 */
public class FrameRequestQueue {
    private static final Logger LOG = Logger.getLogger(FrameRequestQueue.class.getName());
    private final Queue<FrameRequest> queue;
    private boolean acceptRequests = true;
    /**
     * Upper bound in ms of each wait, so keepAlive, interrupts and the overall timeout are checked
     * at least this often.
     */
    private static final long POLL_WAIT_TIME_OUT = Configuration.getInstance().getLong("GrabFrameEngine.POLL_WAIT_TIME_OUT", 100);

    public static FrameRequestQueue createDescendingSorted() {
        // Polls the highest frame number first.
        return new FrameRequestQueue(Lists.newSortedQueue(10, new DescendingFrameComparator()));
    }

    public static FrameRequestQueue createFIFO() {
        return new FrameRequestQueue(new LinkedList<FrameRequest>());
    }

    private FrameRequestQueue(Queue<FrameRequest> queue) {
        if (queue == null) {
            throw new NullPointerException("queue");
        }
        this.queue = queue;
    }

    /**
     * Request a single frame and wait until it is signaled from the decoder.
     *
     * @param frame The number of the requested frame
     * @return the buffer signaled for this request, which may be <tt>null</tt>.
     * @throws java.util.concurrent.RejectedExecutionException If the queue was closed or the request was canceled
     * @throws InterruptedException If the thread was interrupted
     */
    public Buffer requestFrame(int frame) throws InterruptedException {
        FrameRequest r;
        // The closed check and the offer share the lock with close(), so no request can be added
        // after close drains the queue.
        synchronized (queue) {
            if (isClosed()) {
                throw new RejectedExecutionException("Queue is closed");
            }
            r = new FrameRequest(frame);
            queue.offer(r);
            queue.notifyAll();
        }
        // Waits outside the lock so the consumer can take from the queue.
        return r.await();
    }

    /**
     * Returns the next request that is not canceled; canceled ones are removed without signaling.
     * The timeout is checked only after each round, so it can be exceeded by up to one wait plus a
     * keepAlive call.
     */
    public FrameRequest pollAndWait(long timeoutInMillis, KeepAliveCallback callback) throws InterruptedException, TimeoutException {
        Watch watch = Watch.newInstance().start(timeoutInMillis);
        FrameRequest request = null;
        log("Wait for request");
        while (request == null) {
            synchronized (queue) {
                log("Pending requests: " + queue.size());
                request = queue.poll();
                if (request == null) {
                    // notifyAll from requestFrame ends this early. Throws InterruptedException if
                    // the thread is interrupted.
                    queue.wait(POLL_WAIT_TIME_OUT);
                } else if (request.isCanceled()) {
                    log("Request canceled: " + request);
                    request = null;
                }
            }
            if (request == null && callback != null) {
                callback.keepAlive();
            }
            // A request taken in this round is returned, so it is never dropped unsignaled.
            if (request == null) {
                failIfThreadInterrupted();
                if (watch.isTimedOut()) {
                    log("timed out because no requests come in in specified time");
                    throw new TimeoutException("time out");
                }
            }
        }
        return request;
    }

    /**
     * Moves requests from the head while condition accepts them. It stops at the first rejected
     * one, even if later ones would match. Canceled requests are not filtered.
     */
    public void pollConditional(Collection<FrameRequest> requests, Condition condition) {
        if (requests == null) {
            throw new NullPointerException("requests");
        }
        if (condition == null) {
            throw new NullPointerException("condition");
        }
        synchronized (queue) {
            while(!queue.isEmpty() && condition.accept(queue.peek())) {
                requests.add(queue.poll());
            }
        }
    }

    /**
     * Completes the pending {@link #requestFrame(int)} request with the given buffer.
     *
     * @param request the frame request
     * @param buffer The frame the pending request was waiting for.
     */
    public void signal(FrameRequest request, Buffer buffer) {
        request.signal(buffer);
    }

    /**
     * Signalize that pending {@link #requestFrame(int)} request for that given frame should abort waiting because it was
     * canceled
     *
     * @param request the frame request
     */
    public void signalCancel(FrameRequest request) {
        request.signalCancel();
    }

    public boolean isClosed() {
        synchronized (queue) {
            return !acceptRequests;
        }
    }

    /**
     * The flag and the drain happen under the lock; cancel signals go out after it is released.
     * Waiting callers then get RejectedExecutionException. Requests already taken by a consumer
     * are not canceled here.
     */
    public void close() {
        log("releaseWaitingRequests");
        Collection<FrameRequest> requestsToRelease;
        synchronized (queue) {
            acceptRequests = false;
            requestsToRelease = new ArrayList<FrameRequest>(queue);
            queue.clear();
        }
        for (FrameRequest r : requestsToRelease) {
            r.signalCancel();
        }
    }

    // ////////////////////////////// //
    // Common methods                 //
    // ////////////////////////////// //

    private void log(String message, Object... params) {
        log(Level.FINEST, message, params);

    }

    private void logError(String message, Throwable ex) {
        LOG.log(Level.SEVERE, message, ex);
    }

    private void log(Level level, String message, Object... params) {
        if (LOG.isLoggable(level)) {
            LOG.log(level, message, params);
        }
    }

    private void failIfThreadInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Thread was interrupted.");
        }
    }

    private static class DescendingFrameComparator implements Comparator<FrameRequest> {

        @Override
        public int compare(FrameRequest o1, FrameRequest o2) {
            // Arguments are swapped for descending order.
            return Integer.valueOf(o2.getFrameNumber()).compareTo(Integer.valueOf(o1.getFrameNumber()));
        }
    }

    /**
     * accept runs while the queue lock is held.
     */
    public static interface Condition {

        boolean accept(FrameRequest request);
    }
}
