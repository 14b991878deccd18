/*
 * Converts between frame counts, elapsed nanoseconds and timecode labels at a float frame rate.
 * Conversions go through BigDecimal so that frames to time to frames round-trips exactly, and
 * operations on two time codes with different rates compare or convert them through nanoseconds.
 * Drop-frame labels come from frameToLabel and labelToFrame, which count skipped labels per
 * ten-minute block.
 */
package net.lorrerel.wghelpers.timecode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;

/**
 * An immutable frame position (which may be negative) at a frame rate, with a drop-frame flag.
 * <p>
 * Frames map to time as frames * 1e9 / fps, rounded to the nearest nanosecond; a time maps back
 * to the frame it falls in, where a time less than half a nanosecond before a frame boundary
 * counts as that boundary, so frames -> time -> frames is exact. The arithmetic uses the decimal
 * value of the fps float (29.97f as 29.97).
 * <p>
 * Labels ({@link #toString()}) count at the nominal rate round(fps) as HH:MM:SS:FF, or HH;MM;SS;FF
 * for drop-frame, where labels ;00 and ;01 (;00 to ;03 at 60) of every minute not divisible by ten
 * are skipped. Drop-frame skips labels only when the nominal rate is a multiple of 30.
 */
public final class TimeCode implements Comparable<TimeCode> {
	private static final BigDecimal TWO = BigDecimal.valueOf(2);
	private static final BigDecimal NANOS_PER_SECOND = BigDecimal.valueOf(1000000000L);
	/**
	 * 2e9, the denominator of the doubled floor formula used by valueOf from a time.
	 */
	private static final BigDecimal TWO_NANOS_PER_SECOND = BigDecimal.valueOf(2000000000L);

	private final float fps;
	private final boolean dropFrame;
	private final int frames;

	private TimeCode(float fps, boolean dropFrame, int frames) {
		this.fps = fps;
		this.dropFrame = dropFrame;
		this.frames = frames;
	}

	public static TimeCode valueOf(float fps, boolean dropFrame, int frames) {
		return new TimeCode(fps, dropFrame, frames);
	}

	/**
	 * The frame the time falls in.
	 */
	public static TimeCode valueOf(float fps, boolean dropFrame, TimeUnit time) {
		// floor((ns + 0.5) * fps / 1e9), kept integral as (2 ns + 1) * fps / 2e9
		BigDecimal frames = BigDecimal.valueOf(time.toNanoseconds()).multiply(TWO).add(BigDecimal.ONE).multiply(rate(fps))
				.divide(TWO_NANOS_PER_SECOND, 0, RoundingMode.FLOOR);
		// Example at 25 fps: 40,000,000 ns gives (80,000,001 × 25) / 2e9 = 1.0000000125, which
		// floors to frame 1, while 39,999,999 ns floors to frame 0.
		return new TimeCode(fps, dropFrame, frames.intValue());
	}

