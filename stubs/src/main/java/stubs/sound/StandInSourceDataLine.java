/*
 * Stand-in for a sound device: a SourceDataLine that plays nothing but consumes what is written at
 * the real rate of its format, so it can serve as an audio clock.
 */
package stubs.sound;


import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * While started, the queued bytes drain at the format's frame rate, measured on the wall clock;
 * the frame position counts the frames drained since open, across stop and start. {@code write}
 * blocks while the buffer is full. Line events go to the listeners on one shared daemon thread, in
 * order: OPEN, START on start, STOP on stop, CLOSE.
 */
public final class StandInSourceDataLine extends StandInLine implements SourceDataLine {

    private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(48000f, 16, 2, true, false);

    private final StandInMixer mixer;
    private final Object lock = new Object();

    private AudioFormat format;
    private int bufferSize;
    private boolean open;
    private boolean running;
    /** Bytes written and not yet consumed. */
    private int queued;
    /** Frames consumed since open. */
    private long position;
    /** Consumption is measured from here: wall clock (ns) and frames consumed since then. */
    private long anchorNanos;
    private long consumedSinceAnchor;
    /** Bumped by stop, flush and close, so that a blocked write returns. */
    private int interruptions;

    StandInSourceDataLine(StandInMixer mixer, AudioFormat format) {
        this.mixer = mixer;
        this.format = format != null ? format : DEFAULT_FORMAT;
    }

    private void send(LineEvent.Type type) {
        send(type, position);
    }

    /** Moves the consumption forward to now. Called with the lock held. */
    private void advance() {
        if (!running) {
            return;
        }
        long now = System.nanoTime();
        long due = (long) ((now - anchorNanos) * (double) format.getFrameRate() / 1e9) - consumedSinceAnchor;
        long queuedFrames = queued / format.getFrameSize();
        if (due >= queuedFrames) {
            // ran empty: whatever is written next starts playing when it is written
            position += queuedFrames;
            queued = 0;
            anchorNanos = now;
            consumedSinceAnchor = 0;
        } else if (due > 0) {
            position += due;
            queued -= (int) due * format.getFrameSize();
            consumedSinceAnchor += due;
        }
    }

    @Override
    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (!StandInMixer.isPlayable(format)) {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
        synchronized (lock) {
            if (open) {
                return;
            }
            int frameSize = format.getFrameSize();
            int size = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() / 2) * frameSize;
            this.format = format;
            this.bufferSize = Math.max(frameSize, size - size % frameSize);
            open = true;
            running = false;
            queued = 0;
            position = 0;
            send(LineEvent.Type.OPEN);
        }
        mixer.lineOpened(this);
    }

    @Override
    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (!open) {
                return;
            }
            stop();
            open = false;
            queued = 0;
            interruptions++;
            lock.notifyAll();
            send(LineEvent.Type.CLOSE);
        }
        mixer.lineClosed(this);
    }

    /**
     * Blocks while the buffer is full; returns early, with the bytes taken so far, when the line is
     * stopped, flushed or closed meanwhile, or the thread is interrupted.
     */
    @Override
    public int write(byte[] b, int off, int len) {
        if (len % format.getFrameSize() != 0) {
            throw new IllegalArgumentException("Not a whole number of frames: " + len);
        }
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new ArrayIndexOutOfBoundsException("off " + off + ", len " + len + ", length " + b.length);
        }
        int written = 0;
        synchronized (lock) {
            int startInterruptions = interruptions;
            while (open && written < len && interruptions == startInterruptions) {
                advance();
                int n = Math.min(len - written, bufferSize - queued);
                if (n > 0) {
                    queued += n;
                    written += n;
                    continue;
                }
                try {
                    lock.wait(running ? 5 : 20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return written;
    }

    @Override
    public void start() {
        synchronized (lock) {
            if (!open || running) {
                return;
            }
            running = true;
            anchorNanos = System.nanoTime();
            consumedSinceAnchor = 0;
            lock.notifyAll();
            send(LineEvent.Type.START);
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (!running) {
                return;
            }
            advance();
            running = false;
            interruptions++;
            lock.notifyAll();
            send(LineEvent.Type.STOP);
        }
    }

    /**
     * Returns at once, unlike a real SourceDataLine, whose drain blocks until the queued data has
     * been played; the queued bytes here keep draining only at the format's rate while started.
     */
    @Override
    public void drain() {
    }

    /** Discards the queued data; the frame position stays. */
    @Override
    public void flush() {
        synchronized (lock) {
            advance();
            queued = 0;
            interruptions++;
            lock.notifyAll();
        }
    }

    @Override
    public boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    @Override
    public boolean isActive() {
        return isRunning();
    }

    @Override
    public AudioFormat getFormat() {
        synchronized (lock) {
            return format;
        }
    }

    @Override
    public int getBufferSize() {
        synchronized (lock) {
            return bufferSize;
        }
    }

    @Override
    public int available() {
        synchronized (lock) {
            advance();
            return bufferSize - queued;
        }
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public long getLongFramePosition() {
        synchronized (lock) {
            advance();
            return position;
        }
    }

    /**
     * Always NOT_SPECIFIED in this stub, unlike a real SourceDataLine, which reports its position
     * in microseconds; callers here must derive time from getLongFramePosition and the frame rate.
     */
    @Override
    public long getMicrosecondPosition() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return StandInMixer.sourceInfo();
    }

    @Override
    public boolean isOpen() {
        synchronized (lock) {
            return open;
        }
    }
}
