package com.dratetro.streaming.media.content.util;

import com.dratetro.streaming.media.content.MediaInfo;
import com.dratetro.streaming.media.content.PlaybackSubSystem;
import com.dratetro.streaming.media.content.RtspProcessor;
import com.dratetro.streaming.media.content.SourceDescriptor;
import com.dratetro.streaming.media.content.TimeCodeTranslator;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;

import net.lorrerel.wghelpers.timecode.TimeCode;

/**
 * Fetches single decoded frames over RTSP by seeking before the target and reading forward until a
 * buffer with the target time code arrives. State fields are neither volatile nor guarded by a
 * lock.
 */
public final class FrameRequestDecoder {
    private static final Logger LOG = Logger.getLogger(FrameRequestDecoder.class.getName());
    private RtspProcessor rtspProcessor;
    private Format outputFormat;
    private Buffer[] buffers;
    private final Watch eomWatch = Watch.newInstance();
    private final TimeCodeTranslator translater;
    private boolean initialized = false;
    private boolean closed = false;
    private boolean playing = false;

    private int keyFrameRate = -1;
    private int failOverCount = 3;
    private int frameJumpBack = 15;

    public FrameRequestDecoder(TimeCodeTranslator translater) {
        if (translater == null) {
            throw new NullPointerException("translater");
        }
        this.translater = translater;
    }

    /**
     * Controls optimized seek operation while reading a frame. See {@link #setKeyFrameRate(int)}
     *
     * @return the currently configured key frame rate.
     */
    public int getKeyFrameRate() {
        return keyFrameRate;
    }

    /**
     * Configures an optimized seek operation while reading a frame. According to the realized key frame rate, the jump
     * back logic try to jump directly back to last key frame which can improve the speed of reading a frame.
     * <p/>
     * The default value is {@code -1}, which means do not optimize and jump back by {@link #getFrameJumpBack()} frames.
     *
     * @param keyFrameRate the key frame rate. -1 means no optimization.
     * @throws IllegalArgumentException if keyFrameRate < -1 or keyFrameRate == 0
     */
    public void setKeyFrameRate(int keyFrameRate) {
        if (keyFrameRate == 0 || keyFrameRate < -1) {
            throw new IllegalArgumentException("keyFrameRate == 0 || keyFrameRate < -1");
        }
        this.keyFrameRate = keyFrameRate;
    }

    /**
     * @return the currently configured jump back value.
     */
    public int getFrameJumpBack() {
        return frameJumpBack;
    }

    /**
     * Configures the jump back value in frames. Is activated when ever frames are calculated which are too high or when
     * <tt>EOM</tt> watch timed out occurred. The default value is 15.
     * <p/>
     * A good optimized jump frame rate must be between the edge of this value and a size which is just one frame above
     * the current one. If the value is too high, the reading process may be slowed down, if the value is too small you
     * may not catch up the frame you wish.
     *
     * @param frameJumpBack the frames to jump back when reading a frame failed
     * @throws IllegalArgumentException if <i>frameJumpBack<i> < 0
     */
    public void setFrameJumpBack(int frameJumpBack) {
        if (frameJumpBack < 0) {
            throw new IllegalArgumentException("frameJumpBack");
        }
        this.frameJumpBack = frameJumpBack;
    }

    public int getFailOverCount() {
        return failOverCount;
    }

