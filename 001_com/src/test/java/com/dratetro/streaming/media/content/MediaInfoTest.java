package com.dratetro.streaming.media.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MediaInfoTest {

    @Test
    public void defaultsFollowTheFrameRate() {
        MediaInfo pal = MediaInfo.createDefaultInstance(25f);
        assertEquals(25.0, pal.getVideoFps(), 0.0);
        assertFalse(pal.isVideoIsDropFrame());
        assertEquals(352, pal.getVideoWidth());
        assertEquals(288, pal.getVideoHeight());

        // any other rate, 0 included, is taken as drop-frame 240-line video
        for (float fps : new float[] { 29.97f, 0f }) {
            MediaInfo other = MediaInfo.createDefaultInstance(fps);
            assertEquals(fps, other.getVideoFps(), 0.0);
            assertTrue(other.isVideoIsDropFrame());
            assertEquals(352, other.getVideoWidth());
            assertEquals(240, other.getVideoHeight());
        }

        // the rate is given in thousandths and is not cut to whole frames
        pal.setVideoFps(29970);
        assertEquals(29.97, pal.getVideoFps(), 1e-9);
    }

    @Test
    public void aCloneSharesNoArraysWithItsOriginal() {
        MediaInfo original = MediaInfo.createDefaultInstance(25f);
        original.setVideoSize(1920, 1080);
        original.setVideoSampleAspectRatio(16, 9);
        original.setVideoIsDropFrame(true);
        original.setNumChannels(new int[] { 2, 1 });
        original.setAudioSampleRates(new int[] { 48000, 44100 });

        MediaInfo clone = original.createClone();
        assertEquals(original.toString(), clone.toString());
        assertNotSame(original.getNumChannels(), clone.getNumChannels());
        assertNotSame(original.getAudioSampleRates(), clone.getAudioSampleRates());

        original.getNumChannels()[0] = 8;
        original.getAudioSampleRates()[0] = 32000;
        assertArrayEquals(new int[] { 2, 1 }, clone.getNumChannels());
        assertArrayEquals(new int[] { 48000, 44100 }, clone.getAudioSampleRates());

        MediaInfo bare = MediaInfo.createDefaultInstance(25f).createClone();
        assertNull(bare.getNumChannels());
        assertNull(bare.getAudioSampleRates());
    }
}
