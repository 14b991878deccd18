/*
 * Drives a playback engine controller through the JMF Player contract: public calls record a
 * target state and sometimes a target media time, and checkNextTransition compares these targets
 * with the current state and queues at most one engine task (open, start, stop or seek) on the
 * media queue. The engine answers through the inner listener, which records the reported media
 * time, moves the master clock, sets the player state, forwards JMF controller events to
 * registered listeners and runs checkNextTransition again, so the player climbs toward its target
 * one engine report at a time. setSource must come before realize, because it installs the
 * controls and registers the engine listener. deallocate or close unregisters that listener,
 * closes the engine and shuts the queue down; a later setSource replaces a shut-down queue.
 */
package com.dratetro.streaming.media.content;

import com.dratetro.streaming.media.content.audio.ClientMixer;
import com.dratetro.streaming.media.content.engine.EngineMediaChangeEvent;
import com.dratetro.streaming.media.content.engine.EngineState;
import com.dratetro.streaming.media.content.engine.EngineStateChangeEvent;
import com.dratetro.streaming.media.content.engine.EngineStateListener;
import com.dratetro.streaming.media.content.engine.PlaybackEngineControllerImpl;
import com.dratetro.streaming.media.content.engine.PlayerOverlayInformationProvider;
import com.dratetro.streaming.media.content.engine.PlayerSource;
import com.dratetro.streaming.media.content.engine.ProxyLengthUpdateEvent;
import com.dratetro.streaming.media.content.engine.processor.RtspFrameGrabbingControl;
import com.sun.media.BasicClock;
import com.sun.media.ui.DefaultControlPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.ClockStoppedException;
import javax.media.Control;
import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DeallocateEvent;
import javax.media.Duration;
import javax.media.DurationUpdateEvent;
import javax.media.EndOfMediaEvent;
import javax.media.GainControl;
import javax.media.IncompatibleSourceException;
import javax.media.IncompatibleTimeBaseException;
import javax.media.MediaTimeSetEvent;
import javax.media.NotPrefetchedError;
import javax.media.NotRealizedError;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.ResourceUnavailableException;
import javax.media.StartEvent;
import javax.media.StopAtTimeEvent;
import javax.media.StopEvent;
import javax.media.Time;
import javax.media.TimeBase;
import javax.media.TransitionEvent;
import javax.media.protocol.DataSource;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.lorrerel.GUI.media.MediaQueue;
import net.lorrerel.wghelpers.timecode.TimeCode;
import net.lorrerel.wghelpers.timecode.TimeUnit;

/**
 * The {@code Handler} implements the {@link Player} interface using a
 * {@link PlaybackEngineControllerImpl} to perform low-level streaming
 * operations. Engine operations are queued and executed asynchronously;
 * engine state changes drive the {@code Handler}'s state.
 * <br/>
 * Note that the following operations are not supported:
 * <ul>
 * <li>Setting rate</li>
 * <li>Adding or removing controllers</li>
 * </ul>
 */

public class Handler implements Player, ControllerListener {

    /**
     * Default logger
     */
    private static final Logger LOG = Logger.getLogger(Handler.class.getName());
    
    /*
     * === Handler instantiation fields ===
     */

    private final PlaybackEngineControllerImpl playbackEngineController;
    /**
     * Clock for the clock-style queries (media nanoseconds, sync time, stop time, time base);
     * engine reports and seeks stop it and reset its media time, and the multi-step stop-then-set
     * sequences lock on it so they do not interleave.
     */
    private final BasicClock masterClock = new BasicClock();
    /**
     * Rebuilt by each setSource; a copy-on-write list lets getControls and getControl iterate
     * while deallocate clears it.
     */
    private final List<Control> controls = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write so controllerUpdate can iterate while listeners are added or removed from
     * other threads.
     */
    private final List<ControllerListener> controllerListeners = new CopyOnWriteArrayList<>();
    /*
     * === State fields ===
     */
    private volatile int state = Unrealized;
    /**
     * State the player is moving toward; checkNextTransition compares it with state and relies on
     * the ascending order of the JMF state constants (Unrealized < Realizing < Realized <
     * Prefetching < Prefetched < Started).
     */
    private volatile int targetState = Unrealized;

