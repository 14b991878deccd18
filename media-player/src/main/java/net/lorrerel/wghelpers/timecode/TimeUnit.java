/*
 * Holds a nanosecond count fixed at creation through valueOf and returns it unchanged from
 * toNanoseconds, accepting any long, negative values included.
 */
package net.lorrerel.wghelpers.timecode;

/**
 * An immutable length of time in nanoseconds.
 */
public final class TimeUnit {
	private final long nanoseconds;

	private TimeUnit(long nanoseconds) {
		this.nanoseconds = nanoseconds;
	}

	public static TimeUnit valueOf(long nanoseconds) {
		return new TimeUnit(nanoseconds);
	}

	public long toNanoseconds() {
		return nanoseconds;
	}
}
