package com.dratetro.streaming.media.content.cache;

import com.dratetro.streaming.media.content.audio.AudioMixer;
import com.dratetro.streaming.media.content.audio.Input;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.media.Buffer;

/**
 * An {@link AudioMixer} that keeps a copy of every buffer it mixes: what the audio renderer then
 * writes to the line. Installed into a running {@link AudioMixerCache} through its mixer seam.
 */
public final class RecordingAudioMixer extends AudioMixer {

    /** One mixed buffer: its time stamp and its 16-bit little-endian stereo bytes. */
    public static final class Mix {
        public final long timeStamp;
        public final byte[] data;

        Mix(long timeStamp, byte[] data) {
            this.timeStamp = timeStamp;
            this.data = data;
        }

        public int frames() {
            return data.length / 4;
        }

        public int left(int frame) {
            return (short) ((data[4 * frame] & 0xFF) | (data[4 * frame + 1] << 8));
        }

        public int right(int frame) {
            return (short) ((data[4 * frame + 2] & 0xFF) | (data[4 * frame + 3] << 8));
        }
    }

    private final List<Mix> mixes = new ArrayList<Mix>();

    /** Replaces the cache's mixer by a recording one that keeps the current master level. */
    public static RecordingAudioMixer install(AudioMixerCache cache) {
        RecordingAudioMixer recorder = new RecordingAudioMixer();
        recorder.setMasterVolume(cache.getAudioLevel());
        cache.setAudioMixer(recorder);
        return recorder;
    }

    @Override
    public Buffer getMixedStreamForStreams(Buffer target, Input... input) throws IOException {
        Buffer mixed = super.getMixedStreamForStreams(target, input);
        byte[] copy = new byte[mixed.getLength()];
        System.arraycopy((byte[]) mixed.getData(), mixed.getOffset(), copy, 0, copy.length);
        synchronized (mixes) {
            mixes.add(new Mix(mixed.getTimeStamp(), copy));
            mixes.notifyAll();
        }
        return mixed;
    }

    public void clear() {
        synchronized (mixes) {
            mixes.clear();
        }
    }

    /**
     * Waits until count buffers were mixed since the last {@link #clear()} and returns the last
     * one, or null after the timeout.
     */
    public Mix awaitMixes(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (mixes) {
            while (mixes.size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                mixes.wait(left);
            }
            return mixes.get(mixes.size() - 1);
        }
    }
}