    //this time could be needed to queue a new seek
    private volatile Time targetMediaTime;
    //last media time reported by the engine
    private volatile Time lastMediaTime;

    /*
     * === Optimizations fields ===
     */
    private Component controlComp;
    /**
     * Held as a field so deallocate removes the very instance that setSource registered.
     */
    private final EngineStateListener engineStateListener;
    
    /**
     * Read only by the assertion in setMediaTime.
     */
    private volatile boolean deallocated = false;
    /**
     * getAndSet lets close run deallocate at most once, even from concurrent calls; a direct
     * deallocate does not set it.
     */
    private final AtomicBoolean closed=new AtomicBoolean(false);

    /**
     * Not final: deallocate shuts this queue down and setSource swaps in a new one when it finds
     * it shut down.
     */
    private MediaQueue mediaQueue;

    /**
     * Black panel handed to the engine controller at construction; returned by getVisualComponent
     * in every state.
     */
    private JComponent visualComponent;

    /**
     * True only when the source exposes exactly one PlayerSource and that source reports isEwc; it
     * decides how a failed open is handled.
     */
    private boolean isEwcSource = false;

    
    /**
     * Creates a new instance of {@code Handler}
     *
     */
    public Handler() {
        LOG.fine("Handler created.");
        // Create the Visual Component
        visualComponent = new JPanel(new BorderLayout());
        visualComponent.setBackground(Color.BLACK);
        // The engine controller is given the panel, so the panel must exist before this call.
        playbackEngineController = new PlaybackEngineControllerImpl(visualComponent);
        this.engineStateListener = new HandlerEngineStateListener();
        mediaQueue=new MediaQueue();
        // Clears the shared overlay information singleton whenever a handler is constructed.
        PlayerOverlayInformationProvider.getInstance().clear();
    }

    /**
     * Sets the data source and creates the controls of this player.
     * @param source
     * @throws IOException
     * @throws IncompatibleSourceException 
     */
    @SuppressWarnings("unchecked")
    public void setSource(DataSource source) throws IOException, IncompatibleSourceException {
        // The audio check comes before the null check, so with no audio device even a null source
        // yields IncompatibleSourceException.
        try {
            if (!ClientMixer.getInstance().isAudioAvailable()) {
                throw new IncompatibleSourceException("No audio device available");
            }
            if (source == null) {
                    throw new NullPointerException("source");
                }

                playbackEngineController.setSource(source);
                // Unchecked cast of the control found under the PlayerSource class name; if it is
                // absent or of another type, the resulting RuntimeException is logged and rethrown
                // below.
                List<PlayerSource> videoSourceList = (List<PlayerSource>) source.getControl(PlayerSource.class.getName());
                isEwcSource = videoSourceList.size() == 1 && videoSourceList.get(0).isEwc();
                // Lets a deallocated handler be given a new source and used again.
                if (mediaQueue.isShutdown()) {
                    mediaQueue = new MediaQueue();
                }
                // Cleared first so repeated setSource calls do not accumulate controls; the order
                // added here is the order getControl searches.
                controls.clear();
                controls.add(new RtspFrameGrabbingControl(playbackEngineController));
                controls.add(new RtspGainControl(playbackEngineController));
                controls.add(new PlaybackFramePositioningControlImpl(this));
                // Registered last, after the engine already has the source and the controls exist.
                playbackEngineController.addEngineStateListener(engineStateListener);
            } catch(RuntimeException e) {
            // Only runtime exceptions are logged here; IOException and IncompatibleSourceException
            // propagate without logging.
            LOG.log(Level.SEVERE, "Error occured while initializing player", e);
            throw e;
        }
    }
    
    /**
     * Synchronized on the same monitor as setState and checkNextTransition, so readers see a state
     * not in the middle of a transition step.
     */
    @Override
    public synchronized int getState() {
        return state;
    }

    public synchronized int getTargetState() {
        return targetState;
    }

