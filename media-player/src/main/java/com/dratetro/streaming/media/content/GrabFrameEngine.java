/*
 * Fetches single decoded frames from a stream by frame number, with the decoding done by one
 * background worker per engine. grabFrame checks the frame against the duration, starts a
 * Proccessor on the shared thread pool on the first request, and passes the frame number to that
 * worker's FrameRequestQueue, returning the Buffer that requestFrame yields. The worker loop waits
 * for requests, sets up the FrameRequestDecoder on first use, decodes, copies the result, and
 * answers the request along with any other queued requests for the same frame. processor and
 * future are guarded by the engine's monitor; close cancels the future, and closeAndWait then
 * waits on the worker's latch. When a request is rejected, grabFrame starts a new worker, unless
 * the previous one ended with an internal error, in which case the rejection propagates.
 */
package com.dratetro.streaming.media.content;

import com.dratetro.streaming.media.content.util.FrameRequest;
import com.dratetro.streaming.media.content.util.FrameRequestDecoder;
import com.dratetro.streaming.media.content.util.FrameRequestQueue;
import com.dratetro.streaming.media.content.util.KeepAliveCallback;
import com.dratetro.streaming.media.content.util.Watch;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;

import net.lorrerel.common.Configuration;
import net.lorrerel.common.Lists;
import net.lorrerel.common.ToStringHelper;
import net.lorrerel.wghelpers.timecode.TimeCode;

/**
 * Is able to browse a stream for frames by continuous polling.
 * 
 */
public class GrabFrameEngine implements Closeable {
    /**
     * Default key-frame spacing in frames. Each of these settings is read once from Configuration
     * at class load, with the shown fallback.
     */
    static final int KEY_FRAME_RATE = Configuration.getInstance().getInt("GrabFrameEngine.KEY_FRAMES", 15);
    private static final long SETUP_TIME_OUT = Configuration.getInstance()
                    .getLong("GrabFrameEngine.SETUP_TIME_OUT", 10000L);
    /**
     * Passed to pollAndWait together with the keep-alive callback as the idle wait for a request.
     */
    private static final long NO_REQUEST_TIME_OUT = Configuration.getInstance()
                    .getLong("GrabFrameEngine.NO_REQUEST_TIME_OUT", 30000L);
    private static final int MAXIMUM_TRY_COUNT = Configuration.getInstance()
                    .getInt("GrabFrameEngine.MAXIMUM_TRY_COUNT", 3);
    private static final int JUMP_BACK_RATE = Configuration.getInstance()
                    .getInt("GrabFrameEngine.JUMP_BACK_RATE", 15);
    private static final Logger LOG = Logger.getLogger(GrabFrameEngine.class
                    .getName());
    /**
     * Cached pool shared by every engine; each worker holds one pool thread for as long as it
     * runs.
     */
    static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();
    private final float fps;
    private final boolean dropFrame;
    private final int keyFrameRate;
    static final Level DEFAULT_LEVEL = Level.FINEST;
    /**
     * Frame and time conversions, used by the decoder and for the source end time.
     */
    private final TimeCodeTranslator translater;
    /**
     * Decoded form of the constructor URL, used as the source location.
     */
    private String url;
    private final TimeCode duration;

    /**
     * future and processor describe the current worker; both are read and replaced only under this
     * object's monitor.
     */
    private Future<?> future;
    private Proccessor processor;

    /**
     * Set once by close; after that, grabFrame and setupProcessor reject with
     * RejectedExecutionException.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Creates a new instance.
     * 
     * @param url
     *            url of the RTSP stream
     * @param durationInFrames
     *            The duration in frames of the stream (total)
     * @param fps
     *            The number of frames per second
     * @param dropFrame
     *            A flag if this stream support dropableFrame
     */
    GrabFrameEngine(String url, int durationInFrames, float fps,
                    boolean dropFrame) {
        this(url, durationInFrames, fps, dropFrame, KEY_FRAME_RATE);
    }