	/**
	 * Parses "HH:MM:SS:FF", or drop-frame when the text holds a ';' ("HH;MM;SS;FF", "HH:MM:SS;FF"),
	 * with an optional leading '-'. Fields are one or more digits and are not range checked, so
	 * "00:00:00:30" at 25 fps is frame 30; a skipped drop-frame label means the first frame after
	 * the skip.
	 */
	public static TimeCode valueOf(float fps, String text) throws ParseException {
		if (text == null) {
			throw new ParseException("no time code", 0);
		}
		String s = text.trim();
		boolean negative = s.startsWith("-");
		int pos = negative ? 1 : 0;
		// Hours, minutes, seconds and frames, in that order.
		long[] fields = new long[4];
		for (int i = 0; i < fields.length; i++) {
			int start = pos;
			// Reading up to 10 digits lets the check below see a field that is too long; 9 digits
			// keep every field well inside a long.
			while (pos < s.length() && pos - start < 10 && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') {
				fields[i] = fields[i] * 10 + (s.charAt(pos++) - '0');
			}
			if (pos == start || pos - start > 9) {
				throw new ParseException("expected 1 to 9 digits in time code: " + text, start);
			}
			if (i < fields.length - 1) {
				// Every field but the last must be followed by ':' or ';', and either may appear
				// in any position.
				if (pos == s.length() || (s.charAt(pos) != ':' && s.charAt(pos) != ';')) {
					throw new ParseException("expected ':' or ';' in time code: " + text, pos);
				}
				pos++;
			}
		}
		if (pos != s.length()) {
			throw new ParseException("unexpected text after time code: " + text, pos);
		}
		// A single ';' anywhere makes the whole code drop-frame.
		boolean drop = s.indexOf(';') >= 0;
		int nominal = nominal(fps);
		long frames;
		try {
			long seconds = (fields[0] * 60 + fields[1]) * 60 + fields[2];
			// Example "00:01:00;00" at 29.97: nominal 30 and drop 2 give label 1800, which is a
			// skipped label, so it moves to 1802 and then becomes frame 1800.
			frames = labelToFrame(Math.addExact(Math.multiplyExact(seconds, nominal), fields[3]), nominal, drop ? dropped(nominal) : 0);
		} catch (ArithmeticException e) {
			// An overflow is mapped to Long.MAX_VALUE, which then fails the range check below.
			frames = Long.MAX_VALUE;
		}
		// A negative code may reach 2^31, so "-" before the largest label yields Integer.MIN_VALUE
		// exactly.
		if (frames < 0 || frames > (negative ? 1L << 31 : Integer.MAX_VALUE)) {
			throw new ParseException("time code out of range: " + text, 0);
		}
		return new TimeCode(fps, drop, (int) (negative ? -frames : frames));
	}

	public int toFrames() {
		return frames;
	}

	/**
	 * frames * 1e9 / fps, rounded to the nearest nanosecond.
	 */
	public TimeUnit toTimeUnit() {
		return TimeUnit.valueOf(nanos());
	}

	/**
	 * Same frame rate and drop-frame flag, other frame count.
	 */
	public TimeCode newInstance(int frames) {
		return new TimeCode(fps, dropFrame, frames);
	}

	/**
	 * Keeps this frame rate and flag. A time code at another rate counts with its length at this
	 * rate.
	 */
	public TimeCode add(TimeCode other) {
		// Example: adding frame 1 at 25 fps (40 ms) to a 50 fps code adds 2 frames.
		return newInstance(frames + framesAtThisRate(other));
	}

	public TimeCode sub(TimeCode other) {
		return newInstance(frames - framesAtThisRate(other));
	}

	/**
	 * Later in time; at equal frame rates this compares frames, ignoring the drop-frame flag.
	 */
	public boolean isAfter(TimeCode other) {
		return compareTime(other) > 0;
	}

	public boolean isBefore(TimeCode other) {
		return compareTime(other) < 0;
	}

