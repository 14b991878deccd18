package net.lorrerel.GUI.media.qt.media.content.rtsp;

/**
 * The handler for the content:rtsp:* types. It uses the quicktime playback
 * engine.
 */
public class Handler extends net.lorrerel.GUI.media.qt.media.content.video.quicktime.Handler
{
}
