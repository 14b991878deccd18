/*
 * Subclasses the shared content Handler under the rtsp package and adds no members.
 */
package com.dratetro.streaming.media.content.rtsp;

public class Handler extends com.dratetro.streaming.media.content.Handler {
}