	/**
	 * Orders by time, then frame rate, then drop-frame flag, consistent with equals.
	 */
	@Override
	public int compareTo(TimeCode other) {
		int result = compareTime(other);
		if (result == 0) {
			// Equal times at different rates are ordered by rate so that compareTo returns 0 only
			// where equals is true.
			result = Float.compare(fps, other.fps);
		}
		return result != 0 ? result : Boolean.compare(dropFrame, other.dropFrame);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TimeCode)) {
			return false;
		}
		TimeCode other = (TimeCode) obj;
		return frames == other.frames && dropFrame == other.dropFrame && Float.compare(fps, other.fps) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * Float.hashCode(fps) + Boolean.hashCode(dropFrame)) + frames;
	}

	/**
	 * "HH:MM:SS:FF", or "HH;MM;SS;FF" for drop-frame, with '-' before a negative value. Fields
	 * have at least two digits; hours past 99 take more.
	 */
	@Override
	public String toString() {
		long n = nominal(fps);
		// Widened to long before abs, so Integer.MIN_VALUE becomes positive instead of staying
		// negative.
		long label = Math.abs((long) frames);
		if (dropFrame) {
			// Example at 29.97 with drop-frame: frame 1800 becomes label 1802, printed as
			// 00;01;00;02.
			label = frameToLabel(label, n, dropped(n));
		}
		char separator = dropFrame ? ';' : ':';
		StringBuilder builder = new StringBuilder(12);
		if (frames < 0) {
			builder.append('-');
		}
		// At 25 fps, frame 90000 has label 90000, giving hours 1, minutes 0, seconds 0 and frames
		// 0, so 01:00:00:00.
		appendField(builder, label / (3600 * n)).append(separator);
		appendField(builder, label / (60 * n) % 60).append(separator);
		appendField(builder, label / n % 60).append(separator);
		return appendField(builder, label % n).toString();
	}

	private long nanos() {
		// Example: frame 1 at 29.97 is 1e9 / 29.97 = 33,366,700.03 ns, rounded to 33,366,700.
		return BigDecimal.valueOf(frames).multiply(NANOS_PER_SECOND).divide(rate(fps), 0, RoundingMode.HALF_UP).longValue();
	}

	private int framesAtThisRate(TimeCode other) {
		// At an equal rate the count is used as is; otherwise it goes through nanoseconds and the
		// frame that time falls in.
		return Float.compare(fps, other.fps) == 0 ? other.frames : valueOf(fps, dropFrame, other.toTimeUnit()).frames;
	}

	private int compareTime(TimeCode other) {
		// Time is compared by frames when the rates match, and by rounded nanoseconds otherwise.
		return Float.compare(fps, other.fps) == 0 ? Integer.compare(frames, other.frames) : Long.compare(nanos(), other.nanos());
	}

	/** The exact decimal value of the frame rate. */
	private static BigDecimal rate(float fps) {
		// Float.toString gives the shortest decimal for the float, so 29.97f enters as 29.97
		// rather than its binary expansion.
		return new BigDecimal(Float.toString(fps));
	}

	/** The label rate: round(fps). */
	private static int nominal(float fps) {
		return Math.round(fps);
	}

	/** Labels skipped per minute in drop-frame: 2 at 30, 4 at 60, none unless a multiple of 30. */
	private static long dropped(long nominal) {
		// Nominal 30 gives 2 and nominal 60 gives 4; 24 or 25 give 0, so labels are then counted
		// straight through.
		return nominal % 30 == 0 ? nominal / 15 : 0;
	}

	/** Frame (>= 0) to its position in nominal counting. */
	private static long frameToLabel(long frame, long nominal, long drop) {
		if (drop == 0) {
			return frame;
		}
		// At 30, a ten-minute block holds 17,982 frames and a later minute 1,798, because labels
		// are skipped in 9 of every 10 minutes.
		long perTenMinutes = 600 * nominal - 9 * drop;
		long perMinute = 60 * nominal - drop;
		long rest = frame % perTenMinutes;
		// Example at 30: frame 1799 has rest 1799 and (1797 / 1798) = 0, so label 1799
		// (00;00;59;29); frame 1800 adds 2, giving 1802.
		return frame + 9 * drop * (frame / perTenMinutes) + (rest < drop ? 0 : drop * ((rest - drop) / perMinute));
	}

	/** Inverse of frameToLabel; a skipped label moves on to the first label after the skip. */
	private static long labelToFrame(long label, long nominal, long drop) {
		if (drop == 0) {
			return label;
		}
		long perMinute = 60 * nominal;
		long minutes = label / perMinute;
		// Only minutes not divisible by ten skip labels; a label inside the skip moves to the
		// first label after it.
		if (minutes % 10 != 0 && label % perMinute < drop) {
			label += drop - label % perMinute;
		}
		// Subtracts the labels skipped in the minutes before this one, counting nine for each full
		// ten minutes.
		return label - drop * (minutes - minutes / 10);
	}

	private static StringBuilder appendField(StringBuilder builder, long value) {
		// Pads to two digits; values of 100 and up, such as hours past 99, print in full.
		return (value < 10 ? builder.append('0') : builder).append(value);
	}
}
