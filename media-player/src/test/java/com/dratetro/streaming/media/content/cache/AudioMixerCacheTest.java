/*
 * Drives a threaded cache that takes stereo buffers per track, mixes buffers that match in size
 * and time stamp on a background thread, and queues the results for a consumer. A writer follows
 * getWriteToBuffer, fill, bufferWritten. The consumer polls getNextOutputBuffer, which returns
 * null while nothing is mixed. Since the mixing is asynchronous, the helpers either poll until a
 * deadline or sleep a fixed time before reading counts. The cache is closed after every test.
 */
package com.dratetro.streaming.media.content.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.dratetro.streaming.media.content.engine.EngineRenderTime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

import org.junit.After;
import org.junit.Test;

public class AudioMixerCacheTest {

    /**
     * Every written buffer uses this format: 4 bytes per stereo frame.
     */
    private static final AudioFormat STEREO = new AudioFormat(AudioFormat.LINEAR, 48000, 16, 2,
            AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);
    /** 1920 stereo frames at 48 kHz: one video frame at 25 fps. */
    private static final int FRAMES = 1920;
    /**
     * 40 ms in nanoseconds, which is the span of FRAMES: 1920 / 48000 = 0.04 s.
     */
    private static final long BLOCK = 40000000L;

    /**
     * Two tracks; the second argument stays as given.
     */
    private final AudioMixerCache cache = new AudioMixerCache(2, 8);

    @After
    public void close() {
        cache.close();
    }

    /**
     * Fills frames stereo frames that all hold the same left and right value, then hands the slot
     * back to the cache.
     */
    private void write(int track, long timeStamp, int frames, int left, int right) throws InterruptedException {
        byte[] data = new byte[frames * 4];
        for (int i = 0; i < data.length; i += 4) {
            data[i] = (byte) left;
            data[i + 1] = (byte) (left >> 8);
            data[i + 2] = (byte) right;
            data[i + 3] = (byte) (right >> 8);
        }
        // Every field is set explicitly, flags included, so the result does not depend on what the
        // slot held before.
        Buffer buffer = cache.getWriteToBuffer(track);
        buffer.setData(data);
        buffer.setOffset(0);
        buffer.setLength(data.length);
        buffer.setFormat(STEREO);
        buffer.setTimeStamp(timeStamp);
        buffer.setFlags(0);
        // Until this call the mixing thread cannot see the buffer.
        cache.bufferWritten(track);
    }

