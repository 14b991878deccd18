/*
 * Exercises a mixer that turns mono and stereo 16-bit PCM inputs into one interleaved stereo
 * buffer. The helpers encode signed samples as little-endian bytes at 48 kHz and wrap them as
 * panned inputs through the factory. They then run a single mixing pass into a new Buffer and
 * decode the result back to ints, so each assertion compares plain sample values. The mixer field
 * is shared by every call within a test, so a master volume set partway through a test applies to
 * all later mixes in that test.
 */
package com.dratetro.streaming.media.content.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dratetro.streaming.media.content.audio.AudioMixer.ChannelSelection;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

import net.lorrerel.JXDK.commands.audio.AudioTrackSetting.Pan;

import org.junit.Test;

public class AudioMixerTest {

    /**
     * JUnit builds a new test instance per method, so each test starts with the default master
     * volume of 0.75 checked below.
     */
    private final AudioMixer mixer = new AudioMixer();

    /**
     * Every input is signed 16-bit linear; only rate, channel count and byte order vary, and those
     * are the fields the rejection test overwrites.
     */
    private static AudioFormat format(double rate, int channels, int endian) {
        return new AudioFormat(AudioFormat.LINEAR, rate, 16, channels, endian, AudioFormat.SIGNED);
    }

    /** 16-bit little-endian samples; stereo data is interleaved left, right. */
    private static Buffer pcm(int channels, int... samples) {
        // Two bytes per sample, low byte first: -400 is 0xFE70, stored as 0x70 then 0xFE, because
        // the byte cast keeps only the low 8 bits.
        byte[] data = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            data[2 * i] = (byte) samples[i];
            data[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        Buffer buffer = new Buffer();
        buffer.setData(data);
        // The length is in bytes, so two mono samples give 4.
        buffer.setLength(data.length);
        // This always claims 48 kHz little-endian; tests that need another format replace it after
        // the buffer is built.
        buffer.setFormat(format(48000, channels, AudioFormat.LITTLE_ENDIAN));
        return buffer;
    }

    private static Input mono(Pan pan, float level, int... samples) {
        return InputFactory.createMonoInput(pcm(1, samples), pan, level);
    }

    /** Output as {left0, right0, left1, right1, ...}. */
    private Buffer mix(Input... inputs) throws IOException {
        // A new target per call keeps one pass's data, flags or time stamp from showing up in the
        // next.
        return mixer.getMixedStreamForStreams(new Buffer(), inputs);
    }

    private static int[] samples(Buffer mixed) {
        byte[] data = (byte[]) mixed.getData();
        // The shifted high byte keeps its sign, and the low byte is masked to stop sign extension,
        // so 0x70, 0xFE decodes back to -400.
        int[] out = new int[mixed.getLength() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (data[2 * i + 1] << 8) | (data[2 * i] & 0xFF);
        }
        return out;
    }

    @Test
    public void eachSideAveragesItsInputsScaledByLevelAndMasterVolume() throws IOException {
        assertEquals(0.75f, mixer.getMasterVolume(), 0f);
        Input left = mono(Pan.LEFT, 1f, 1000, -400);
        // Only one input carries a time stamp, and the mixed output is expected to carry the same
        // value.
        left.getBuffer().setTimeStamp(123456789L);
        Input center = mono(Pan.CENTER, 1f, 2000, 0);
        // At level 0.5 and master 0.75 this input scales -2000 to -750; a centred input feeds both
        // sides, so each side here averages over two inputs.
        Input right = mono(Pan.RIGHT, 0.5f, -2000, 800);

        Buffer mixed = mix(left, center, right);
        // left = (750 + 1500) / 2, right = (-750 + 1500) / 2; frame 2: (-300 + 0) / 2, (300 + 0) / 2
        assertArrayEquals(new int[] { 1125, 375, -150, 150 }, samples(mixed));
        // Two stereo frames of two bytes per sample make 8 bytes.
        assertEquals(8, mixed.getLength());
        assertEquals(123456789L, mixed.getTimeStamp());
        AudioFormat out = (AudioFormat) mixed.getFormat();
        // The output keeps the input rate but is always 16-bit signed little-endian stereo,
        // whatever the input channel count.
        assertEquals(48000.0, out.getSampleRate(), 0.0);
        assertEquals(16, out.getSampleSizeInBits());
        assertEquals(2, out.getChannels());
        assertEquals(AudioFormat.LITTLE_ENDIAN, out.getEndian());
        assertEquals(AudioFormat.SIGNED, out.getSigned());

        // a side with no input stays silent
        assertArrayEquals(new int[] { 750, 0 }, samples(mix(mono(Pan.LEFT, 1f, 1000))));

        // a muted input (level 0) still counts in the average
        assertArrayEquals(new int[] { 375, 375 }, samples(mix(mono(Pan.CENTER, 1f, 1000), mono(Pan.CENTER, 0f, 1000))));

        // master volume is held to 0..1
        mixer.setMasterVolume(2f);
        // The setter clamps rather than rejects: 2 is stored as 1.
        assertEquals(1f, mixer.getMasterVolume(), 0f);
        // A single centred input at level 1 and master 1 passes 1000 unchanged to both sides.
        assertArrayEquals(new int[] { 1000, 1000 }, samples(mix(mono(Pan.CENTER, 1f, 1000))));
        // A negative volume clamps to 0, so the next mix is silent.
        mixer.setMasterVolume(-1f);
        assertArrayEquals(new int[] { 0, 0 }, samples(mix(mono(Pan.CENTER, 1f, 1000))));
    }

    @Test
    public void stereoInputsReadTheirSideAndFullScaleDoesNotOverflow() throws IOException {
        // Full master volume lets stereo samples pass unscaled, so the swap below is visible as
        // exact values.
        mixer.setMasterVolume(1f);
        // Interleaved frames (1000, -1000) and (2000, -2000): the left channel holds 1000, 2000
        // and the right holds -1000, -2000.
        Buffer stereo = pcm(2, 1000, -1000, 2000, -2000);
        // Stereo inputs take a channel choice instead of a level. Here the left channel is panned
        // right, so 1000 and 2000 come out on the right side.
        Input leftSide = InputFactory.createStereoInput(stereo, Pan.RIGHT, ChannelSelection.LEFT);
        Input rightSide = InputFactory.createStereoInput(stereo, Pan.LEFT, ChannelSelection.RIGHT);
        // sides swapped by the pan
        assertArrayEquals(new int[] { -1000, 1000, -2000, 2000 }, samples(mix(leftSide, rightSide)));

        // averaging keeps full-scale inputs in the 16-bit range
        assertArrayEquals(new int[] { 32767, 32767, -32768, -32768 },
                samples(mix(mono(Pan.CENTER, 1f, 32767, -32768), mono(Pan.CENTER, 1f, 32767, -32768))));
    }

    @Test
    public void noInputGivesSilenceAndFlagsFollowTheInputs() throws IOException {
        Buffer target = new Buffer();
        // The array is sized to BUFFER_SIZE, so the mixer can write silence into it and keep it.
        byte[] reused = new byte[AudioMixer.BUFFER_SIZE];
        // A non-zero byte shows that silence is actually written rather than the old contents
        // being left in place.
        reused[5] = 42;
        target.setData(reused);
        // A stale discard flag and time stamp show that an empty pass clears them too.
        target.setFlags(Buffer.FLAG_DISCARD);
        target.setTimeStamp(99L);

        // With no inputs the result is BUFFER_SIZE bytes of silence in the same array, with time
        // stamp 0, no flags and no format.
        mixer.getMixedStreamForStreams(target);
        assertSame(reused, target.getData());
        assertEquals(AudioMixer.BUFFER_SIZE, target.getLength());
        assertArrayEquals(new byte[AudioMixer.BUFFER_SIZE], reused);
        assertEquals(0L, target.getTimeStamp());
        assertEquals(0, target.getFlags());
        assertNull(target.getFormat());

        Input end = mono(Pan.CENTER, 1f, 1, 2);
        end.getBuffer().setEOM(true);
        // Only the second input is at end of media, yet the output's flags become exactly
        // FLAG_EOM.
        mixer.getMixedStreamForStreams(target, mono(Pan.LEFT, 1f, 3, 4), end);
        assertEquals(Buffer.FLAG_EOM, target.getFlags());
        assertTrue(target.isEOM());
        // The data array now holds just the mixed bytes: two stereo frames make 8.
        assertEquals(8, ((byte[]) target.getData()).length);
    }

    @Test
    public void rejectsInputsThatCannotBeMixed() {
        Input twoFrames = mono(Pan.CENTER, 1f, 1, 2);
        // Inputs must have equal frame counts; here two frames are mixed with one.
        assertThrows(IllegalArgumentException.class, () -> mix(twoFrames, mono(Pan.CENTER, 1f, 1)));

        // Seventeen mono inputs are more than the mixer's 16 channels.
        Input[] seventeen = new Input[17];
        for (int i = 0; i < seventeen.length; i++) {
            seventeen[i] = mono(Pan.CENTER, 1f, 1);
        }
        assertThrows(IllegalArgumentException.class, () -> mix(seventeen));

        // Big-endian input is refused even though its data is otherwise valid.
        Input bigEndian = mono(Pan.CENTER, 1f, 1, 2);
        bigEndian.getBuffer().setFormat(format(48000, 1, AudioFormat.BIG_ENDIAN));
        assertThrows(IllegalArgumentException.class, () -> mix(bigEndian));

        Input otherRate = mono(Pan.CENTER, 1f, 1, 2);
        otherRate.getBuffer().setFormat(format(44100, 1, AudioFormat.LITTLE_ENDIAN));
        // Every input must share one sample rate: 44100 next to 48000 fails.
        assertThrows(IllegalArgumentException.class, () -> mix(twoFrames, otherRate));

        // Four bytes labelled as two channels make one stereo frame, but the input was built as
        // mono, and the mismatch is refused.
        Input stereoDataAsMono = mono(Pan.CENTER, 1f, 1, 2);
        stereoDataAsMono.getBuffer().setFormat(format(48000, 2, AudioFormat.LITTLE_ENDIAN));
        assertThrows(IllegalArgumentException.class, () -> mix(stereoDataAsMono));

        // Only one or two channels are accepted.
        Input surround = mono(Pan.CENTER, 1f, 1, 2);
        surround.getBuffer().setFormat(format(48000, 6, AudioFormat.LITTLE_ENDIAN));
        assertThrows(IllegalArgumentException.class, () -> mix(surround));

        Input dataGone = mono(Pan.CENTER, 1f, 1, 2);
        dataGone.getBuffer().setData(null);
        assertThrows(IllegalArgumentException.class, () -> mix(dataGone));
    }
}
