/*
 * Reuses the base content Handler unchanged under this package.
 */
package com.dratetro.streaming.media.content.avid.streaming;

public class Handler extends com.dratetro.streaming.media.content.Handler {
}