    public void setFailOverCount(int failOverCount) {
        if (failOverCount < 0) {
            throw new IllegalArgumentException("failOverCount < 0");
        }
        this.failOverCount = failOverCount;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Must run exactly once before pollFrame. The processor is assigned before open is checked, so
     * close() still closes it when open or setup fails.
     */
    public void initialized(SourceDescriptor sourceDescriptor, long timeOutInMs) throws InterruptedException, ResourceUnavailableException {
        if (isInitialized() || isClosed()) {
            throw new IllegalStateException();
        }
        log("Setup");
        rtspProcessor = PlaybackSubSystem.createRtspProcessor();
        if (!rtspProcessor.open(sourceDescriptor)) {
            throw new ResourceUnavailableException("RtspProcessor could not open rtsp connection for url: " + sourceDescriptor.getUrl());
        }
        if (!setupStream(timeOutInMs)) {
            throw new ResourceUnavailableException("Cannot setup the stream correctly");
        }
        initialized = true;
    }

    /**
     * Allowed before initialization. Afterwards pause() and pollFrame throw IllegalStateException.
     */
    public void close() {
        closed = true;
        buffers = null;
        if (rtspProcessor != null) {
            log("Close rtspProcessor");
            rtspProcessor.close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Returns the frame at the request's number, or null when retries run out or the request is
     * canceled. The returned Buffer is one of the reused internal buffers, and the next call
     * resets and refills it.
     */
    public Buffer pollFrame(FrameRequest request) throws InterruptedException {
        try {
            if (isClosed() || !isInitialized()) {
                throw new IllegalStateException();
            }
            log("processRequest({0})", request);
            TimeCode targetTimeCode = translater.toTimeCodeFromFrames(request.getFrameNumber());
            int tryCount = 0;
            long startTime = optimizedJumpBackAndSeek(targetTimeCode);
            configureEOMWatch(targetTimeCode, startTime);
            // Misses count up, and the call returns null once the count reaches failOverCount. So
            // 3 allows the first seek plus two jump-backs, and 0 still reads until the first miss.
            while (tryCount <= getFailOverCount() && !request.isCanceled()) {
                checkThreadState();
                // Clears time stamps and EOM left from the previous read so stale values are not
                // taken for the target.
                resetBuffers(buffers);
                int result = rtspProcessor.getDecodedBuffers(buffers, 0);
                // Only a zero result is searched; any other result is treated like an empty read.
                Buffer buffer = result == 0 ? searchForValidBuffer(buffers) : null;
                if (buffer != null) {
                    TimeCode bufferTimeCode = toTimeCode(buffer);
                    if (bufferTimeCode.equals(targetTimeCode)) {
                        log("frame loading was successfully: " + targetTimeCode);
                        buffer.setFormat(outputFormat);
                        return buffer;
                    }
                    // check if outRange
                    if (bufferTimeCode.isAfter(targetTimeCode) || buffer.isEOM() || eomWatch.isTimedOut()) {
                        tryCount++;
                        log("Didn't catch the frame: " + bufferTimeCode + " > " + targetTimeCode + " or EOM timeout (ms):  " + eomWatch.isTimedOut() + "  Try count: " + tryCount);
                        if (tryCount >= getFailOverCount()) {
                            log("Maximum try count reached.");
                            return null;
                        }
                        startTime = jumpBackAndSeek(startTime, getFrameJumpBack());
                        configureEOMWatch(targetTimeCode, startTime);
                    }
                    checkThreadState();
                } else if (eomWatch.isTimedOut()) {
                    // we need to jump back further after a time out
                    tryCount++;
                    log("Didn't catch because of EOM time out. Try count: " + tryCount);
                    if (tryCount >= getFailOverCount()) {
                        log("Maximum try count reached.");
                        return null;
                    }
                    startTime = jumpBackAndSeek(startTime, getFrameJumpBack());
                    configureEOMWatch(targetTimeCode, startTime);
                }
            }
            return null;
        } finally {
            // Leaves the stream paused after every outcome, including interruption. If the decoder
            // is closed or uninitialized this throws IllegalStateException, which replaces any
            // exception already in flight.
            pause();
        }
    }

    private TimeCode toTimeCode(Buffer buffer) {
        // Buffer time stamps are in nanoseconds.
        return translater.toTimeCodeFromNano(buffer.getTimeStamp());
    }

    private void configureEOMWatch(TimeCode targetTimeCode, long startTime) {
        // The watch times out after 1.5 times the distance between start and target, but never before the default
        // time out. Both values are computed in nanoseconds and converted to milliseconds for the watch.
        double eomTimeOutDefaultInNs = targetTimeCode.newInstance(20).toTimeUnit().toNanoseconds();
        double eomTimeOutInNs = (targetTimeCode.toTimeUnit().toNanoseconds() - startTime) * 1.5;
        if (eomTimeOutInNs < eomTimeOutDefaultInNs) {
            eomTimeOutInNs = eomTimeOutDefaultInNs;
        }
        // Example: a start 1 s before the target gives 1.5e9 ns, so the watch runs 1500 ms unless
        // the default is longer.
        eomWatch.start(Math.round(eomTimeOutInNs / 1000000));
    }

    private Buffer[] createBuffers() {
        log("create buffers");
        // One buffer per video and audio track. With no tracks the array is empty, no valid buffer
        // is ever found and setup times out.
        int trackCount = rtspProcessor.getVideoTrackCount() + rtspProcessor.getAudioTrackCount();
        Buffer[] buffers = new Buffer[trackCount];
        for (int idx = 0; idx < trackCount; idx++) {
            buffers[idx] = new Buffer();
        }
        return buffers;
    }

    private void resetBuffers(Buffer[] buffers) {
        for (Buffer b : buffers) {
            b.setTimeStamp(-1L);
            b.setEOM(false);
        }
    }

    private boolean isValidVideo(Buffer b) {
        // Only non-empty buffers carrying int[] data count as a video frame.
        return b.getLength() > 0 && b.getData() instanceof int[];
    }

    private Format configureOutputFormat() {
        // Read once and applied to every returned frame.
        if (outputFormat == null) {
            MediaInfo info = MediaInfo.createDefaultInstance(translater.getFps());
            rtspProcessor.readMediaInfo(info);
            log("read MediaInfo: " + info);
            outputFormat = PlaybackSubSystem.createRendererFormat(info.getVideoWidth(), info.getVideoHeight(), (float) info.getVideoFps());
        }
        return outputFormat;
    }

    private Buffer searchForValidBuffer(Buffer[] buffers) throws InterruptedException {
        // Returns the first valid buffer in track order.
        for (Buffer buffer : buffers) {
            checkThreadState();
            if (isValidVideo(buffer)) {
                return buffer;
            }
        }
        return null;
    }

    private long optimizedJumpBackAndSeek(TimeCode requestedFrame) {
        // -1 disables key frame alignment and falls back to frameJumpBack.
        if (keyFrameRate == -1) {
            return jumpBackAndSeek(requestedFrame.toTimeUnit().toNanoseconds(), getFrameJumpBack());
        }
        // Jumps back to the previous multiple of keyFrameRate. Example: rate 25 and frame 110 give
        // 10 frames back, to frame 100. A target that is already a multiple, such as 100, seeks to
        // itself.
        int jumpBack = requestedFrame.toFrames() % keyFrameRate;
        return jumpBackAndSeek(requestedFrame.toTimeUnit().toNanoseconds(), jumpBack);
    }

    private long jumpBackAndSeek(long startTime, int jumbBackFrames) {
        // The frame count is converted to nanoseconds through the translator, then clamped so the
        // seek never goes below 0.
        startTime -= translater.toTimeCodeFromFrames(jumbBackFrames).toTimeUnit().toNanoseconds();
        startTime = startTime < 0 ? 0 : startTime;
        rtspProcessor.seek(startTime);
        // Cleared only by pause().
        playing = true;
        return startTime;
    }

    /**
     * Plays until the first valid video frame decodes, then reads the output format. The loop
     * polls without sleeping until the watch expires.
     */
    private boolean setupStream(long timeOutInMs) throws InterruptedException {
        Watch setupWatch = Watch.newInstance();
        setupWatch.start(timeOutInMs);
        buffers = createBuffers();
        try {
            rtspProcessor.play();
            while (!setupWatch.isTimedOut()) {
                int result = rtspProcessor.getDecodedBuffers(buffers, 0);
                if (result == 0) {
                    checkThreadState();
                    Buffer buffer = searchForValidBuffer(buffers);
                    if (buffer != null) {
                        configureOutputFormat();
                        log("Setup duration: " + setupWatch.duration());
                        return true;
                    }
                }
            }
            return false;
        } finally {
            // Leaves the stream paused whether setup succeeds, times out or is interrupted.
            rtspProcessor.pause();
        }
    }


    /**
     * Parameters fill {0}-style placeholders. The message is only logged at FINEST.
     */
    private static void log(String message, Object... params) {
        log(Level.FINEST, message, params);

    }

    private static void logError(String message, Throwable ex) {
        LOG.log(Level.SEVERE, message, ex);
    }

    private static void log(Level level, String message, Object... params) {
        if (LOG.isLoggable(level)) {
            LOG.log(level, message, params);
        }
    }

    /**
     * isInterrupted does not clear the flag, so later checks see it too.
     */
    private static void checkThreadState() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Thread was interrupted.");
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Requires an initialized decoder that has not been closed.
     */
    public void pause() {
        if (!isInitialized() || isClosed()) {
            throw new IllegalStateException();
        }
        rtspProcessor.pause();
        playing = false;
    }
}
