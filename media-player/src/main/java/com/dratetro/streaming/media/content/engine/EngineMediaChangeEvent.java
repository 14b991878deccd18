/*
 * Immutable event reporting a media change for one segment, with its start and duration, delivered
 * through EngineStateListener.mediaChanged.
 */
package com.dratetro.streaming.media.content.engine;

import java.util.EventObject;

public class EngineMediaChangeEvent extends EventObject {
	/**
	 * PROXY_LENGTH is the only change kind defined.
	 */
	public static enum MediaChange {PROXY_LENGTH};

	private final MediaChange change;
	private final int segmentIndex;
	private final long start;
	private final long duration;
	
	/**
	 * Unlike state events, the source may be any object.
	 */
	public EngineMediaChangeEvent(final Object source, final MediaChange change, final int segmentIndex, long start, long duration) {
		super(source);
		this.change = change;
		this.segmentIndex = segmentIndex;
		this.start = start;
		this.duration = duration;
	}

	public MediaChange getChange() {
		return this.change;
	}

	public int getSegmentIndex() {
		return this.segmentIndex;
	}
	
	public long getStart() {
		return this.start;
	}

	public long getDuration() {
		return this.duration;
	}
}
