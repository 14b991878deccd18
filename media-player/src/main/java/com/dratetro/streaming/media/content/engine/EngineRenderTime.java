/*
 * Immutable wrapper around a single long render time.
 */
package com.dratetro.streaming.media.content.engine;

public class EngineRenderTime {
	private final long time;

	public EngineRenderTime(final long renderTime) {
		this.time = renderTime;
	}

	public long getTime() {
		return this.time;
	}
}