    /**
     * Creates a new instance.
     * 
     * @param url
     *            url of the RTSP stream
     * @param durationInFrames
     *            The duration in frames of the stream (total)
     * @param fps
     *            The number of frames per second
     * @param dropFrame
     *            A flag if this stream support dropableFrame
     * @param keyFrameRate
     *            position of key frames in frames
     */
    GrabFrameEngine(String url, int durationInFrames, float fps,
                    boolean dropFrame, int keyFrameRate) {
        if (url == null) {
            throw new NullPointerException("url");
        }
        if (durationInFrames <= 0) {
            throw new IllegalArgumentException("durationInFrames <= 0");
        }
        if (fps <= 0) {
            throw new IllegalArgumentException("fps <=0: " + fps);
        }
        // Valid values are -1, which turns key-frame optimization off, and any positive count; 0
        // and anything below -1 are rejected.
        if (keyFrameRate == 0 || keyFrameRate < -1) {
            throw new IllegalArgumentException("keyFrameRate must be -1 to disable key optimization or > 0");
        }
        try {
            // Percent escapes are undone, so %20 becomes a space. UTF-8 is always supported by
            // Java, so the raw-URL fallback only satisfies the checked exception.
            this.url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.log(Level.WARNING, "", e);
            this.url = url;
        }
        this.fps = fps;
        this.dropFrame = dropFrame;
        this.translater = new TimeCodeTranslator(fps, dropFrame);
        // Duration is stored as a TimeCode; getDuration and the range checks convert it back to
        // frames.
        this.duration = TimeCode.valueOf(fps, isDropFrame(), durationInFrames);
        this.keyFrameRate = keyFrameRate;
        LOG.finest("KeyframeRate optimiztion enabled: " + (keyFrameRate>0));
    }

    public float getFps() {
        return fps;
    }

    public boolean isDropFrame() {
        return dropFrame;
    }

