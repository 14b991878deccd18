/*
 * Receives engine state transitions and media changes; EngineStateAdapter supplies empty defaults
 * for both.
 */
package com.dratetro.streaming.media.content.engine;

import java.util.EventListener;

public interface EngineStateListener extends EventListener {
	public void stateChanged(final EngineStateChangeEvent e);

	public void mediaChanged(final EngineMediaChangeEvent e);

}
