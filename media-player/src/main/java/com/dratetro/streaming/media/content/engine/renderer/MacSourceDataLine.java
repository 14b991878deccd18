/*
 * Implements SourceDataLine over a native library, with open, write, available, flush, buffer size
 * and frame position done in native code. Writes are counted, and on the second one it starts
 * native playback, spins until the native frame position leaves zero, and sends one START
 * LineEvent to its single listener. stop releases the native side once and marks the line
 * unusable, so later writes throw; finalize releases it if stop never ran. Several interface
 * methods just throw IllegalArgumentException.
 */
package com.dratetro.streaming.media.content.engine.renderer;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class MacSourceDataLine implements SourceDataLine {

    private static final Logger LOG = Logger.getLogger(MacSourceDataLine.class.getName());
    /**
     * Only one listener is held; adding a second throws.
     */
    private LineListener primaryListener;
    private static boolean libraryLoaded;
    private boolean isRunning;
    private long macNativePlayer;
    /**
     * Milliseconds when native playback began; zero until then, which keeps the logged play rate
     * at zero.
     */
    private long startTime;
    private boolean needsToSendStart;
    private int buffersReceived;
    /**
     * True until stop; guards native release so it happens at most once between stop and finalize.
     */
    private volatile boolean initialized = true;
    private final AudioFormat audioFormat;

    static {
        try {
            System.loadLibrary("RtspProcessor");
            libraryLoaded = true;
        } catch (Throwable e) {
            e.printStackTrace();
            throw new AssertionError(e);
        }
    }

    private static void logSimpleMessage(String message) {
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.log(Level.FINEST, message);
        }
    }

    private native void init();

    public MacSourceDataLine(AudioFormat inAudioFormat) {
        init();
        audioFormat = inAudioFormat;
        needsToSendStart = true;
        Runtime.getRuntime().gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public native void open(AudioFormat format, int bufferSize) throws LineUnavailableException;

    public native int writeNative(byte[] bytes, int offset, int length);

    @Override
    public int write(byte[] bytes, int offset, int length) {
        if (!initialized) {
            throw new IllegalArgumentException("Audio Device was already closed");
        }
        buffersReceived++;
        long now = System.currentTimeMillis();
        long elapsedTime = now > startTime && startTime != 0 ? (now - startTime) : 0;
        // Frames played per second so far: 48000 frames over 1000 ms gives 48000 Hz; used only in
        // the log line.
        double playRate = elapsedTime == 0 ? 0 : (double) (getLongFramePosition() * 1000) / elapsedTime;
        if (LOG.isLoggable(Level.FINEST)) {
            logSimpleMessage("Elapsed time: " + elapsedTime / 1000.0 + "," + " writing " + bytes.length / 4 + ", played " + getLongFramePosition() + " audio frames, audio playback rate: " + playRate + " Hz, buffer size = " + getBufferSize() + ", available " + available());
        }
        int result = writeNative(bytes, offset, length);
        // Native playback starts only after two buffers have been queued, and again after each
        // stop, which sets needsToSendStart.
        if (needsToSendStart && buffersReceived > 1) {
            startNativePlayback();
            startTime = System.currentTimeMillis();
            if (LOG.isLoggable(Level.FINEST)) {
                logSimpleMessage("******** MacSourceDataLine: STARTED NATIVE ENGINE " + getLongFramePosition());
            }
            // Busy-spins without sleeping until native frames advance, so the writing thread
            // blocks here.
            while (getLongFramePosition() == 0) {
                //wait for native audio to start
            }
            needsToSendStart = false;
            if (LOG.isLoggable(Level.FINEST)) {
                logSimpleMessage("Sending video start event");
            }

            // The START event is sent on the thread calling write, not on a separate event thread.
            if (primaryListener != null) {
                LineEvent event = new LineEvent(this, LineEvent.Type.START, 0);
                primaryListener.update(event);
            }
        }
        return result;
    }

    @Override
    public void open(AudioFormat audioFormat) throws LineUnavailableException {
    }

    @Override
    public void close() {
        isRunning = false;
    }

    public native int available();

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        if (initialized) {
            uninit();
        }
    }

    /**
     * Synchronized and guarded by initialized, so native release runs at most once.
     */
    public void stop() {
        synchronized (this) {
            if (initialized) {
                if (LOG.isLoggable(Level.FINEST)) {
                    logSimpleMessage("******** MacSourceDataLine: STOP ");
                }
                isRunning = false;
                needsToSendStart = true;
                uninit();
                initialized = false;
            }
        }
    }

    private native void uninit();

    public void drain() {
    }

    public void addLineListener(LineListener lineListener) {
        if (primaryListener != null) {
            throw new IllegalStateException("line listener is already installed");
        }
        primaryListener = lineListener;
    }

    /**
     * Clears the listener whatever argument is given.
     */
    public void removeLineListener(LineListener lineListener) {
        primaryListener = null;
    }

    public native void flush();

    public native void startNativePlayback();

    /**
     * Only sets the flag; native playback is started from write.
     */
    public void start() {
        if (LOG.isLoggable(Level.FINEST)) {
            logSimpleMessage("******** MacSourceDataLine: START BEFORE: played frames = " + getLongFramePosition());
        }
        isRunning = true;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean isActive() {
        throw new IllegalArgumentException("NOT IMPLEMENTED");
    }

    public AudioFormat getFormat() {
        throw new IllegalArgumentException("NOT IMPLEMENTED");
    }

    public native int getBufferSize();

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public native long getLongFramePosition();

    /**
     * A -1 position is passed through unchanged; otherwise 96000 frames at 48000 Hz gives
     * 2,000,000 µs.
     */
    public long getMicrosecondPosition() {
        long framePosition = getLongFramePosition();
        if (framePosition != -1) {
            framePosition = (long) ((double) framePosition / audioFormat.getFrameRate() * 1000000.0);
        }
        return framePosition;
    }

    public float getLevel() {
        throw new IllegalArgumentException("NOT IMPLEMENTED");
    }

    public Line.Info getLineInfo() {
        throw new IllegalArgumentException("NOT IMPLEMENTED");
    }

    public void open() throws LineUnavailableException {
        throw new IllegalArgumentException("NOT IMPLEMENTED");
    }

    public boolean isOpen() {
        throw new IllegalArgumentException("NOT IMPLEMENTED");
    }

    public Control[] getControls() {
        throw new IllegalArgumentException("NOT IMPLEMENTED");
    }

    public boolean isControlSupported(Control.Type type) {
        throw new IllegalArgumentException("NOT IMPLEMENTED");
    }

    public Control getControl(Control.Type type) {
        throw new IllegalArgumentException("NOT IMPLEMENTED");
    }
}
