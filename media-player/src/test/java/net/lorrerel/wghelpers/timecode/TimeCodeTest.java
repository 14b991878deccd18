/*
 * Tests TimeCode's frame labels, parsing, nanosecond conversion and arithmetic. At drop-frame
 * rates the labels skip numbers at each minute except every tenth. Parsing must invert printing
 * and reject malformed text with ParseException. A frame count turned into nanoseconds anywhere
 * within that frame must convert back unchanged, and differences may go negative and print with a
 * leading minus.
 */
package net.lorrerel.wghelpers.timecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;

import org.junit.Test;

public class TimeCodeTest {

	private static String label(float fps, boolean drop, int frames) {
		return TimeCode.valueOf(fps, drop, frames).toString();
	}

	@Test
	public void dropFrameLabelsSkipTwoPerMinuteAt2997AndFourAt5994ExceptEveryTenth() {
		assertEquals("00;00;00;00", label(29.97f, true, 0));
		// A minute holds 30 labels a second for 60 seconds, so frame 1799 is the last of minute
		// zero, and frame 1800 is labelled ;02 because ;00 and ;01 are skipped.
		assertEquals("00;00;59;29", label(29.97f, true, 1799));
		assertEquals("00;01;00;02", label(29.97f, true, 1800));
		assertEquals("00;01;59;29", label(29.97f, true, 3597));
		assertEquals("00;02;00;02", label(29.97f, true, 3598));
		assertEquals("00;09;59;29", label(29.97f, true, 17981));
		// Ten minutes hold 18000 labels less nine skipped pairs, which is 17982 frames, and minute
		// ten skips nothing; six such blocks, 107892 frames, make one hour.
		assertEquals("00;10;00;00", label(29.97f, true, 17982));
		assertEquals("00;10;00;01", label(29.97f, true, 17983));
		assertEquals("00;11;00;02", label(29.97f, true, 17982 + 1800));
		assertEquals("01;00;00;00", label(29.97f, true, 107892));
		// At 59.94 four labels are skipped, and 35964 frames is twice the 29.97 ten-minute count.
		assertEquals("00;01;00;04", label(59.94f, true, 3600));
		assertEquals("00;10;00;00", label(59.94f, true, 35964));
		// non-drop counts every label
		assertEquals("00:01:00:00", label(29.97f, false, 1800));
		assertEquals("01:00:00:00", label(25f, false, 90000));
	}

	@Test
	public void parseInvertsPrinting() throws ParseException {
		float[] rates = { 29.97f, 59.94f, 25f, 23.976f, 30f };
		boolean[] drops = { true, true, false, false, false };
		for (int r = 0; r < rates.length; r++) {
			// Steps of 7 from -2000 to over two hours at 29.97 cover negative counts and many
			// minute and ten-minute boundaries.
			for (int frames = -2000; frames < 250000; frames += 7) {
				TimeCode tc = TimeCode.valueOf(rates[r], drops[r], frames);
				assertEquals(tc.toString(), tc, TimeCode.valueOf(rates[r], tc.toString()));
			}
		}
		TimeCode max = TimeCode.valueOf(29.97f, true, Integer.MAX_VALUE);
		assertEquals(max, TimeCode.valueOf(29.97f, max.toString()));
		// a ';' anywhere means drop-frame; a skipped label is the first frame after the skip
		assertEquals(TimeCode.valueOf(29.97f, true, 1799), TimeCode.valueOf(29.97f, "00:00:59;29"));
		assertEquals(TimeCode.valueOf(29.97f, true, 1800), TimeCode.valueOf(29.97f, "00;01;00;00"));
		assertEquals(TimeCode.valueOf(29.97f, true, 17982), TimeCode.valueOf(29.97f, "00;10;00;00"));
		// -26 frames at 25 fps is minus one second and one frame.
		assertEquals(TimeCode.valueOf(25f, false, -26), TimeCode.valueOf(25f, "-00:00:01:01"));
		// out-of-range fields are counted, which the time code input relies on for correction
		assertEquals("00:00:01:05", TimeCode.valueOf(25f, "00:00:00:30").toString());
	}

