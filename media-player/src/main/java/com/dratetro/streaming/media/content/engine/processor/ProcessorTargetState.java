/*
 * Holds one immutable processor target: setup, start at a render time, stop at a render time, or a
 * full stop. The private constructors are reached only through the four factory methods, all of
 * which leave useWaitState true. await lets the owner of a state confirm it under the playback
 * engine's monitor, and for stop targets it fires a Stopped state change from there. equals and
 * hashCode compare all four values, and isFullStopState recognises the Long.MIN_VALUE time the
 * full-stop factory uses.
 */
package com.dratetro.streaming.media.content.engine.processor;

import com.dratetro.streaming.media.content.engine.EngineRenderTime;
import com.dratetro.streaming.media.content.engine.EngineState;
import com.dratetro.streaming.media.content.engine.PlaybackEngineImpl;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import net.lorrerel.common.ToStringHelper;
import net.lorrerel.wghelpers.timecode.TimeCode;

/**
 * Utility class helping to make the proper settings for the intended target state. It takes the states - stop, setup,
 * start.
 */
public final class ProcessorTargetState
{
    private static final Logger LOG = Logger.getLogger(ProcessorTargetState.class.getName());
    private final EngineRenderTime renderTime;
    private final boolean started;
    private final boolean setupPhase;
    private final PlaybackEngineImpl playbackEngine;
    private final boolean useWaitState;

    private static final int TIMEOUT = 30;

    private ProcessorTargetState(final PlaybackEngineImpl playbackEngine, final boolean setupPhase, final boolean started, final EngineRenderTime renderTime,
            boolean useWaitState)
    {
        this.playbackEngine = playbackEngine;
        this.setupPhase = setupPhase;
        this.started = started;
        this.renderTime = renderTime;
        this.useWaitState = useWaitState;
    }

    private ProcessorTargetState(final PlaybackEngineImpl playbackEngine, final boolean setupPhase, final boolean started, final EngineRenderTime renderTime)
    {
        this(playbackEngine, setupPhase, started, renderTime, true);
    }

    public static ProcessorTargetState createSetupInstance(final PlaybackEngineImpl playbackEngine)
    {
        // Setup uses a render time of -1, not Long.MIN_VALUE, so isFullStopState is false for it.
        return new ProcessorTargetState(playbackEngine, true, false, new EngineRenderTime(-1));
    }

    public static ProcessorTargetState createStartAtInstance(final PlaybackEngineImpl playbackEngine, final EngineRenderTime renderTime)
    {
        return new ProcessorTargetState(playbackEngine, false, true, renderTime);
    }

    public static ProcessorTargetState createStopAtInstance(final PlaybackEngineImpl playbackEngine, final EngineRenderTime renderTime)
    {
        return new ProcessorTargetState(playbackEngine, false, false, renderTime);
    }

    public static ProcessorTargetState createFullStopInstance(final PlaybackEngineImpl playbackEngine)
    {
        // Long.MIN_VALUE is the full-stop marker; a stop-at instance built with that same time is
        // equal to this one and also reports isFullStopState.
        return new ProcessorTargetState(playbackEngine, false, false, new EngineRenderTime(Long.MIN_VALUE));
    }

    public boolean await(final ProcessorTargetState targetState) throws BrokenBarrierException, TimeoutException
    {
        // Compared by reference, not by equals, so an equal but distinct instance gets false and
        // nothing is logged or fired.
        if (targetState != this)
        {
            return false;
        }
        if (isSetupPhase())
        {
            // Each branch takes the engine's monitor, so await waits until no other thread holds
            // it before returning.
            synchronized (playbackEngine)
            {
                LOG.fine("setupBarrier done");
            }
        }
        else
        {
            if (started)
            {
                synchronized (playbackEngine)
                {
                    LOG.fine("startBarrier done");
                }
            }
            else
            {
                synchronized (playbackEngine)
                {
                    LOG.fine("!!!!!!!!!!!!! stopBarrier done with time " + playbackEngine.toTimeCode(playbackEngine.getRenderTime()));
                    // The Stopped event carries the engine's current render time, not this state's
                    // renderTime, so a full stop reports where the engine actually is.
                    playbackEngine.fireEngineStateChanged(playbackEngine.getRenderTime(), EngineState.Stopped);
                }
            }
        }
        return true;
    }

    public boolean useWaitState()
    {
        return useWaitState;
    }

    public boolean isStarted()
    {
        return started;
    }

    public EngineRenderTime getRenderTime()
    {
        return renderTime;
    }

    public boolean isSetupPhase()
    {
        return setupPhase;
    }

    public String toString()
    {
        final ToStringHelper helper = new ToStringHelper(this);
        helper.append(started);
        TimeCode tc = null;
        try
        {
            // Any exception from the conversion is printed and a null time code is appended, so
            // toString itself does not fail on it.
            tc = playbackEngine.toTimeCode(renderTime);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        helper.append(tc);
        helper.append(setupPhase);
        return helper.toString();
    }

    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final ProcessorTargetState that = (ProcessorTargetState) o;

        if (setupPhase != that.setupPhase)
        {
            return false;
        }
        if (started != that.started)
        {
            return false;
        }
        // Render times are compared by value, as hashCode folds them, so distinct objects with
        // the same time are equal.
        if (renderTime.getTime() != that.renderTime.getTime())
        {
            return false;
        }
        if (useWaitState != that.useWaitState)
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        // Folds the 64-bit time into 32 bits by XOR of its halves; for time 0x100000002 the halves
        // 1 and 2 give 3, before the three flags are mixed in with factor 31.
        int result = (int) (renderTime.getTime() ^ (renderTime.getTime() >>> 32));
        result = 31 * result + (started ? 1 : 0);
        result = 31 * result + (setupPhase ? 1 : 0);
        result = 31 * result + (useWaitState ? 1 : 0);
        return result;
    }

    public boolean isFullStopState()
    {
        return renderTime.getTime() == Long.MIN_VALUE;
    }
}
