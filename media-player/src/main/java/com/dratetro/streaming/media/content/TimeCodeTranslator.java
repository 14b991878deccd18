package com.dratetro.streaming.media.content;

import java.text.ParseException;

import javax.media.Time;

import net.lorrerel.wghelpers.timecode.TimeCode;
import net.lorrerel.wghelpers.timecode.TimeUnit;

/**
 * TimeCodeTranslator is used to translate nanoseconds to time code and vice versa.
 *
 */
public class TimeCodeTranslator {

	/**
	 * The frame rate and drop-frame flag are fixed at construction, and every conversion in this
	 * class depends on them.
	 */
	private float fps = 0.0f;
	private boolean dropframe;

	/**
	 * @param fps
	 * @param dropFrame
	 */
	public TimeCodeTranslator(float fps, boolean dropFrame) {
		this.fps = fps;
		this.dropframe = dropFrame;
	}

	/**
	 * Returns a TimeCode based on the passed in time in nano.
	 * @param time
	 * @return
	 */
	public TimeCode toTimeCodeFromNano(long time) {
		return TimeCode.valueOf(fps, dropframe, TimeUnit.valueOf(time));
	}

	/**
	 * Returns a TimeCode based on the passed in time in Time object.
	 * @param time
	 * @return
	 */
	public TimeCode toTimeCodeFromNano(Time time) {
		return this.toTimeCodeFromNano(time.getNanoseconds());
	}

	/**
	 * get the length of a single frame in nano.
	 * @return
	 */
	public long getFrameLength() {
		// With a frame of 40,000,000 ns, which is 25 fps, every frame-based result is a multiple
		// of that value.
		return this.toTimeFromFrames(1);
	}

	/**
	 * Converts media time to render time by adding the offset time.
	 * @param mediaTime
	 * @param offsetTime
	 * @return
	 */
	public long convertMediaTimeToRenderTime(long mediaTime, long offsetTime) {
		return this.addTimes(mediaTime, offsetTime);
	}

	/**
	 * Adds the offsetTime to the time.
	 * @param time
	 * @param offsetTime
	 * @return result of adding two time
	 */
	public long addTimes(long time, long offsetTime) {
		// Both operands are converted to TimeCode at this rate, so the sum is what TimeCode.add
		// gives, not plain long addition.
		TimeCode time1 = this.toTimeCodeFromNano(time);
		TimeCode time2 = this.toTimeCodeFromNano(offsetTime);
		TimeCode result = time1.add(time2);
		return result.toTimeUnit().toNanoseconds();
	}

	/**
	 * Converts render time to media time by subtracting the offset time.
	 *
	 * It is just using the reverse rules of "convertMediaTimeToRenderTime()"
	 * @param renderTime
	 * @param offsetTime
	 * @return
	 */
	public long convertRenderTimeToMediaTime(long renderTime, long offsetTime) {
		return this.subtractTime(renderTime, offsetTime);
	}

	/**
	 * Subtracts the offsetTime from the time.
	 * @param time1
	 * @param time2
	 * @return result of subtracting two time
	 */
	public long subtractTime(long time1, long time2) {
		// Same route as addTimes, so the difference is whatever TimeCode.sub yields at this frame
		// rate.
		TimeCode newTime = this.toTimeCodeFromNano(time1);
		TimeCode offsetTime = this.toTimeCodeFromNano(time2);
		TimeCode result = newTime.sub(offsetTime);
		return result.toTimeUnit().toNanoseconds();
	}

	/**
	 * Decrease a specific number of frames from input time
	 * @param time in Nanosecond
	 * @param frameNumber
	 * @return time in Nanosecond
	 */
	public long subtractFramesFromTimeInNano(long time, int frameNumber) {
		TimeCode newTime = this.toTimeCodeFromNano(time);
		TimeCode offsetTime = this.toTimeCodeFromFrames(frameNumber);
		return subtractTimes(newTime, offsetTime);
	}

	/**
	 * subtract two time codes objects
	 * @param timeOne
	 * @param timeTwo
	 * @return
	 */
	public static long subtractTimes(TimeCode timeOne, TimeCode timeTwo) {
		// Static and independent of this instance's rate; the two TimeCodes carry their own
		// settings.
		TimeCode result = timeOne.sub(timeTwo);
		return result.toTimeUnit().toNanoseconds();
	}

	/**
	 * Builds a timecode for the given number of frames
	 * @param duration
	 * @return the timecode time that represents this frame
	 */
	public TimeCode toTimeCodeFromFrames(int duration) {
		return TimeCode.valueOf(this.fps, this.dropframe, duration);
	}

	/**
	 * generate TimeCode from Time code string
	 * value like "00:01:00:00"
	 * @param time
	 * @return
	 * @throws ParseException
	 */
	public TimeCode toTimeCodeFromString(String time) throws ParseException {
		// Unlike the other factories, this one is given no drop-frame flag.
		return TimeCode.valueOf(this.fps, time);
	}

	/**
	 * Builds a time (in nanoseconds) for the given number of frames
	 * @param duration
	 * @return time in nano
	 */
	public long toTimeFromFrames(int duration) {
		TimeCode result = this.toTimeCodeFromFrames(duration);
		return result.toTimeUnit().toNanoseconds();
	}

	/**
	 * Builds a timecode for the given time after rounding it to the nearest frame boundary.
	 * @param time
	 * @return
	 */
	public TimeCode toTimeCodeFromNanoWithRounding(long time) {
		// Example with a 40,000,000 ns frame: 100,000,000 ns is 2.5 frames, Math.round gives 3,
		// and the result is 120,000,000 ns.
		long nanosInAFrame = this.getFrameLength();

		// round to nearest frame using the frame length
		return this.toTimeCodeFromFrames((int) Math.round((double) time / nanosInAFrame));
	}

	public float getFps() {
		return this.fps;
	}

	public boolean isDropframe() {
		return this.dropframe;
	}
}