	@Test
	public void badTextGivesParseException() {
		// The list covers a lone sign, a doubled or plus sign, three or five fields, wrong
		// separators, an over-long or too large hour field, and non-ASCII digits.
		String[] bad = { null, "", "-", "--00:00:00:01", "00:00:00", "00:00:00:00:00", "00:00:00:", "aa:bb:cc:dd",
				"00-00-00-00", "00:00:00:0x", "00:00:00.00", "+00:00:00:01", "0000000000:00:00:00",
				"99999999:00:00:00", "00:00:00:\u0661\u0662" };
		for (String text : bad) {
			assertThrows(String.valueOf(text), ParseException.class, () -> TimeCode.valueOf(29.97f, text));
		}
	}

	@Test
	public void framesSurviveNanosecondsAndBack() {
		float[] rates = { 29.97f, 25f, 23.976f, 59.94f, 30f };
		int[] frames = { -Integer.MAX_VALUE, -3001, -1, 0, 1, 2, 3, 1799, 1800, 17982, 107892, 399999, Integer.MAX_VALUE };
		for (float fps : rates) {
			for (int n : frames) {
				assertNanoRoundTrip(fps, n);
			}
		}
		assertEquals(40000000L, TimeCode.valueOf(25f, false, 1).toTimeUnit().toNanoseconds());
		// At 25 fps a frame is exactly 40 ms; at 29.97 fps it is about 1/29.97 s, which comes out
		// here as 33366700 ns.
		assertEquals(33366700L, TimeCode.valueOf(29.97f, true, 1).toTimeUnit().toNanoseconds());
	}

	/**
	 * Every nanosecond count from a frame's start up to one before the next frame's start must map
	 * back to that frame, so the conversion rounds down within a frame. The check against the next
	 * frame is skipped at Integer.MAX_VALUE, because frames + 1 wraps there.
	 */
	private static void assertNanoRoundTrip(float fps, int frames) {
		TimeCode tc = TimeCode.valueOf(fps, false, frames);
		long nanos = tc.toTimeUnit().toNanoseconds();
		long next = tc.newInstance(frames + 1).toTimeUnit().toNanoseconds();
		String message = fps + " fps, frame " + frames;
		assertEquals(message, frames, TimeCode.valueOf(fps, false, TimeUnit.valueOf(nanos)).toFrames());
		assertEquals(message, frames, TimeCode.valueOf(fps, false, TimeUnit.valueOf(nanos + 500)).toFrames());
		if (frames != Integer.MAX_VALUE) {
			assertEquals(message, frames, TimeCode.valueOf(fps, false, TimeUnit.valueOf(next - 1)).toFrames());
		}
	}

	@Test
	public void subtractionGoesNegativeAndPrintsWithMinus() {
		TimeCode ten = TimeCode.valueOf(29.97f, true, 10);
		TimeCode forty = ten.newInstance(40);
		assertEquals(-30, ten.sub(forty).toFrames());
		// -30 frames is one second of 30 labels, printed as the label of frame 30 with a minus in
		// front.
		assertEquals("-00;00;01;00", ten.sub(forty).toString());
		// 0 - 1800 prints as the label of frame 1800, 00;01;00;02, with a minus in front.
		assertEquals("-00;01;00;02", ten.newInstance(0).sub(ten.newInstance(1800)).toString());
		assertEquals("-00:00:00:01", TimeCode.valueOf(25f, false, 0).sub(TimeCode.valueOf(25f, false, 1)).toString());
		assertEquals(ten, ten.sub(forty).add(forty));
		assertTrue(ten.isBefore(forty) && forty.isAfter(ten) && ten.compareTo(forty) < 0 && forty.compareTo(ten) > 0);
		assertTrue(ten.sub(forty).isBefore(ten.newInstance(0)));
	}
}
