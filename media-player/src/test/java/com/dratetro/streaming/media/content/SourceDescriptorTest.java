/*
 * Checks SourceDescriptor.fromFrameBasedSystem, which turns an address, a start frame, a frame
 * count and a frame rate into a start and a duration in nanoseconds, for a whole rate, a
 * fractional rate and a rate of 0.
 */
package com.dratetro.streaming.media.content;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SourceDescriptorTest {

    @Test
    public void framesBecomeNanosecondsWithHalfAFrameAddedToTheDuration() {
        SourceDescriptor pal = SourceDescriptor.fromFrameBasedSystem("rtsp://host/a", 50, 10, 25.0);
        assertEquals("rtsp://host/a", pal.getUrl());
        // 50 frames at 25 per second start 2 s in.
        assertEquals(2000000000L, pal.getStartTime());
        assertEquals(420000000L, pal.getDuration()); // 10.5 frames

        // start is truncated, not rounded: frame 2 at 29.97 is 66,733,400.07 ns
        SourceDescriptor ntsc = SourceDescriptor.fromFrameBasedSystem("u", 2, 0, 29.97);
        assertEquals(66733400L, ntsc.getStartTime());
        assertEquals(16683350L, ntsc.getDuration()); // half a frame, 16,683,350.02 ns

        // a rate of 0 gives the largest long for both
        SourceDescriptor zeroRate = SourceDescriptor.fromFrameBasedSystem("u", 1, 1, 0.0);
        assertEquals(Long.MAX_VALUE, zeroRate.getStartTime());
        assertEquals(Long.MAX_VALUE, zeroRate.getDuration());
    }
}