    public int getDuration() {
        return duration.toFrames();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dratetro.streaming.media.content.Closeable#closeAndWait(long,
     * java.util.concurrent.TimeUnit)
     */
    public boolean closeAndWait(long timeout, TimeUnit unit)
                    throws InterruptedException {
        // close runs first so the worker's future is cancelled; the wait that follows only
        // observes the shutdown.
        close();
        synchronized (this) {
            // No worker was ever created, so there is nothing to wait for and the call reports
            // success.
            if (processor != null) {
                boolean result = processor.waitUntilFinished(timeout, unit);
                LOG.finest("Engine shutdown during time out (" + timeout + " " + unit + "):  " + result);
                return result;
            } else {
                return true;
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dratetro.streaming.media.content.Closeable#close()
     */
    public void close() {
        // compareAndSet makes repeated or concurrent calls act only once. cancel(true) interrupts
        // the worker thread, which stops its loop.
        if (closed.compareAndSet(false, true)) {
            LOG.finest("closed");
            synchronized (this) {
                if (future != null) {
                    future.cancel(true);
                }
            }
        }
    }

    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Requests lookup for a frame.
     * 
     * @param frame
     *            frame number to look for
     * @return the frame, can be null
     * @throws InterruptedException
     */
    public Buffer grabFrame(int frame) throws InterruptedException {
        // Valid frames run from 0 to duration-1; for a 100-frame stream, 99 passes and 100 is
        // rejected.
        if (frame < 0) {
            throw new IllegalArgumentException(
                            "Illegal frame request. frame < zero. Frame: "
                                            + toReadableTimeCode(frame));
        }
        if (frame >= duration.toFrames()) {
            throw new IllegalArgumentException(
                            "Illegal frame request. frame < duration. Frame: "
                                            + toReadableTimeCode(frame)
                                            + " Duration: "
                                            + toReadableTimeCode(duration
                                                            .toFrames()));
        }
                
        // Throws RejectedExecutionException, not InterruptedException, once the engine is closed.
        checkIfClosed();
        Proccessor current;
        synchronized (this) {            
            // Lazy start on the first request. Later calls reuse this worker even after it has
            // exited, until a rejection below replaces it.
            if (future == null) {
                setupProcessor();
            }
            // The worker is captured under the lock, but the blocking request runs outside it, so
            // no caller holds the monitor while waiting and several requests can queue at once.
            current = processor;
        }
        
        //hard reset if processor has been closed because of rtsp error            
        try {
            return current.getQueue().requestFrame(frame);
        } catch (RejectedExecutionException ex) {
            synchronized (this) {
                // A caller rejected by the same processor may have replaced it already.
                if (processor == current) {
                    // The old future is cancelled before a fresh worker is set up. If the old
                    // worker ended with an internal error, setupProcessor throws instead, and that
                    // rejection reaches the caller.
                    future.cancel(true);
                    setupProcessor();
                }
                current = processor;
            }            
            // Retried once on the current worker; a second rejection is not caught.
            return current.getQueue().requestFrame(frame);
        }
        
    }

    private String toReadableTimeCode(int frame) {
        // Timecode text followed by the raw frame number in parentheses, used in error messages.
        return duration.newInstance(frame).toString() + " (" + frame + ")";
    }

    @Override
    public String toString() {
        return new ToStringHelper(this).appendProperties(this).toString();
    }

    private synchronized void setupProcessor() throws InterruptedException {
        checkIfClosed();
        //processor cannot be restarted. Once a RTSP error happens we need a hard reset.
        if (processor!=null && processor.isRtspError()) {
            throw new RejectedExecutionException("RTSP processor closed because of internal error. ");            
        }
        // Each new worker gets its own queue and decoder.
        processor = new Proccessor();
        future = THREAD_POOL.submit(processor);
    }

    private void checkIfClosed() throws InterruptedException {
        if (closed.get())
            throw new RejectedExecutionException();
    }

    /**
     * Worker that owns one request queue and one decoder. It runs until it is interrupted, times
     * out or fails, and is replaced rather than restarted.
     */
    class Proccessor implements Runnable {
        /**
         * Counted down once in cleanup; waitUntilFinished waits on it.
         */
        private final CountDownLatch finishedSignal = new CountDownLatch(1);
        private final FrameRequestQueue queue;
        private final FrameRequestDecoder frameDecoder;
        private final KeepAliveCallback keepAlive;
        private final EqualRequestHandler equalRequestHandler;
        /**
         * Set only by the generic exception branch of run and read by setupProcessor through
         * isRtspError; guarded by this worker's monitor.
         */
        private boolean rtspError = false; 

        Proccessor() {
            frameDecoder = new FrameRequestDecoder(GrabFrameEngine.this.translater);
            queue = FrameRequestQueue.createDescendingSorted();
            keepAlive = new KeepAliveDuringPoll();
            equalRequestHandler = new EqualRequestHandler(queue);                       
        }

        public FrameRequestQueue getQueue() {
            return queue;
        }

        @Override
        public void run() {
            // Interrupts and timeouts end the worker as an ordinary shutdown. Any other exception
            // sets rtspError, so grabFrame will not replace the worker automatically.
            try {
                process();
            } catch (RtspProcessorInterruptException ex) {
                log("Engine was interrupted");
            } catch (TimeoutException ex) {
                log("Engine was timed out.");
            } catch (InterruptedException e) {
                log("Engine was interrupted");
            } catch (Exception ex) {
                logError("Internal error: ", ex);
                synchronized (this) {
                    rtspError = true;
                }
            } finally {
                // Runs on every exit path, so the decoder and queue are closed and the latch is
                // released.
                cleanup();
            }
        }

        private void cleanup() {
            log("Clean up");
            try {
                // The nested finally blocks keep queue.close running if the decoder close throws,
                // and keep countDown running if either close throws.
                try {
                    frameDecoder.close();
                } finally {
                    queue.close();
                }
            } finally {
                log("Signal closeAndWait that processor is closed");
                finishedSignal.countDown();
            }
        }

        private void process() throws Exception {
            log("process");
            Watch durationMeasure = Watch.newInstance();
            while (!Thread.currentThread().isInterrupted()) {
                // Blocks until a request arrives or the timeout passes, invoking keepAlive while
                // it waits.
                FrameRequest request = queue.pollAndWait(NO_REQUEST_TIME_OUT,
                                keepAlive);
                try {
                    // Decoder setup is deferred to the first request, so a worker that never gets
                    // a request opens no source.
                    initFrameDecoder();
                    durationMeasure.start();
                    Buffer buffer = frameDecoder.pollFrame(request);
                    // The decoder's data is moved into a new Buffer before it is passed to
                    // requesters.
                    buffer = swapBuffer(buffer);
                    queue.signal(request, buffer);
                    // Other queued requests for the same frame number receive the same buffer
                    // without another decode.
                    equalRequestHandler.sginalEqualRequests(request, buffer);
                    log("Requst duration (ms): " + durationMeasure.duration());                    
                } catch (Exception ex) {
                    // Only the request being served is cancelled here; the rethrown exception ends
                    // the loop, and run's handlers decide how it is logged.
                    queue.signalCancel(request);
                    throw ex;
                }
            }
        }


        private void initFrameDecoder() throws InterruptedException,
                        ResourceUnavailableException {
            if (!frameDecoder
                            .isInitialized()) {
                frameDecoder
                                .setKeyFrameRate(GrabFrameEngine.this.keyFrameRate);
                frameDecoder.setFailOverCount(MAXIMUM_TRY_COUNT);
                frameDecoder.setFrameJumpBack(JUMP_BACK_RATE);
                // The source spans from time 0 to the translator's time for the total frame count.
                SourceDescriptor sourceDescriptor = new SourceDescriptor(url, 0L, GrabFrameEngine.this.translater
                                .toTimeFromFrames(GrabFrameEngine.this.duration
                                                .toFrames()));
                frameDecoder.initialized(sourceDescriptor,
                                SETUP_TIME_OUT);
            }
        }

        public boolean isRtspError() {
            synchronized (this) {
                return rtspError;
            }          
        }

        public boolean waitUntilFinished(long time, TimeUnit unit)
                        throws InterruptedException {
            return finishedSignal.await(time, unit);
        }

        /**
         * Invoked through pollAndWait while the worker is idle; pauses an initialized decoder once
         * the watch has run out.
         */
        private class KeepAliveDuringPoll implements KeepAliveCallback {
            final Watch watch = Watch.newInstance().start(0L);

            @Override
            public void keepAlive() {                                
                if (frameDecoder.isInitialized()  && watch.isTimedOut()) {
                    frameDecoder.pause();
                    // next pause no earlier than 5 seconds from now
                    watch.start(5000L);                    
                }
            }
        }
    }

    /**
     * Moves the decoded data into a fresh Buffer using JMF's copy with swapData true, which swaps
     * the data fields instead of duplicating them. It also clears the end-of-media flag so the
     * result is not marked as the stream end. A null decoder result is returned as null.
     */
    private static Buffer swapBuffer(Buffer decoderResult) {
        if (decoderResult != null) {
            Buffer requestResult = new Buffer();
            requestResult.setFormat(decoderResult.getFormat());
            requestResult.setTimeStamp(decoderResult.getTimeStamp());
            requestResult.copy(decoderResult, true);
            requestResult.setEOM(false);
            return requestResult;
        } else {
            return null;
        }
    }

    
    private static void log(String message, Object... parars) {
        log(DEFAULT_LEVEL, message, parars);
    }
    
    private static void logError(String message, Throwable ex) {
        LOG.log(Level.SEVERE, message, ex);
    }


    /**
     * The isLoggable guard skips building the record when the level, FINEST by default, is
     * disabled.
     */
    private static void log(Level level, String message, Object... parars) {
        if (LOG.isLoggable(level))
            LOG.log(level, message, parars);
    }

    /**
     * Condition used to drain every queued request whose frame number matches the one just
     * decoded. Its request field and result list are reused between calls, and it is used only
     * from the worker thread in process.
     */
    private static class EqualRequestHandler implements FrameRequestQueue.Condition {
        private final List<FrameRequest> pollResult = Lists.newArrayList(5); //just an estimate
        private final FrameRequestQueue queue;
        
        private FrameRequest request;
        
        public EqualRequestHandler(FrameRequestQueue queue) {
            if (queue == null) throw new NullPointerException("queue");
            this.queue = queue;
        }
        
        private void setRequest(FrameRequest request) {
            this.request = request;
        }
        
        @Override
        public boolean accept(FrameRequest candidate) {
            assert request != null : "EqualRequestHandler isn;t set up correctly.";
            // Requests match on frame number alone.
            return request.getFrameNumber() == candidate.getFrameNumber();
        }

        public void sginalEqualRequests(FrameRequest request, Buffer buffer) {
            setRequest(request);
            queue.pollConditional(pollResult, this);
            for (FrameRequest r : pollResult) { 
                assert r.getFrameNumber() == request.getFrameNumber();
                queue.signal(r, buffer);
            }
            // Both are reset so no stale request or buffer reference remains for the next call.
            setRequest(null);
            pollResult.clear();
        }
        
    }
}
