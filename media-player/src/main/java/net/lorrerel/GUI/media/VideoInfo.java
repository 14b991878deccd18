/*
 * Immutable frame rate, drop-frame flag and frame offset used to turn frame counts into TimeCode
 * values. toTimeCode converts a raw count. toDisplayTimeCode adds the offset first, so with an
 * offset of 100, frame 0 displays as the timecode of frame 100.
 */
package net.lorrerel.GUI.media;

import net.lorrerel.common.ToStringHelper;
import net.lorrerel.wghelpers.timecode.TimeCode;

public final class VideoInfo {
    private final float frameRate;
    private final boolean dropFrame;
    private final int timeCodeOffset;

    public VideoInfo (float frameRate, boolean dropFrame) {
        this (0, frameRate, dropFrame);
    }

    public VideoInfo (int timeCodeOffset, float frameRate, boolean dropFrame) {
        // Only negative rates are refused. A rate of zero is accepted.
        if (frameRate < 0) {
            throw new IllegalArgumentException ("frameRate < 0:" + frameRate);
        }

        this.frameRate = frameRate;
        this.dropFrame = dropFrame;
        this.timeCodeOffset = timeCodeOffset;
    }

    public float getFrameRate () {
        return frameRate;
    }

    public boolean isDropFrame () {
        return dropFrame;
    }

    public TimeCode toDisplayTimeCode (int frames) {
       	return toTimeCode (frames + timeCodeOffset);
    }
    
    public TimeCode toTimeCode (int frames) {
        return TimeCode.valueOf (frameRate, dropFrame, frames);
    }

    public int getTimeCodeOffset () {
        return timeCodeOffset;
    }

    @Override
    public String toString () {
        return new ToStringHelper (this)
                       .appendProperties (this)
                       .toString ();
    }
}
