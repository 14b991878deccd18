/*
 * Immutable media time that holds a raw long and the JMF Time built from it as nanoseconds.
 */
package com.dratetro.streaming.media.content.engine;

import javax.media.Time;

public class EngineMediaTime {
	private final long time;
	private final Time mediaTime;

	public EngineMediaTime(final long time) {
		this.time = time;
		this.mediaTime = new Time(time);
	}

	public EngineMediaTime(final Time time) {
		this(time.getNanoseconds());
	}

	public long getTime() {
		return this.time;
	}

	public Time getMediaTime() {
		return this.mediaTime;
	}

	/**
	 * Sums the raw values, so 2000 plus 500 gives 2500.
	 */
	public EngineMediaTime plus(EngineMediaTime playerStartTime) {
		return new EngineMediaTime(this.time + playerStartTime.getTime());
	}
}
