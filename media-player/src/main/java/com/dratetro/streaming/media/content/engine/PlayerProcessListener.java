/*
 * Callbacks by which a PlayerProcess reports initialization, start, stop and timeout. Exceptions
 * are reported with the ProcessorTargetState being reached, and one variant also gives a log
 * level.
 */
package com.dratetro.streaming.media.content.engine;

import com.dratetro.streaming.media.content.engine.processor.ProcessorTargetState;

import java.util.logging.Level;

public interface PlayerProcessListener {

  void initialized(PlayerProcess process);

  void stopped(PlayerProcess process);

  void started(PlayerProcess process);

  void handleException(Exception e, ProcessorTargetState state);

  void handleException(Exception exception, ProcessorTargetState target, Level logLevel);

  void timeout(PlayerProcess process);
}
