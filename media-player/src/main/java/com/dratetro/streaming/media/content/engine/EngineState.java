/*
 * Lifecycle states carried by EngineStateChangeEvent, from Setup through Closed or Failure.
 */
package com.dratetro.streaming.media.content.engine;

public enum EngineState {
	Setup,
	Ready,
	Starting,
	Started,
	Stopped,
	StoppedAt,
	EOM,
	Closed, 
	Failure,
	Prefetching,
	Prefetched,
		;
}
