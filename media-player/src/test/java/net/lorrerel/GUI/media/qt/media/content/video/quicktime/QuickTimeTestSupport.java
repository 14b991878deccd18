/*
 * Builds small QuickTime movie files for tests out of atoms, and waits for conditions with a
 * deadline. Each atom is a big-endian size and a four-character type, 8 bytes in all, followed by
 * its body. A MovieFile gathers one 'trak' atom per video, audio, MPEG or timecode call, and all
 * of them share the movie's scale and duration. write then puts out an 'mdat' holding the timecode
 * start frame, followed by a 'moov' made of an 'mvhd' and the tracks. Call timecode before write,
 * because write reads the start frame that timecode stores.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Movie files of the few atoms the QuickTime stand-in reads (time scale 600 unless given), and the
 * content prefix.
 */
final class QuickTimeTestSupport {

    static final String PREFIX = "net.lorrerel.GUI.media.qt";

    private QuickTimeTestSupport() {
    }

    /** Writes a movie: its tracks all last the movie's length; a timecode track's sample is the start frame. */
    static final class MovieFile {
        private final int scale, duration;
        private final List<byte[]> traks = new ArrayList<>();
        private int startFrame;

        MovieFile(double seconds) {
            this(seconds, 600);
        }

        MovieFile(double seconds, int scale) {
            this.scale = scale;
            // Seconds become movie time units, rounded: 2.5 s at scale 600 gives 1500.
            duration = (int) Math.round(seconds * scale);
        }

        /** 32x24 'avc1' frames; info, if not null, is the track's '©inf' text. */
        MovieFile video(int frames, String info) {
            // The '©inf' body is a 16-bit text length, a 16-bit zero and then the ASCII bytes, so
            // the buffer holds 4 plus the length; with no info the track gets no 'udta' at all.
            byte[] udta = info == null ? new byte[0] : atom("udta", atom("\u00a9inf",
                    ByteBuffer.allocate(4 + info.length()).putShort((short) info.length()).putShort((short) 0)
                            .put(info.getBytes(StandardCharsets.US_ASCII)).array()));
            return trak("vide", 32, ints(0, 1, 0, code("avc1")), frames, 0, udta);
        }

        MovieFile audio() {
            return trak("soun", 0, ints(0, 1, 0, code("sowt")), 1, 0, new byte[0]);
        }

        /** An MPEG track with no picture, which the player counts as audio; it has no audio handler. */
        MovieFile mpegSound() {
            return trak("MPEG", 0, ints(0, 1, 0, code("MPEG")), 1, 0, new byte[0]);
        }

        /** flags bit 0: drop frame; the sample (the start frame) is at offset 8 of the file. */
        MovieFile timecode(int flags, int scale, int frameDuration, int fps, int firstFrame) {
            startFrame = firstFrame;
            // The sample description puts flags, scale and frame duration after three zero words,
            // and fps in the top byte of the last word, so 30 fps becomes 0x1E000000. The sample
            // offset 8 points just past the 'mdat' header, at the stored start frame.
            return trak("tmcd", 0, ints(0, 1, 0, code("tmcd"), 0, 0, 0, flags, scale, frameDuration, fps << 24), 1, 8,
                    new byte[0]);
        }

        private MovieFile trak(String type, int width, byte[] stsd, int samples, int offset, byte[] udta) {
            // In 'tkhd' the duration is the sixth word, and tracks with no width get a volume word
            // of 0x01000000. Width and height are 16.16 values, the height being three quarters of
            // the width, so 32 gives 24.
            byte[] tkhd = ints(1, 0, 0, 0, 0, duration, 0, 0, 0, width > 0 ? 0 : 0x01000000, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    width << 16, width * 3 / 4 << 16);
            traks.add(atom("trak", atom("tkhd", tkhd), atom("mdia", atom("mdhd", ints(0, 0, 0, scale, duration)),
                    atom("hdlr", ints(0, code("mhlr"), code(type))), atom("minf", atom("stbl", atom("stsd", stsd),
                            atom("stsz", ints(0, 0, samples)), atom("stco", ints(0, 1, offset))))), udta));
            return this;
        }

        File write(File file) throws IOException {
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(atom("mdat", ints(startFrame)));
                out.write(atom("moov", atom("mvhd", ints(0, 0, 0, scale, duration)), concat(traks.toArray(new byte[0][]))));
            }
            return file;
        }
    }

    static int code(String fourCC) {
        // Packs the four characters big-endian into one int, each taken as one byte: 'avc1' gives
        // 0x61766331.
        return fourCC.charAt(0) << 24 | fourCC.charAt(1) << 16 | fourCC.charAt(2) << 8 | fourCC.charAt(3);
    }

    static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    static byte[] atom(String type, byte[]... body) {
        byte[] content = concat(body);
        // The size counts the 8 header bytes, so an empty body gives size 8.
        return concat(ints(8 + content.length, code(type)), content);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Waits up to the given time for a condition. */
    static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        // Checks every 5 ms and fails through assertTrue only when the condition is still false
        // after the deadline; an exception thrown by the condition passes straight out.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
