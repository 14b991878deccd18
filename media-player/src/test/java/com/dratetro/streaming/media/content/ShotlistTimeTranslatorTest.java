/*
 * Checks how ShotlistTimeTranslator turns a media time of the whole shot list into the index of a
 * clip's engine plus a time inside that clip, and back again. Clips are added in playing order and
 * each starts where the one before ends, lengths coming from their frame counts at 25 fps. A clip
 * marked EWC instead takes its length from the Context given to the constructor, asked again on
 * every read, so durations, offsets and mappings follow it as it changes; without a Context such a
 * clip counts as zero.
 */
package com.dratetro.streaming.media.content;

import static org.junit.Assert.assertEquals;

import com.dratetro.streaming.media.content.engine.PlayerSource;

import java.net.URI;
import java.util.Collections;

import javax.media.Time;

import net.lorrerel.GUI.media.Span;
import net.lorrerel.common.Pair;

import org.junit.Test;

public class ShotlistTimeTranslatorTest {

    /**
     * Nanoseconds in a second.
     */
    private static final long SECOND = 1000000000L;

    /**
     * Every clip starts at frame 100 of its media; that start plays no part in the mapping, which
     * counts from the start of the shot list. The frames argument is the clip's length.
     */
    private static PlayerSource clip(int frames, boolean ewc) {
        return new PlayerSource(25f, false, new Span(100, frames), URI.create("file:/clip"),
                Collections.<PlayerSource.SourceTrack>emptyList(), ewc, -1f);
    }

    /**
     * Compares the engine index and the time within that engine, in nanoseconds.
     */
    private static void assertEngine(int index, long engineNanos, Pair<Integer, Time> actual) {
        assertEquals("engine index", Integer.valueOf(index), actual.getFirst());
        assertEquals("engine time", engineNanos, actual.getSecond().getNanoseconds());
    }

    @Test
    public void mediaTimeMapsToTheClipItFallsInAndBack() {
        // 25 fps, so 50 frames last 2 s and 75 frames 3 s.
        ShotlistTimeTranslator shotlist = new ShotlistTimeTranslator(new TimeCodeTranslator(25f, false));
        shotlist.addClip(clip(50, false)); // 2 s
        shotlist.addClip(clip(75, false)); // 3 s

        assertEquals(5 * SECOND, shotlist.getDuration());
        assertEquals(0L, shotlist.getSegmentOffset(0));
        assertEquals(2 * SECOND, shotlist.getSegmentOffset(1));
        // The next engine after engine 0 starts at its end, 2 s into the shot list.
        assertEquals(2 * SECOND, shotlist.getTimeOffsetForNextPlaybackEngine(0));

        assertEngine(0, 0L, shotlist.toEngineIndexAndTime(0L));
        // The last nanosecond before the boundary still falls in clip 0, unchanged.
        assertEngine(0, 2 * SECOND - 1, shotlist.toEngineIndexAndTime(2 * SECOND - 1));
        // a time on the boundary belongs to the next clip
        assertEngine(1, 0L, shotlist.toEngineIndexAndTime(2 * SECOND));
        // The Time overload maps the same way: 3 s minus the 2 s offset of clip 1 gives 1 s into
        // it.
        assertEngine(1, SECOND, shotlist.toEngineIndexAndTime(new Time(3 * SECOND)));
        assertEngine(1, 3 * SECOND - 1, shotlist.toEngineIndexAndTime(5 * SECOND - 1));
        // past the end stays in the last clip, beyond its length
        assertEngine(1, 3 * SECOND, shotlist.toEngineIndexAndTime(5 * SECOND));
        // 6 s minus the 2 s offset gives 4 s, a second past the 3 s the clip lasts.
        assertEngine(1, 4 * SECOND, shotlist.toEngineIndexAndTime(6 * SECOND));

        // and back: engine time plus the start of that engine
        assertEquals(3 * SECOND, shotlist.segmentTimeToPlayerTime(new Time(SECOND), 1).getNanoseconds());
        // Engine 0 starts at 0, so its time passes through.
        assertEquals(SECOND, shotlist.segmentTimeToPlayerTime(new Time(SECOND), 0).getNanoseconds());
        // 3.5 s maps to engine 1 at 1.5 s, and adding the 2 s offset back gives 3.5 s again.
        Pair<Integer, Time> there = shotlist.toEngineIndexAndTime(3500000000L);
        assertEquals(3500000000L, shotlist.segmentTimeToPlayerTime(there.getSecond(), there.getFirst()).getNanoseconds());

        // a single clip: past its end the time is passed through unchanged
        ShotlistTimeTranslator single = new ShotlistTimeTranslator(new TimeCodeTranslator(25f, false));
        single.addClip(clip(50, false));
        // With a single clip there is no later clip to move into, so 7 s stays in engine 0 as 7 s.
        assertEngine(0, 7 * SECOND, single.toEngineIndexAndTime(7 * SECOND));
    }

    @Test
    public void anEwcClipTakesItsLengthFromTheContextOnEveryRead() {
        // An array so the anonymous Context can read a value the test changes between reads.
        final long[] live = { 4 * SECOND };
        ShotlistTimeTranslator shotlist = new ShotlistTimeTranslator(new TimeCodeTranslator(25f, false),
                new ShotlistTimeTranslator.Context() {
                    public long getActualDuration(int playbackIndex) {
                        // Only the EWC clip, at index 1, is ever asked for its length.
                        assertEquals(1, playbackIndex);
                        return live[0];
                    }
                });
        shotlist.addClip(clip(50, false));
        shotlist.addClip(clip(9999, true)); // its span length is ignored

        // 2 s of the first clip plus the 4 s the Context reports.
        assertEquals(6 * SECOND, shotlist.getDuration());
        // 3 s minus the 2 s offset gives 1 s into the EWC clip.
        assertEngine(1, SECOND, shotlist.toEngineIndexAndTime(3 * SECOND));
        live[0] = 10 * SECOND;
        assertEquals(12 * SECOND, shotlist.getDuration());
        // After the length grows to 10 s, the total is 12 s and 10 s falls 8 s into the EWC clip.
        assertEngine(1, 8 * SECOND, shotlist.toEngineIndexAndTime(10 * SECOND));
        // a clip after it starts where the EWC clip ends, as that end moves on
        shotlist.addClip(clip(25, false)); // 1 s
        // 2 s plus 10 s plus the new 1 s clip.
        assertEquals(13 * SECOND, shotlist.getDuration());
        live[0] = 12 * SECOND;
        // The EWC clip grew to 12 s, so the total is 2 + 12 + 1 = 15 s and the last clip now
        // starts at 14 s.
        assertEquals(15 * SECOND, shotlist.getDuration());
        assertEquals(14 * SECOND, shotlist.getSegmentOffset(2));
        // 14.5 s falls half a second into the last clip.
        assertEngine(2, SECOND / 2, shotlist.toEngineIndexAndTime(14 * SECOND + SECOND / 2));

        // without a context an EWC clip adds nothing
        ShotlistTimeTranslator noContext = new ShotlistTimeTranslator(new TimeCodeTranslator(25f, false));
        noContext.addClip(clip(50, false));
        noContext.addClip(clip(9999, true));
        // Only the first clip's 2 s count.
        assertEquals(2 * SECOND, noContext.getDuration());
    }
}
