/*
 * Pins down Span as a half-open range given by start and length, and Span.Translater, which maps
 * positions relative to a source span into positions relative to a target span. All the asserted
 * translations fit translate(p) = p + source start - target start, with reverse swapping the two
 * spans.
 */
package net.lorrerel.GUI.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpanTest {

    @Test
    public void translaterMovesPositionsFromSourceToTargetFrame() {
        Span.Translater translater = new Span(10, 5).translater(new Span(4, 20));
        // 2 + 10 - 4 = 8; reversed, 8 + 4 - 10 = 2; and -12 + 6 = -6, so negative positions
        // translate by the same rule.
        assertEquals(8, translater.translate(2));
        assertEquals(2, translater.reverse().translate(8));
        assertEquals(-6, translater.translate(-12));

        // shifting moves both spans, so positions translate as before
        Span.Translater shifted = translater.shiftStart(7);
        assertEquals(new Span(17, 5), shifted.getSource());
        assertEquals(new Span(11, 20), shifted.getTarget());
        // Both starts move by 7, so their difference stays 6 and 2 still maps to 8.
        assertEquals(8, shifted.translate(2));
        assertEquals(new Span(3, 5), new Span(10, 5).shiftStart(-7));

        // contains: a source-relative position tested against the target's absolute range
        Span.Translater narrow = new Span(10, 5).translater(new Span(11, 3));
        // Position p lies at 10 + p, and the target covers 11 up to but excluding 14, so only 1 to
        // 3 are inside.
        assertFalse(narrow.contains(0));
        assertTrue(narrow.contains(1));
        assertTrue(narrow.contains(3));
        assertFalse(narrow.contains(4));

        assertThrows(NullPointerException.class, () -> new Span(1).translater(null));
    }

    @Test
    public void spanIsHalfOpenAndNeverNegative() {
        Span span = new Span(5, 3);
        assertFalse(span.contains(4));
        assertTrue(span.contains(5));
        assertTrue(span.contains(7));
        assertFalse(span.contains(8));
        assertFalse(new Span(5, 0).contains(5));

        // grow adds to the length: 3 - 3 = 0 is allowed, 3 + 4 = 7, and 3 - 4 = -1 is refused,
        // like a negative length in the constructor.
        assertEquals(new Span(5, 0), span.grow(-3));
        assertEquals(new Span(5, 7), span.grow(4));
        assertThrows(IllegalArgumentException.class, () -> span.grow(-4));
        assertThrows(IllegalArgumentException.class, () -> new Span(0, -1));

        // touching spans do not intersect, overlapping ones do, in either order
        assertFalse(new Span(0, 5).intersects(new Span(5, 2)));
        assertFalse(new Span(5, 2).intersects(new Span(0, 5)));
        assertTrue(new Span(0, 5).intersects(new Span(2, 3)));
        assertTrue(new Span(2, 3).intersects(new Span(0, 5)));
        assertTrue(new Span(0, 5).intersects(new Span(0, 2)));
        // Source [0, 5) and target [4, 5) share position 4.
        assertTrue(new Span(0, 5).translater(new Span(4, 1)).intersects());
    }
}
