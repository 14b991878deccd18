package net.lorrerel.GUI.media.qt.media.content.audio.mpeg;

/**
 * The handler for the content:audio:* types. It uses the quicktime playback
 * engine.
 *
 */
public class Handler extends net.lorrerel.GUI.media.qt.media.content.video.quicktime.Handler
{

  /**
   * Adds nothing; all behaviour comes from the quicktime video Handler.
   */
  public Handler()
  {
  }
}
