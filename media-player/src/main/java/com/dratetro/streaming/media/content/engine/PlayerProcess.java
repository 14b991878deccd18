package com.dratetro.streaming.media.content.engine;

/**
* Common interface for media engine state management.
*/
public interface PlayerProcess {

  /**
   * Only one listener is held; a new one replaces the old.
   */
  void setListener(PlayerProcessListener listener);
}
