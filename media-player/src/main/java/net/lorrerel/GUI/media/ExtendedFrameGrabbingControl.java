/*
 * Adds to JMF frame grabbing a grab of one numbered frame that can be interrupted.
 */
package net.lorrerel.GUI.media;

import javax.media.Buffer;
import javax.media.control.FrameGrabbingControl;

public interface ExtendedFrameGrabbingControl extends FrameGrabbingControl {
    Buffer grabFrame(int frame) throws InterruptedException;
}
