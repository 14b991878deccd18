/*
 * No-op EngineStateListener, so subclasses override only the callbacks they need.
 */
package com.dratetro.streaming.media.content.engine;

public abstract class EngineStateAdapter implements EngineStateListener {
	@Override
	public void stateChanged(final EngineStateChangeEvent e) {}
	@Override
	public void mediaChanged(final EngineMediaChangeEvent e) {}
}
