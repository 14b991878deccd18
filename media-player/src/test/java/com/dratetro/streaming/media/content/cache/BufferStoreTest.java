/*
 * Round-trips Buffers through a store that appends each one as a record to a file and returns a
 * descriptor with offset, length and time stamp. The descriptor is then used to read the Buffer
 * back. The test covers int and byte data, a buffer without data or format, a caller-supplied
 * descriptor, reads in another order than the writes, and reset.
 */
package com.dratetro.streaming.media.content.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dratetro.streaming.media.content.PlaybackSubSystem;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;

import org.junit.Test;

public class BufferStoreTest {

    /**
     * The offset of 1, the two combined flags and a sequence number derived from the time stamp
     * make sure that a field lost in the round trip shows up.
     */
    private static Buffer buffer(Object data, int length, Format format, long timeStamp) {
        Buffer buffer = new Buffer();
        buffer.setData(data);
        buffer.setLength(length);
        buffer.setOffset(1);
        buffer.setFormat(format);
        buffer.setTimeStamp(timeStamp);
        buffer.setDuration(40000000L);
        buffer.setSequenceNumber(timeStamp / 1000);
        buffer.setFlags(Buffer.FLAG_EOM | Buffer.FLAG_KEY_FRAME);
        return buffer;
    }

    /**
     * Only metadata is compared here; data is checked per array type by the caller.
     */
    private static void assertSameContent(Buffer expected, Buffer actual) {
        assertNotSame(expected, actual);
        assertEquals(expected.getLength(), actual.getLength());
        assertEquals(expected.getOffset(), actual.getOffset());
        assertEquals(expected.getFormat(), actual.getFormat());
        assertEquals(expected.getTimeStamp(), actual.getTimeStamp());
        assertEquals(expected.getDuration(), actual.getDuration());
        assertEquals(expected.getSequenceNumber(), actual.getSequenceNumber());
        assertEquals(expected.getFlags(), actual.getFlags());
    }

    @Test
    public void buffersComeBackFromTheFileAsWrittenInAnyOrder() {
        BufferStore store = new BufferStore();
        Buffer video = buffer(new int[] { 7, 0x00ff00, -1 }, 3,
                PlaybackSubSystem.createRendererFormat(384, 288, 25f), 40000000L);
        Buffer audio = buffer(new byte[] { 1, -2, 3, -4 }, 4,
                new AudioFormat(AudioFormat.LINEAR, 48000, 16, 2, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED),
                80000000L);
        Buffer bare = buffer(null, 0, null, 120000000L);
        // A null descriptor makes the store create one; a supplied descriptor is filled in and
        // returned as the same object.
        BufferDescriptor videoAt = store.writeBuffer(video, null);
        BufferDescriptor audioAt = store.writeBuffer(audio, null);
        BufferDescriptor given = new BufferDescriptor();
        assertSame(given, store.writeBuffer(bare, given));
        // records follow one another in the file
        assertEquals(0L, videoAt.getOffset());
        // Each record starts where the previous one ends.
        assertEquals(videoAt.getLength(), audioAt.getOffset());
        assertEquals(audioAt.getOffset() + audioAt.getLength(), given.getOffset());
        assertEquals(80000000L, audioAt.getTimestamp());

        // Reads run audio, video, bare, which is not the order of the writes.
        Buffer audioRead = store.readBuffer(audioAt);
        assertSameContent(audio, audioRead);
        assertArrayEquals((byte[]) audio.getData(), (byte[]) audioRead.getData());
        Buffer videoRead = store.readBuffer(videoAt);
        assertSameContent(video, videoRead);
        assertArrayEquals((int[]) video.getData(), (int[]) videoRead.getData());
        Buffer bareRead = store.readBuffer(given);
        assertSameContent(bare, bareRead);
        assertNull(bareRead.getData());
        // the last read is kept for a second read of the same time stamp
        assertSame(bareRead, store.readBuffer(given));

        // after a reset the old records are gone
        store.reset();
        // After reset, an old descriptor reads as null.
        assertNull(store.readBuffer(audioAt));
    }
}
