/*
 * Checks TimeCodeTranslator arithmetic at 25 fps without the drop flag and at 29.97 fps with it.
 * Sums, differences and media/render conversions work on whole frames, render-to-media conversion
 * reverses media-to-render, subtraction may go below zero, and nanosecond rounding picks the
 * nearest frame.
 */
package com.dratetro.streaming.media.content;

import static org.junit.Assert.assertEquals;

import net.lorrerel.wghelpers.timecode.TimeCode;

import org.junit.Test;

public class TimeCodeTranslatorTest {

    /**
     * At 25 fps one frame is 40,000,000 ns, and every expected value in the tests is a multiple of
     * it.
     */
    private final TimeCodeTranslator pal = new TimeCodeTranslator(25f, false);
    private final TimeCodeTranslator ntscDrop = new TimeCodeTranslator(29.97f, true);

    @Test
    public void addingAndSubtractingWorkOnWholeFrames() {
        // each operand is first cut down to its frame: 50 ms is frame 1 at 25 fps
        assertEquals(80000000L, pal.addTimes(50000000L, 50000000L));
        // Each 50 ms operand truncates to frame 1 (40 ms), so the result is 40 + 40 = 80 ms rather
        // than 100.
        assertEquals(80000000L, pal.convertMediaTimeToRenderTime(50000000L, 50000000L));
        // 100 ms (2.5 frames) truncates to frame 2 and 30 ms to frame 0, so 80 - 0 = 80 ms.
        assertEquals(80000000L, pal.subtractTime(100000000L, 30000000L));
        assertEquals(80000000L, pal.convertRenderTimeToMediaTime(100000000L, 30000000L));

        // render -> media undoes media -> render for frame-aligned times, also at a fractional rate
        long media = ntscDrop.toTimeFromFrames(1234);
        // Both times are built from frame counts, so they lie exactly on frame starts.
        long offset = ntscDrop.toTimeFromFrames(17982);
        long render = ntscDrop.convertMediaTimeToRenderTime(media, offset);
        assertEquals(ntscDrop.toTimeFromFrames(1234 + 17982), render);
        assertEquals(media, ntscDrop.convertRenderTimeToMediaTime(render, offset));

        // frames can be taken below zero
        assertEquals(-40000000L, pal.subtractFramesFromTimeInNano(100000000L, 3));
        assertEquals(40000000L, TimeCodeTranslator.subtractTimes(TimeCode.valueOf(25f, false, 3), TimeCode.valueOf(25f, false, 2)));
    }

    @Test
    public void roundingPicksTheNearestFrameBoundary() {
        // 100 ms is 2.5 frames and rounds up, just under 1.5 frames rounds down
        assertEquals(3, pal.toTimeCodeFromNanoWithRounding(100000000L).toFrames());
        // 59,999,999 ns is just under 1.5 frames (60,000,000 ns) and rounds to 1; exactly 1.5
        // rounds up to 2.
        assertEquals(1, pal.toTimeCodeFromNanoWithRounding(59999999L).toFrames());
        assertEquals(2, pal.toTimeCodeFromNanoWithRounding(60000000L).toFrames());
        // Just under half a frame (20,000,000 ns) rounds down to frame 0.
        assertEquals(0, pal.toTimeCodeFromNanoWithRounding(19999999L).toFrames());
        // a frame start at a fractional rate keeps its frame
        assertEquals(100, ntscDrop.toTimeCodeFromNanoWithRounding(ntscDrop.toTimeFromFrames(100)).toFrames());
    }
}
