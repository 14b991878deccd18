/*
 * Adds to JMF frame-rate control a drop-frame flag and conversion of a frame number into a
 * TimeCode.
 */
package net.lorrerel.GUI.media;

import javax.media.control.FrameRateControl;

import net.lorrerel.wghelpers.timecode.TimeCode;

public interface ExtendedFrameRateControl extends FrameRateControl {
    boolean isDropFrame();

    void setDropFrame(boolean drop);

    TimeCode toTimeCode(int inFrame);
}
