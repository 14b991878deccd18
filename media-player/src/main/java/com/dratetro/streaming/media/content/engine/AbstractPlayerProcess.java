/*
 * Base for player processes that pass exceptions and lifecycle notices (initialized, prefetched,
 * timeout) to a single PlayerProcessListener. Subclasses call the protected helpers. setListener
 * must run before any helper, since each one dereferences the listener.
 */
package com.dratetro.streaming.media.content.engine;

import com.dratetro.streaming.media.content.engine.processor.ProcessorTargetState;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.ResourceUnavailableException;

public abstract class AbstractPlayerProcess implements PlayerProcess {

	private static final Logger LOG = Logger.getLogger(AbstractPlayerProcess.class.getName());

	/**
	 * Volatile, so a listener set on one thread is seen by the thread that fires notifications.
	 */
	private volatile PlayerProcessListener listener;

	@Override
	public void setListener(PlayerProcessListener listener) {
		this.listener = listener;
	}

	protected void handleException(Exception e, final ProcessorTargetState targetState) {
		this.listener.handleException(e, targetState);
	}

	protected void handleException(ResourceUnavailableException e, ProcessorTargetState state, Level logLevel) {
		this.listener.handleException(e, state, logLevel);
	}

	protected void fireInitialized() {
		this.listener.initialized(this);
	}

	/**
	 * Reports prefetch completion through the listener's started callback.
	 */
	protected void firePrefetched() {
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.finest("++++++++++++++++++++ firePrefetched");
		}
		this.listener.started(this);
	}

	protected void fireTimeout() {
		this.listener.timeout(this);
	}

}
