/*
 * Marker type for objects that may be sources of engine state events.
 */
package com.dratetro.streaming.media.content.engine;

public interface EngineEventSource {

}
