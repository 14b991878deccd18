/*
 * Holds a stream's video properties (frame rate, drop-frame flag, frame size, sample aspect ratio)
 * and its audio properties as int arrays of channel counts and sample rates. An instance starts
 * from createDefaultInstance with placeholder video values and is then filled through setters. It
 * is the argument of RtspProcessor.readMediaInfo and getStreamMetadata, and createClone gives a
 * copy with separate arrays.
 */
package com.dratetro.streaming.media.content;

import org.apache.commons.lang.ArrayUtils;

public class MediaInfo {
	
	/**
	 * Every construction path runs the private constructor, which overwrites these four defaults.
	 */
	private volatile double videoFps = 25.0;
	private volatile boolean videoIsDropFrame = false;
	private volatile int videoHeight = 288;
	private volatile int videoWidth = 352;
	private volatile int aspectNumerator;
	private volatile int aspectDenominator;

	/**
	 * Null until set. Getters and setters pass the array reference itself, so later changes to
	 * that array show up here; only createClone copies.
	 */
	private volatile int[] numChannels;
	private volatile int[] audioSampleRates;
	
	/**
	 * Hidden constructor for internal use
	 */
	private MediaInfo(double videoFps, int videoWidth, int videoHeight,
			boolean videoIsDropFrame) {
		super();
		this.videoFps = videoFps;		
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.videoIsDropFrame = videoIsDropFrame;
	}

	/**
	 * Factory for a dummy instance 
	 */
	public static MediaInfo createDefaultInstance(float fps) {
		// Any fps other than exactly 25 counts as drop-frame at 352x240: 25 gives 352x288 and
		// false, while 29.97 or 30 gives 352x240 and true.
		boolean videoIsDropFrame = fps != 25;
		int videoHeight = fps == 25 ? 288 : 240;
		int videoWidth = 352;
		return new MediaInfo(fps, videoWidth, videoHeight, videoIsDropFrame);
	}

	public int[] getAudioSampleRates() {
		return audioSampleRates;
	}

	public void setAudioSampleRates(int[] audioSampleRates) {
		this.audioSampleRates = audioSampleRates;
	}

	public double getVideoFps() {
		return videoFps;
	}

	public void setVideoFps(int numerator) {
		// The argument is the rate times 1000, so 29970 gives 29.97; the 1.0 factor keeps the
		// division in floating point.
		this.videoFps = numerator * 1.0 / 1000;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	/**
	 * Each field is volatile on its own, so another thread may see the new width with the old
	 * height.
	 */
	public void setVideoSize(int width, int height ) {
		this.videoWidth = width;
		this.videoHeight = height;
	}
	
	public void setVideoSampleAspectRatio(int num, int denom) {
		this.aspectDenominator = denom;
		this.aspectNumerator = num;
	}
	
	public int getAspectDenominator() {
		return aspectDenominator;
	}

	public int getAspectNumerator() {
		return aspectNumerator;
	}

	public boolean isVideoIsDropFrame() {
		return videoIsDropFrame;
	}

	public void setVideoIsDropFrame(boolean videoIsDropFrame) {
		this.videoIsDropFrame = videoIsDropFrame;
	}

	public int[] getNumChannels() {
		return numChannels;
	}

	public void setNumChannels(int[] numChannels) {
		this.numChannels = numChannels;
	}

	public MediaInfo createClone() {
		final MediaInfo clone = new MediaInfo(videoFps, videoWidth, videoHeight, isVideoIsDropFrame());
		clone.aspectNumerator = aspectNumerator;
		clone.aspectDenominator = aspectDenominator;
		// ArrayUtils.clone returns null for null, so unset arrays stay unset in the copy.
		clone.audioSampleRates = ArrayUtils.clone(audioSampleRates);
		clone.numChannels = ArrayUtils.clone(numChannels);
		return clone;
	}
	
	@Override
	public String toString() {
		return "MediaInfo{" +
				"videoFps=" + videoFps +
				", videoIsDropFrame=" + videoIsDropFrame +
				", videoHeight=" + videoHeight +
				", videoWidth=" + videoWidth +
				", aspectNumerator=" + aspectNumerator +
				", aspectDenominator=" + aspectDenominator +
				", numChannels=" + ArrayUtils.toString(numChannels) +
				", audioSampleRate=" + ArrayUtils.toString(audioSampleRates) +
				'}';
	}
}
