/*
 * Immutable event carrying an engine state, the media time it applies to and an optional message.
 */
package com.dratetro.streaming.media.content.engine;

import java.util.EventObject;

import javax.media.Time;

public class EngineStateChangeEvent extends EventObject {
	private final EngineState state;
	private final Time mediaTime;
	private final String message;

	/**
	 * Leaves message null; the four-argument form attaches text.
	 */
	public EngineStateChangeEvent(final EngineEventSource source, final EngineState state, final Time mediaTime) {
		super(source);
		this.state = state;
		this.mediaTime = mediaTime;
		this.message = null;
	}
	
	public EngineStateChangeEvent(final EngineEventSource source, final EngineState state, final Time mediaTime, final String message) {
		super(source);
		this.state = state;
		this.mediaTime = mediaTime;
		this.message = message;
	}

	public EngineState getState() {
		return this.state;
	}

	public Time getMediaTime() {
		return this.mediaTime;
	}
	
	public String getMessage() {
		return this.message;
	}

	@Override
	public String toString() {
		// Shows only the state name, leaving out the time and message.
		return this.state.toString();
	}
	
	@Override
	public EngineEventSource getSource() {
		// The cast cannot fail, because both constructors accept only an EngineEventSource.
		return (EngineEventSource)super.getSource();
	}
}
