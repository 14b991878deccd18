package com.dratetro.streaming.media.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.text.ParseException;

import net.lorrerel.wghelpers.timecode.TimeCode;

import org.junit.Test;

public class TimeCodeTranslatorTest {

    private final TimeCodeTranslator pal = new TimeCodeTranslator(25f, false);
    private final TimeCodeTranslator ntscDrop = new TimeCodeTranslator(29.97f, true);

    @Test
    public void nanosecondsFallIntoTheFrameTheyStartAndCarryTheTranslatorsSettings() {
        assertEquals(40000000L, pal.getFrameLength());
        assertEquals(33366700L, ntscDrop.getFrameLength());

        // floor to the frame the time falls in
        assertEquals(0, pal.toTimeCodeFromNano(39999999L).toFrames());
        assertEquals(1, pal.toTimeCodeFromNano(40000000L).toFrames());
        assertEquals(-1, pal.toTimeCodeFromNano(-1L).toFrames());

        // frames -> nanos -> frames is exact even when a frame is not a whole number of ns
        long nanos = ntscDrop.toTimeFromFrames(1801);
        assertEquals(60093426760L, nanos);
        assertEquals(1801, ntscDrop.toTimeCodeFromNano(nanos).toFrames());

        // rate and drop-frame flag are those of the translator
        assertEquals("00;01;00;02", ntscDrop.toTimeCodeFromFrames(1800).toString());
        assertEquals("00:01:00:00", pal.toTimeCodeFromFrames(1500).toString());
    }

    @Test
    public void addingAndSubtractingWorkOnWholeFrames() {
        // each operand is first cut down to its frame: 50 ms is frame 1 at 25 fps
        assertEquals(80000000L, pal.addTimes(50000000L, 50000000L));
        assertEquals(80000000L, pal.convertMediaTimeToRenderTime(50000000L, 50000000L));
        assertEquals(80000000L, pal.subtractTime(100000000L, 30000000L));
        assertEquals(80000000L, pal.convertRenderTimeToMediaTime(100000000L, 30000000L));

        // render -> media undoes media -> render for frame-aligned times, also at a fractional rate
        long media = ntscDrop.toTimeFromFrames(1234);
        long offset = ntscDrop.toTimeFromFrames(17982);
        long render = ntscDrop.convertMediaTimeToRenderTime(media, offset);
        assertEquals(ntscDrop.toTimeFromFrames(1234 + 17982), render);
        assertEquals(media, ntscDrop.convertRenderTimeToMediaTime(render, offset));

        // frames can be taken below zero
        assertEquals(-40000000L, pal.subtractFramesFromTimeInNano(100000000L, 3));
        assertEquals(40000000L, TimeCodeTranslator.subtractTimes(TimeCode.valueOf(25f, false, 3), TimeCode.valueOf(25f, false, 2)));
    }

    @Test
    public void stringsTakeTheDropFrameFlagFromTheirSeparators() throws ParseException {
        TimeCode minute = pal.toTimeCodeFromString("00:01:00:00");
        assertEquals(1500, minute.toFrames());

        // the translator's own drop-frame flag is not used for strings
        TimeCode nonDrop = ntscDrop.toTimeCodeFromString("00:01:00:02");
        assertEquals(1802, nonDrop.toFrames());
        assertFalse(nonDrop.toString().contains(";"));
        TimeCode drop = ntscDrop.toTimeCodeFromString("00:01:00;02");
        assertEquals(1800, drop.toFrames());
        assertTrue(drop.toString().contains(";"));

        assertThrows(ParseException.class, () -> pal.toTimeCodeFromString("00:01:00"));
        assertThrows(ParseException.class, () -> pal.toTimeCodeFromString("aa:bb:cc:dd"));
    }

    @Test
    public void roundingPicksTheNearestFrameBoundary() {
        // 100 ms is 2.5 frames and rounds up, just under 1.5 frames rounds down
        assertEquals(3, pal.toTimeCodeFromNanoWithRounding(100000000L).toFrames());
        assertEquals(1, pal.toTimeCodeFromNanoWithRounding(59999999L).toFrames());
        assertEquals(2, pal.toTimeCodeFromNanoWithRounding(60000000L).toFrames());
        assertEquals(0, pal.toTimeCodeFromNanoWithRounding(19999999L).toFrames());
        // a frame start at a fractional rate keeps its frame
        assertEquals(100, ntscDrop.toTimeCodeFromNanoWithRounding(ntscDrop.toTimeFromFrames(100)).toFrames());
    }
}
