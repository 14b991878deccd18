/*
 * Checked exception thrown by the NativeRtspProcessor constructor when its library flag is false.
 */
package com.dratetro.streaming.media.content;

public class NativeRtspProcessorException extends Exception {
	public NativeRtspProcessorException(String msg) {
		super(msg);
	}
}