    @Override
    public void realize() {
        // Any state from Realizing upward counts as already realizing or realized, so a second
        // call does nothing.
        if(state>=Realizing) {
            LOG.fine("Handler.realize called with state "+state);
            return;
        }
        if(LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "Handler.realize()");
        }
        // From Unrealized, checkNextTransition moves to Realizing and queues the engine open.
        setTargetState(Realized);
        checkNextTransition();
    }

    @Override
    public void prefetch() {
    }

    @Override
    public void deallocate() {
        // Set first, before any teardown, so setMediaTime's assertion catches later use.
        deallocated=true;
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "Handler.deallocate()");
        }
        // Target Unrealized makes checkNextTransition queue an engine stop from Started or
        // Prefetched and drop a pending seek from Realized.
        setTargetState(Unrealized);
        checkNextTransition();
        // Both events go out before the listener list is cleared below, so current listeners still
        // receive them.
        controllerUpdate(new DeallocateEvent(this, getState(), Realized,
                getTargetState(), getMediaTime()));
        controllerUpdate(new ControllerClosedEvent(this));
        // Teardown failures are logged rather than thrown, so close and deallocate do not fail on
        // a broken engine or queue.
        try {
            controllerListeners.clear();
            controls.clear();
            playbackEngineController.close();
            playbackEngineController.removeEngineStateListener(engineStateListener);
            mediaQueue.shutdown();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "", e);
        }
    }
    @Override
    public void close() {
        // The first call flips the flag and deallocates; every later call finds it already true
        // and returns.
        if(!closed.getAndSet(true)) {
            deallocate();
        }    
    }

    @Override
    public Time getStartLatency() {
        // Realizing and Unrealized throw; every later state reports zero latency.
        if(state<=Realizing) {
            throw new NotRealizedError("Unrealized player cannot handle getStartLatency()");
        } else {
            return new Time(0L);
        }
    }

    @Override
    public Control[] getControls() {
        // Snapshot array; later changes to the list do not affect it.
        return controls.toArray(new Control[controls.size()]);
    }

    @Override
    public Control getControl(String type) {
        Class<?> cls;
        try {
            // type is a class or interface name; an unknown name gives null instead of an
            // exception.
            cls=Class.forName(type);
        } catch (ClassNotFoundException ex) {
            return null;
        }
        // The first control that is an instance of the class wins, searched in setSource's order:
        // frame grabbing, gain, positioning.
        for(Control c:controls) {
            if(cls.isInstance(c)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public void addControllerListener(ControllerListener listener) {
        controllerListeners.add(listener);
    }

    @Override
    public void removeControllerListener(ControllerListener listener) {
        controllerListeners.remove(listener);
    }


    @Override
    public Component getVisualComponent() {
        return visualComponent;
    }
    @Override
    public GainControl getGainControl() {
		if (state <= Realizing) {
			throw new NotRealizedError(
					"Unrealized player cannot handle getGainControl()");
		} else {
			return null;
		}
	}

    @Override
    public Component getControlPanelComponent() {
        // Built lazily on the first call past Realizing and then reused for the life of the
        // handler, across setSource calls.
        if(state<=Realizing) {
            throw new NotRealizedError("Unrealized player cannot handle getControlPanelComponent()");
        } else {
            if(controlComp==null) {
                controlComp=new DefaultControlPanel(this);
            }
            return controlComp;
        }
    }

    @Override
    public void start() {
        if(LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "Handler.start()");
        }
        // No state guard: from Unrealized this starts realizing and each engine report moves one
        // step further; from Realized it queues an engine start; in Prefetched nothing is queued
        // and the next engine report continues.
        setTargetState(Started);
        checkNextTransition();
    }

    @Override
    public void addController(Controller newController) throws IncompatibleTimeBaseException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeController(Controller oldController)  {
        throw new UnsupportedOperationException();
    }

    /**
     * Serves both as this player's own listener method and as the fan-out point for its events;
     * listeners run on whichever thread calls it, including queue tasks and engine callbacks.
     */
    @Override
    public void controllerUpdate(ControllerEvent event) {
        if (event instanceof MediaTimeSetEvent) {
                LOG.fine("controllerUpdate("+event+") to time " + playbackEngineController.toTimeCode(((MediaTimeSetEvent)event).getMediaTime()));
        }
        if (event instanceof StopEvent) {
                LOG.fine("controllerUpdate("+event+") to time " + playbackEngineController.toTimeCode(((StopEvent)event).getMediaTime()));
        } else {
                LOG.fine("controllerUpdate("+event+")");
        }
		// Listeners are called in registration order; an exception from one stops delivery to the
		// rest.
		for (ControllerListener controllerListener : controllerListeners) {
			controllerListener.controllerUpdate(event);
		}
    }

    @Override
    public Time getDuration() {
        // Non-positive engine durations become DURATION_UNKNOWN; e.g. 0 gives unknown and
        // 5000000000 gives a Time of five seconds, since the long constructor takes nanoseconds.
        long duration = playbackEngineController.getDuration();
        if (duration <= 0) {
            return Duration.DURATION_UNKNOWN;
        }
        return new Time(duration);
    }

    @Override
    public void setTimeBase(TimeBase master) throws IncompatibleTimeBaseException {
        if(state<=Realizing) {
            throw new NotRealizedError("Unrealized player cannot handle setTimeBase()");
        } else {
            masterClock.setTimeBase(master);
        }
    }

    @Override
    public void syncStart(Time mediaTime) {
        if(state<=Realizing) {
            // NotPrefetchedError here for states up to Realizing, whereas the other guarded
            // methods use NotRealizedError.
            throw new NotPrefetchedError("Unrealized player cannot handle syncStart()");
        } else {
            // The JMF Clock contract rejects syncStart on a started clock, so the clock is stopped
            // first within the same lock.
            synchronized(masterClock) {
                masterClock.stop();
                masterClock.syncStart(mediaTime);
            }
        }
    }

    @Override
    public void stop() {
        // Below Prefetched there is nothing playing, so stop is a no-op, unless a start is on its
        // way (realizing or prefetching toward Started).
        if(getState()<Prefetched && (getState()<Realizing || getTargetState()<Started)) {
            // Example: Realizing with target Started passes the guard and cancels the pending
            // start; Realizing with target Realized, or Unrealized, returns here.
            return;
        }
        if(LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "Handler.stop()");
        }
        // Realized, not Prefetched, so from Started or Prefetched checkNextTransition queues an
        // engine stop.
        setTargetState(Realized);
        checkNextTransition();
    }

    @Override
    public void setStopTime(Time mediaTime) {
        if(state<=Realizing) {/* Don't throw an Exception */}
        // A running clock is stopped, given the stop time and resynced to getMediaTime, which is
        // the pending seek target if one is set.
        if(masterClock.getState()==BasicClock.STARTED) {
            synchronized(masterClock) {
                masterClock.stop();
                masterClock.setStopTime(mediaTime);
                masterClock.syncStart(getMediaTime());
            }
        } else {
            masterClock.setStopTime(mediaTime);
        }
        try {
            // The engine receives the same stop time; its failure is reported to listeners as a
            // ResourceUnavailableEvent instead of being thrown.
            playbackEngineController.setStopAtTime(mediaTime);
        } catch (ResourceUnavailableException e) {
            LOG.log(Level.SEVERE, "setStopTime()", e);
            controllerUpdate(new ResourceUnavailableEvent(this, e
                    .getLocalizedMessage()));
        }
    }

    @Override
    public Time getStopTime() {
        // Read from the master clock, not from the engine.
        return masterClock.getStopTime();
    }

    @Override
    public void setMediaTime(Time mediaTime) {
        // Checked only when assertions are enabled.
        assert !deallocated;
        LOG.fine("Handler.seek(): " + playbackEngineController.toTimeCode(mediaTime)+" on "+playbackEngineController);
        if(LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "Handler.setMediaTime("+mediaTime.getNanoseconds()+")");
        }
        // Kept until checkNextTransition hands it to the engine; until then getMediaTime reports
        // it.
        targetMediaTime=mediaTime;
        // A Started target is kept so the seek resumes playback; otherwise Prefetched makes a
        // Realized player queue an engine stop at the new time, e.g. seeking to 3 s while stopped
        // gives Prefetching and stop(3 s).
        if(getTargetState()<Started) {
            setTargetState(Prefetched);
        }
        checkNextTransition();
    }

    @Override
    public Time getMediaTime() {
        // A pending seek target takes precedence, so right after setMediaTime the requested time
        // is reported before the engine reaches it.
        return targetMediaTime != null ? targetMediaTime : playbackEngineController.getMediaTime();
    }

    @Override
    public long getMediaNanoseconds() {
        // From the master clock, which follows engine reports and seeks, so it can differ from
        // getMediaTime while a seek is pending.
        return masterClock.getMediaNanoseconds();
    }

    @Override
    public Time getSyncTime() {
        return masterClock.getSyncTime();
    }

    @Override
    public TimeBase getTimeBase() {
        if(state<=Realizing) {
            throw new NotRealizedError("Unrealized player cannot handle getTimeBase()");
        } else {
            return masterClock.getTimeBase();
        }
    }

    @Override
    public Time mapToTimeBase(Time mediaTime) throws ClockStoppedException {
        // Only a Started player maps media time to time-base time; any lower state throws.
        if(state<Started) {
            throw new ClockStoppedException("Not started player cannot handle mapToTimeBase()");
        } else {
            return masterClock.mapToTimeBase(mediaTime);
        }
    }

    @Override
    public float getRate() {
        return masterClock.getRate();
    }

    @Override
    public float setRate(float factor) {
		// An Error, not an exception, and thrown whether or not assertions are enabled.
		throw new AssertionError("Rate is fixed on the Streaming Player");
	}

    /**
     * Sets the state of this {@code Handler}.
     *
     * @param state {@code int} to set the state to
     */
    private synchronized void setState(int state)
    {
        if(LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "Handler.setState "+state);
        }
        this.state=state;
    }

    /**
     * Sets the target state of this {@code Handler} to which
     * we will try to follow the state.
     * See checkNextTransition method
     *
     * @param targetState {@code int} to set the target state to.
     */
    private synchronized void setTargetState(int targetState)
    {
        if(LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "Handler.setTargetState "+targetState);
        }
        this.targetState=targetState;
    }
   /**
     * Checks the next state transition.
     * This is a very dumb state machine written up for convenience only.
     * See state graph in Player interface javadoc
     */
    private synchronized void checkNextTransition() {
        // Called with the monitor held, so reads of state and target here are consistent with
        // setState and setTargetState.
        if(LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "Handler.checkNextTransition: "+stateToStateName(getState())+" / "+stateToStateName(getTargetState())+" ; "+(targetMediaTime==null?"null":targetMediaTime.getNanoseconds()));
        }
        // Realizing and Prefetching have no case: while an engine task is pending nothing is
        // queued, and the engine's next report calls this method again.
        switch(getState()) {
            case Unrealized:
                // Any target from Realized up starts realizing; the open runs later on the media
                // queue.
                if(getTargetState()>=Realized) {
                    setState(Realizing);
                    openEngine();
                }
                break;
            case Realized:
                if(getTargetState()>=Prefetched) {
                    // The start uses getMediaTime, a pending seek target if set; targetMediaTime
                    // is not cleared here but by the Prefetched or Started cases after the engine
                    // reports.
                    if(getTargetState()>=Started) {
                        setState(Prefetching);
                        startEngine(getMediaTime());
                    } else if(targetMediaTime!=null) {
                        setState(Prefetching);
                        stopEngine(getMediaTime());
                        targetMediaTime=null;
                    }
                } else {
                    // Target below Prefetched drops any pending seek.
                    targetMediaTime=null;
                }
                break;
            case Prefetched:
                // lastMediaTime is non-null here because state only becomes Prefetched in
                // stateChanged after lastMediaTime is set; a target differing from the engine's
                // last reported time queues a seek first.
                if(targetMediaTime!=null && targetMediaTime.getNanoseconds()!=lastMediaTime.getNanoseconds()) {
                    setState(Prefetching);
                    setEngineMediaTime(getMediaTime());
                }else if(getTargetState()<Prefetched) {
                    setState(Prefetching);
                    stopEngine(getMediaTime());
                } else if(getTargetState()>Prefetched) {
                    targetMediaTime=null;
                } else if(getTargetState()==Prefetched) {
                    setState(Realized);
                    if(targetMediaTime!=null && targetMediaTime.getNanoseconds()==lastMediaTime.getNanoseconds()) {
                        targetMediaTime=null;
                    }
                }
                break;
            case Started:
                // Stop has priority over a pending seek while playing.
                if(getTargetState()<Prefetched) {
                    setState(Prefetching);
                    stopEngine(getMediaTime());
                } else if(targetMediaTime!=null) {
                    // The seek task restarts the engine when the target is still Started at run
                    // time, so playback continues from the new time.
                    setState(Prefetching);
                    setEngineMediaTime(getMediaTime());
                    targetMediaTime=null;
                }
                break;
        }
    }

    private void openEngine() {
        MediaQueue.Task realizeTask=new MediaQueue.Task(MediaQueue.TaskType.OPEN) {

            @Override
            public void execute() {
                try {
                    if(LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "playbackEngineController.open(); state: "+getState()+" / "+getTargetState());
                    }
                    playbackEngineController.open();

                } catch (ResourceUnavailableException e) {
                    // A failed open returns to Unrealized so a later checkNextTransition can open
                    // again.
                    setState(Unrealized);
                    if (isEwcSource) {
                        // media still being captured: stay ready to realize again
                        controllerUpdate(new ResourceUnavailableEvent(Handler.this,
                                "Not enough media yet. Capture in progress..."));
                        // Target set to Realized but checkNextTransition is not called here; the
                        // retry waits for the next call that runs it, such as realize or start.
                        setTargetState(Realized);
                    } else {
                        // The target is left as it was; the listener event reports the failure.
                        LOG.log(Level.WARNING, "Failed to realize handler: ", e);
                        controllerUpdate(new ResourceUnavailableEvent(Handler.this, e
                                .getLocalizedMessage()));
                    }
                }
            }
        };
        
        mediaQueue.invokeLater(realizeTask);
    }

    private void startEngine(final Time mediaTime) {
        mediaQueue.invokeLater(new MediaQueue.Task(MediaQueue.TaskType.START) {

            @Override
            public void execute() {
                try {
                    if(LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "playbackEngineController.start("+mediaTime.getNanoseconds()+"); state: "+getState()+" / "+getTargetState());
                    }
                    // The clock is synced before the engine starts, on the queue task's thread.
                    syncStart(mediaTime);
                    playbackEngineController.start(mediaTime);
                } catch (ResourceUnavailableException e) {
                    LOG.log(Level.WARNING, "Failed to start engine: ", e);

                    // A failed start falls back to Realized with the target unchanged.
                    setState(Realized);
                    controllerUpdate(new ResourceUnavailableEvent(Handler.this, e
                            .getLocalizedMessage()));
                }
            }
        });
    }
    private void stopEngine(final Time mediaTime) {
        mediaQueue.invokeLater(new MediaQueue.Task(MediaQueue.TaskType.STOP) {

            @Override
            public void execute() {
                try {
                    if(LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "playbackEngineController.stop("+mediaTime.getNanoseconds()+"); state: "+getState()+" / "+getTargetState());
                    }
                    // Clock stopped before the engine so the clock does not advance past the stop
                    // point.
                    masterClock.stop();
                    playbackEngineController.stop(mediaTime);
                    // Sent once the engine stop returns, naming Realized as the new state; the
                    // engine's Stopped report, when it arrives, sends its own StopEvent and sets
                    // the state.
                    controllerUpdate(new StopEvent(Handler.this, getState(),
                            Realized, getTargetState(), getMediaTime()));
                } catch (ResourceUnavailableException e) {
                    LOG.log(Level.WARNING, "Failed to stop engine: ", e);

                    setState(Realized);
                    controllerUpdate(new ResourceUnavailableEvent(Handler.this, e
                            .getLocalizedMessage()));
                }
            }
        });
    }

    private void setEngineMediaTime(final Time mediaTime) {
        mediaQueue.invokeLater(new MediaQueue.Task(MediaQueue.TaskType.SEEK) {
            @Override
            public void execute() {
                try {
                    // The clock jumps to the seek time before the engine call, under the clock
                    // lock.
                    synchronized(masterClock) {
                        masterClock.stop();
                        masterClock.setMediaTime(mediaTime);
                    }
                    // The target is read when the task runs, not when it was queued, so a stop
                    // requested in between turns the seek into an engine stop.
                    if (getTargetState() == Started) {
                        if (LOG.isLoggable(Level.FINER)) {
                            LOG.log(Level.FINER,
                                    "playbackEngineController.start("
                                    + mediaTime.getNanoseconds()
                                    + "); state: " + getState() + " / "
                                    + getTargetState());
                        }
                        playbackEngineController.start(mediaTime);
                    } else {
                        if (LOG.isLoggable(Level.FINER)) {
                            LOG.log(Level.FINER,
                                    "playbackEngineController.stop("
                                    + mediaTime.getNanoseconds()
                                    + "); state: " + getState() + " / "
                                    + getTargetState());
                        }
                        playbackEngineController.stop(mediaTime);
                    }
                } catch (ResourceUnavailableException e) {
                    LOG.log(Level.WARNING, "Failed to seek engine: ", e);
                    setState(Realized);
                    controllerUpdate(new ResourceUnavailableEvent(Handler.this, e
                            .getLocalizedMessage()));
                }
            }
        });

    }

    /**
     * Receives engine reports, translates them into player state and JMF events, then runs
     * checkNextTransition.
     */
    private final class HandlerEngineStateListener implements EngineStateListener
    {

        @Override
        public void mediaChanged(EngineMediaChangeEvent event) {
            if (event == null) {
                return;
            }
            // Only proxy-length changes are forwarded; other change kinds are ignored.
            switch (event.getChange()) {
                case PROXY_LENGTH:
                    controllerUpdate(new ProxyLengthUpdateEvent(Handler.this, event.getSegmentIndex(), event.getStart(), event.getDuration()));
                    break;
            }
        }

        @Override
        public void stateChanged(EngineStateChangeEvent event) {
            if(event==null) {
                return;
            }
            if(LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, "Handler.stateChanged: "+getState()+" / "+getTargetState()+" -> "+event.getState()+" ; "+event.getMediaTime().getNanoseconds());
            }
            // Prefetching and Prefetched can come after Started (the sound line starts
            // asynchronously); they neither lower a started player nor stop its clock.
            if (getState() == Started && (event.getState() == EngineState.Prefetching || event.getState() == EngineState.Prefetched)) {
                return;
            }
            // Recorded for every report past the guard above, Ready and Failure included; the
            // Prefetched case of checkNextTransition compares seek targets with it.
            lastMediaTime=event.getMediaTime();

            // Ready and Failure leave the clock's media time as it is; every other report moves
            // the clock to the engine's time.
            boolean dontUpdateTime=event.getState() == EngineState.Ready || event.getState()==EngineState.Failure;
            if(!dontUpdateTime) {
            synchronized(masterClock) {
                masterClock.stop();
                masterClock.setMediaTime(lastMediaTime);
            }
            }

                switch(event.getState())   {
                    case Ready:
                        // Only the Ready that ends realizing completes it; the engine of the next
                        // clip of a shot list reports Ready too when playback switches to it.
                        if (getState() != Realizing) {
                            break;
                        }
                        // Duration is announced before realize completes, and only when the engine
                        // knows it.
                        final Time duration = getDuration();
                        if (duration != Duration.DURATION_UNKNOWN) {
                            controllerUpdate(new DurationUpdateEvent(Handler.this, duration));
                        }
                        // The state is set before the event is sent, so listeners find the player
                        // Realized; the event carries the previous state, normally Realizing.
                        int realizingState=getState();
                        setState(Realized);
                        controllerUpdate(new RealizeCompleteEvent(Handler.this,
                                realizingState, Realized, getTargetState()));
                        break;
                    case Prefetching:
                        controllerUpdate(new TransitionEvent(Handler.this,
                                getState(), Prefetching, getTargetState()));
                        setState(Prefetching);
                        break;
                    case Prefetched:
                        controllerUpdate(new PrefetchCompleteEvent(Handler.this,
                                getState(), Prefetched, getTargetState()));
                        setState(Prefetched);
                        break;
                    case Started:
                        // Runs for every Started report, duplicates included, restarting the clock
                        // at the time base's current time; getTimeBase throws if the player is at
                        // Realizing or below.
                        syncStart(getTimeBase().getTime());
                        // The engine's audio and video each report Started; a started player is
                        // not started again.
                        if (getState() == Started) {
                            break;
                        }
                        controllerUpdate(new StartEvent(Handler.this, getState(),
                                Started, getTargetState(), getMediaTime(),
                                getTimeBase().getTime()));
                        setState(Started);
                        break;
                    case Stopped:
                        // The target is not changed, so if it is still Started the
                        // checkNextTransition below finds Realized and queues a new start.
                        masterClock.stop();
                        controllerUpdate(new MediaTimeSetEvent(Handler.this, getMediaTime()));
                        controllerUpdate(new StopEvent(Handler.this, getState(),
                                Realized, Realized, getMediaTime()));
                        setState(Realized);
                        break;
                    case StoppedAt:
                        masterClock.stop();
                        controllerUpdate(new MediaTimeSetEvent(Handler.this, getMediaTime()));
                        controllerUpdate(new StopAtTimeEvent(Handler.this, getState(),
                                Realized, Realized, getMediaTime()));
                        setState(Realized);
                        // Unlike Stopped, reaching the stop time lowers a Started target so the
                        // player is not restarted below.
                        if(getTargetState()==Started) {
                            setTargetState(Realized);
                        }
                        break;
                    case EOM:
                        // Captured before any state change; the event reports it as both previous
                        // and current state, with Realized as the target.
                        int previousState=getState();
                        masterClock.stop();
                        controllerUpdate(new MediaTimeSetEvent(Handler.this, getMediaTime()));
                        controllerUpdate(new EndOfMediaEvent(Handler.this, previousState,
                                getState(), Realized, getMediaTime()));
                        setState(Realized);
                        // As with StoppedAt, end of media drops a Started target so playback does
                        // not restart.
                        if(getTargetState()==Started) {
                            setTargetState(Realized);
                        }
                        break;
                    case Failure:
                        masterClock.stop();
                        // A missing engine message becomes an empty string for the event.
                        final String message = (event.getMessage() != null) ? event.getMessage() : "";
                        controllerUpdate(new ResourceUnavailableEvent(Handler.this, message));
                        controllerUpdate(new TransitionEvent(Handler.this,
                                getState(), Realized, Realized));
                        setState(Realized);
                        // A Started target is lowered so a failure does not make the player retry
                        // the start.
                        if(getTargetState()==Started) {
                            setTargetState(Realized);
                        }
                        break;
                    case Closed:
                        // The target is left alone: if it is still Realized or higher, the
                        // checkNextTransition below queues a new open; after deallocate it is
                        // Unrealized and nothing follows.
                        setState(Unrealized);
                        break;
                }
                // Runs after every report that passed the early returns, so each engine report can
                // trigger the next queued step.
                checkNextTransition();
            }
            
    }

    /**
     * Frame-to-time conversion uses the engine media info's frame rate and drop-frame flag, so it
     * needs media info from the engine.
     */
    public Time mapFrameToTime(int frame) {
        // Get the TimeCode instance for the given frame.
        TimeCode position = TimeCode.valueOf((float) playbackEngineController.getMediaInfo().getVideoFps(),
                playbackEngineController.getMediaInfo().isVideoIsDropFrame(), frame);
        // Return the equivalent time in nanoseconds.
        return new Time(position.toTimeUnit().toNanoseconds());
    }

    /**
     * Inverse of mapFrameToTime with the same rate and drop-frame settings, starting from the
     * time's nanoseconds.
     */
    public int mapTimeToFrame(Time mediaTime) {
        // Get the TimeCode instance for the given time.
        TimeCode position = TimeCode.valueOf((float) playbackEngineController.getMediaInfo().getVideoFps(),
                playbackEngineController.getMediaInfo().isVideoIsDropFrame(),
                TimeUnit.valueOf(mediaTime.getNanoseconds()));
        // Return the equivalent frame number.
        return position.toFrames();
    }

    /**
     * Returns a {@code String} representing the specified state.
     *
     * @param state an {@code int} representing the state
     * @return a {@code String} representing the state
     */
    private String stateToStateName(int state) {
        // Used only in the FINER trace of checkNextTransition; values outside the six JMF states
        // print as Unknown.
        switch ( state )
        {
            case Unrealized:   return "Unrealized";
            case Realizing:    return "Realizing";
            case Realized:     return "Realized";
            case Prefetching:  return "Prefetching";
            case Prefetched:   return "Prefetched";
            case Started:      return "Started";
            default: return "Unknown";
        }
    }
}
