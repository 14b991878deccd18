package net.lorrerel.GUI.media.qt.media.content.unknown;

/**
 * Tries to handle the content:unknown:* types, in whatever way is possible.
 * It uses the quicktime playback engine.
 */
public class Handler extends net.lorrerel.GUI.media.qt.media.content.video.quicktime.Handler
{
}