    private Buffer nextOutput() throws InterruptedException {
        // A 5 s deadline turns a mixer that never produces output into a failed assertion instead
        // of a hung test.
        long deadline = System.currentTimeMillis() + 5000;
        Buffer mixed;
        while ((mixed = cache.getNextOutputBuffer()) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertNotNull("nothing mixed", mixed);
        return mixed;
    }

    /** The mixing thread has had time for every pass queued so far. */
    private int settledOutputCount() throws InterruptedException {
        // Counts are read after a fixed pause, because the mixing thread gives no signal when a
        // pass is done.
        Thread.sleep(200);
        return cache.getAvailableOutputBufferCount();
    }

    private static int sample(Buffer mixed, int index) {
        byte[] data = (byte[]) mixed.getData();
        // Sample index 0 is the left value and index 1 the right value of the first frame.
        return (data[2 * index + 1] << 8) | (data[2 * index] & 0xFF);
    }

    @Test
    public void levelsAreClampedAndChannelsChecked() {
        // Both level setters return the clamped value: 2 becomes 1, -1 becomes 0, 1.5 becomes 1.
        assertEquals(1f, cache.setAudioLevel(2f), 0f);
        assertEquals(0f, cache.setLevel(3, -1f), 0f);
        assertEquals(1f, cache.setLevel(1, 1.5f), 0f);
        // Channel numbers are checked against the mixer's 16 channels (0 to 15), not against the
        // track count.
        assertThrows(IllegalArgumentException.class, () -> cache.setLevel(16, 1f));
        assertThrows(IllegalArgumentException.class, () -> cache.getPan(-1));
    }

    @Test
    public void onlyBuffersOfEqualSizeAreMixedAndAtMostThreeAhead() throws InterruptedException {
        cache.setAudioLevel(1f);
        // With level 1, four centred channels of the same value v average to v. That is why each
        // output sample below equals the value written.
        write(0, 0, FRAMES, 100, 100);
        // a shorter buffer on another track is dropped; the longer one waits
        write(1, 0, FRAMES / 2, 100, 100);
        // A half-length buffer on track 1 cannot pair with the full one: it is dropped, and track
        // 0's buffer stays queued.
        assertEquals(0, settledOutputCount());
        assertEquals(0, cache.getFilledBufferCount(1));
        assertEquals(1, cache.getFilledBufferCount(0));

        // Track 1 now matches track 0 at time 0, and the loop adds four more matching pairs, five
        // in all.
        write(1, 0, FRAMES, 100, 100);
        for (int i = 1; i < 5; i++) {
            write(0, i * BLOCK, FRAMES, 100 * (i + 1), 100 * (i + 1));
            write(1, i * BLOCK, FRAMES, 100 * (i + 1), 100 * (i + 1));
        }
        // Five pairs are available but only three are mixed, because the cache keeps at most three
        // mixed buffers ahead of the consumer.
        assertEquals(3, settledOutputCount());
        for (int i = 0; i < 3; i++) {
            Buffer mixed = nextOutput();
            assertEquals(i * BLOCK, mixed.getTimeStamp());
            assertEquals(100 * (i + 1), sample(mixed, 0));
        }
    }

    @Test
    public void atStartTheTracksAreLinedUpOnTheLaterOne() throws InterruptedException {
        cache.setAudioLevel(1f);
        // Initialising at render time 0 before any write is the case where the start of the tracks
        // is lined up.
        cache.initialize(new EngineRenderTime(0));
        write(0, 0, FRAMES, 4000, 4000);
        // Track 1 starts 100 ms later than track 0.
        write(1, 100000000L, FRAMES, 800, 800);
        // track 0 is too early for track 1: its first buffer is passed over
        write(0, 100000000L, FRAMES, 400, 400);
        // The first output is at 100 ms. Had the 4000 buffer at 0 been used, the samples would not
        // come to 600.
        Buffer mixed = nextOutput();
        assertEquals(100000000L, mixed.getTimeStamp());
        // four centred channels: (400 + 400 + 800 + 800) / 4 on each side
        assertEquals(600, sample(mixed, 0));
        assertEquals(600, sample(mixed, 1));
        // Nothing else is mixed, and skipping the early buffer is not counted as an audio jump.
        assertEquals(0, settledOutputCount());
        assertEquals(0, cache.getAudioJumps());
    }

    @Test
    public void aConsumerPullingWhileTracksAreWrittenGetsEveryMixedBufferOnce() throws InterruptedException {
        AtomicInteger handedOut = new AtomicInteger();
        AtomicBoolean allWritten = new AtomicBoolean();
        // The consumer exits only when writing has ended and the count is zero. If the count
        // reports a buffer that never arrives, the loop spins, join times out and the thread is
        // still alive.
        Thread consumer = new Thread(() -> {
            while (!allWritten.get() || cache.getAvailableOutputBufferCount() > 0) {
                if (cache.getNextOutputBuffer() != null) {
                    handedOut.incrementAndGet();
                } else {
                    Thread.yield();
                }
            }
        });
        consumer.setDaemon(true);
        consumer.start();
        // one stereo frame per block: 20833 ns at 48 kHz
        int blocks = 0;
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; blocks++) {
            for (int track = 0; track < 2; track++) {
                // The writer waits whenever a track already has more than five filled buffers, so
                // a track never holds more than six.
                while (cache.getFilledBufferCount(track) > 5) {
                    Thread.yield();
                }
                // Both tracks get the same time stamp for each block, so every block forms one
                // matching pair.
                write(track, blocks * 20833L, 1, 0, 0);
            }
        }
        // Gives the mixing thread time to finish the last blocks before the consumer is allowed to
        // stop.
        Thread.sleep(200);
        allWritten.set(true);
        consumer.join(1000);
        assertFalse("the count promises a buffer that was never mixed", consumer.isAlive());
        // blocks is only incremented after both tracks are written, so it counts full pairs. Each
        // pair must be handed out exactly once.
        assertEquals(blocks, handedOut.get());
    }

    @Test
    public void aMixingPassThatFailsIsLogged() throws InterruptedException {
        // The list is copy-on-write because records are published from the mixing thread while the
        // test thread reads it.
        List<LogRecord> severe = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    severe.add(record);
                }
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // The handler is attached to the logger named after the cache class, and the test expects
        // the failure to be reported there.
        Logger log = Logger.getLogger(AudioMixerCache.class.getName());
        log.addHandler(handler);
        // nine stereo tracks would need mixer channels 0 to 17, but there are 16
        AudioMixerCache nine = new AudioMixerCache(9, 8);
        try {
            for (int track = 0; track < 9; track++) {
                Buffer buffer = nine.getWriteToBuffer(track);
                // The data is all zero and no time stamp is set, so all nine buffers match and a
                // single pass is attempted and fails.
                buffer.setData(new byte[FRAMES * 4]);
                buffer.setLength(FRAMES * 4);
                buffer.setFormat(STEREO);
                nine.bufferWritten(track);
            }
            long deadline = System.currentTimeMillis() + 5000;
            while (severe.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(5);
            }
            // Exactly one SEVERE record is expected, and the failed pass must not leave any output
            // buffer behind.
            assertEquals("the failed pass is not reported", 1, severe.size());
            assertEquals(0, nine.getAvailableOutputBufferCount());
        } finally {
            // The logger is global, so the handler is removed even when an assertion fails.
            nine.close();
            log.removeHandler(handler);
        }
    }
}
