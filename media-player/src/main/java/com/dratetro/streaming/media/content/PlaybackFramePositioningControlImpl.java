/*
 * Adapts frame-based positioning to a Handler. Frame and time conversion is passed straight to the
 * handler. seek sets an absolute media time. skip moves relative to the current media time, but
 * only to a target between zero and the handler's duration.
 */
package com.dratetro.streaming.media.content;

import java.awt.Component;
import java.util.logging.Logger;

import javax.media.MediaTimeSetEvent;
import javax.media.Time;
import javax.media.control.FramePositioningControl;

public class PlaybackFramePositioningControlImpl implements
        FramePositioningControl {

    private static final Logger LOG = Logger
            .getLogger(PlaybackFramePositioningControlImpl.class.getName());
    private final Handler handler;

    public PlaybackFramePositioningControlImpl(final Handler handler) {
        this.handler = handler;
    }

    /**
     * Frame -1 sets TIME_UNKNOWN instead of a mapped time. The requested frame is returned
     * unchanged, whatever time the handler ends up at.
     */
    public int seek(final int frame) {
        LOG.fine("Processing buffer: SEEKING");
        Time newTime = Time.TIME_UNKNOWN;
        // -1 leaves the media time unknown
        if (frame != -1) {
            newTime = this.mapFrameToTime(frame);
        }
        this.handler.setMediaTime(newTime);
        return frame;
    }

    /**
     * Zero frames returns at once. Otherwise the frame count is mapped to a time offset and added
     * to the current time. For example, with an offset of 200 ms and a current time of 1 s, the
     * target is 1.2 s. If the duration is 1.1 s, this returns 0 and nothing moves.
     */
    public int skip(final int frames) {
        if (frames == 0) {
            return 0;
        }
        // Keeps the read of the current time and the later set together, with respect to other
        // skip calls on this object.
        synchronized (this) {
            final Time offsetTime = this.mapFrameToTime(frames);
            final Time currentTime = this.handler.getMediaTime();
            final long nanosecs = currentTime.getNanoseconds()
                    + offsetTime.getNanoseconds();

            if (nanosecs < 0 || this.handler.getDuration().getNanoseconds() < nanosecs) {
                return 0;
            }

            this.handler.stop();
            final Time nextFrameStepTime = new Time(nanosecs);
            this.handler.controllerUpdate(new MediaTimeSetEvent(this.handler, nextFrameStepTime));
            this.handler.setMediaTime(nextFrameStepTime);
            this.handler.stop();
        }
        return frames;
    }

    public Time mapFrameToTime(final int frame) {
        return this.handler.mapFrameToTime(frame);
    }

    public int mapTimeToFrame(final Time mediaTime) {
        return this.handler.mapTimeToFrame(mediaTime);
    }

    /**
     * No visual component is offered.
     */
    public Component getControlComponent() {
        return null;
    }
}
