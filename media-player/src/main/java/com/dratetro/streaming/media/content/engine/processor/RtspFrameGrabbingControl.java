/*
 * Grabs single video frames through a playback engine controller. The frame-number variant opens
 * the controller if needed and converts the frame to seconds at the media's video frame rate; the
 * other grabs at the controller's current media time. Both return a copy of the grabbed buffer
 * with end-of-media cleared, and a null buffer is returned as null.
 */
package com.dratetro.streaming.media.content.engine.processor;

import com.dratetro.streaming.media.content.engine.PlaybackEngineControllerImpl;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

import javax.media.Buffer;
import javax.media.Time;

import net.lorrerel.GUI.media.ExtendedFrameGrabbingControl;
import net.lorrerel.wghelpers.timecode.TimeCode;

public class RtspFrameGrabbingControl implements ExtendedFrameGrabbingControl
{
    private static final Logger LOG = Logger.getLogger(RtspFrameGrabbingControl.class.getName());

    private final PlaybackEngineControllerImpl playbackEngineController;

    public RtspFrameGrabbingControl(final PlaybackEngineControllerImpl playbackEngineController)
    {
        if (playbackEngineController == null)
        {
            throw new NullPointerException("PlaybackEngineImpl");
        }
        this.playbackEngineController = playbackEngineController;
    }

    public Buffer grabFrame(final int frame) throws InterruptedException
    {
        try
        {
            // The open check and the open share the controller's monitor, so two grabs
            // synchronized on it cannot both open it.
            synchronized (playbackEngineController)
            {
                if (!playbackEngineController.isOpen())
                {
                    playbackEngineController.open();
                }
            }

            // This time code is built only for the log line below.
            final TimeCode tc = TimeCode.valueOf((float) playbackEngineController.getMediaInfo().getVideoFps(), playbackEngineController.getMediaInfo().isVideoIsDropFrame(),
                    frame);
            LOG.fine("grabFrame at : " + tc);

            // Aims a tenth of a frame past the frame's start rather than at its boundary; frame 50
            // at 25 fps gives 50.1 / 25 = 2.004 s.
            double time = (frame + 0.1) / playbackEngineController.getMediaInfo().getVideoFps();
            final Buffer buffer = playbackEngineController.grabVideoBufferAt(new Time(time));
            return copyBuffer(buffer);
        }
        catch (Exception e)
        {
            // Every failure, including one from open, leaves as InterruptedException holding only
            // the message.
            throw new InterruptedException(e.getLocalizedMessage());
        }
    }

    public Buffer grabFrame()
    {
        try
        {
            final Buffer buffer = playbackEngineController.grabVideoBufferAt(playbackEngineController.getMediaTime());
            return copyBuffer(buffer);
        }
        catch (InterruptedException e)
        {
            // Failures return null instead of throwing; the interrupt stays visible to the caller.
            Thread.currentThread().interrupt();
            return null;
        }
        catch (InvocationTargetException e)
        {
            return null;
        }
    }

    private Buffer copyBuffer(final Buffer buffer)
    {
        if (buffer != null)
        {
            final Buffer copy = new Buffer();
            copy.copy(buffer);
            // Clearing EOM on the copy means a single grabbed frame is never reported as end of
            // media.
            copy.setEOM(false);
            return copy;
        }
        else
        {
            return buffer;
        }
    }

    public Component getControlComponent()
    {
        return null;
    }
}
