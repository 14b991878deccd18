/*
 * Shared controller bookkeeping for player handlers: child controllers, listeners, controls, rate,
 * and the current and target state. State changes and event delivery are carried out on the Swing
 * event thread; calls from other threads are re-queued there with SwingTask.invokeLater, so a
 * state change made from a callback thread shows in getState only after the queued task runs.
 * setState turns a new state into a JMF ControllerEvent where one is defined, sends it to the
 * listeners and then calls the subclass's updateVisibility hook.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import com.dratetro.streaming.media.PlayerLocalization;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.CachingControlEvent;
import javax.media.ClockStartedError;
import javax.media.Control;
import javax.media.Controller;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.IncompatibleTimeBaseException;
import javax.media.InternalErrorEvent;
import javax.media.PrefetchCompleteEvent;
import javax.media.RateChangeEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.StartEvent;
import javax.media.TimeBase;
import javax.swing.SwingUtilities;

import net.lorrerel.GUI.util.SwingTask;
import net.lorrerel.common.DebugUtilities;

/**
 * A base class that implements some basic functionality including
 * the add controller and remove controller methods.
 */
public abstract class BasePlayerHandler implements PlayerHandler
{
    private static final Logger LOG = Logger.getLogger(BasePlayerHandler.class.getName());
    /**
     * Copy-on-write lists let listeners and controllers be added or removed while another thread,
     * or a listener itself, iterates them; each iteration sees the list as it was when the
     * iteration began.
     */
    protected CopyOnWriteArrayList<Controller> controllerList = new CopyOnWriteArrayList<Controller>();
    protected CopyOnWriteArrayList<ControllerListener> controllerListenerList = new CopyOnWriteArrayList<ControllerListener>();
    protected CopyOnWriteArrayList<Control> controls = new CopyOnWriteArrayList<Control>();

    /**
     * Volatile so that getState and getTargetState see the latest values from any thread; state
     * itself is written only in setState, on the Swing thread.
     */
    private volatile int targetState;
    private volatile int state;

    protected volatile float rate = 1.0f;

    /**
     * Negative, so it cannot equal any of the JMF Controller state constants, which are positive.
     */
    static final int STATE_ERROR = -100;

    protected BasePlayerHandler()
    {
    }

    /*
    * Sets the state this handler is moving towards.
    */
    protected void setTargetState(int state)
    {
        targetState = state;
    }

    public void addController(Controller newchild)
            throws IncompatibleTimeBaseException
    {
        // Duplicates are ignored; a child is accepted only if its time base reads the same clock
        // as ours: a running clock's reading lies between two readings of ours taken around it.
        if (this.controllerList.contains(newchild))
            return;
        long before = this.getTimeBase().getNanoseconds();
        long child = newchild.getTimeBase().getNanoseconds();
        if (child < before || child > this.getTimeBase().getNanoseconds())
        {
            throw new IncompatibleTimeBaseException(PlayerLocalization.getInstance().getString(
                    "net.lorrerel.GUI.media.qt.media.content.video.quicktime.Handler.addController.errorMessage"));
        }
        this.controllerList.add(newchild);
    }

    public void removeController(Controller oldchild)
    {
        this.controllerList.remove(oldchild);
    }

    public Control[] getControls()
    {
        // Returns a new array on each call, so callers cannot change the list through it.
        return this.controls.toArray(new Control[this.controls.size()]);
    }

    public Control getControl(String forName)
    {
        Class<?> c;
        try
        {
            // forName must be a fully qualified class or interface name. The first control in list
            // order that is an instance of it wins; for example, "javax.media.GainControl" matches
            // any gain control. An unknown name is logged, and both that case and no match return
            // null.
            c = Class.forName(forName);
            for (Control elem : controls)
            {
                if (c.isAssignableFrom(elem.getClass()))
                {
                    return elem;
                }
            }
        } catch (Exception e)
        {
            LOG.log(Level.SEVERE, "", e);
        }
        LOG.severe("Control class by the name " + forName + " could not be found.");
        return null;
    }

    public void addControllerListener(ControllerListener l)
    {
        // A listener already present is not added twice, so it receives each event once.
        if (this.controllerListenerList.contains(l))
            return;
        this.controllerListenerList.add(l);
    }

    public void removeControllerListener(ControllerListener l)
    {
        this.controllerListenerList.remove(l);
    }

    public void controllerUpdate(final ControllerEvent controllerEvent)
    {
        // Off the Swing thread the call re-queues itself and returns at once, so listeners run on
        // the Swing thread in registration order, possibly after this method has returned.
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingTask.invokeLater(new Runnable()
            {
                public void run()
                {
                    controllerUpdate(controllerEvent);
                }
            });
            return;
        }
        for (ControllerListener controllerListener : this.controllerListenerList)
        {
            controllerListener.controllerUpdate(controllerEvent);
        }
    }

    public final int getState()
    {
        return this.state;
    }

    public final int getTargetState()
    {
        return this.targetState;
    }

    void setState(final int state, final boolean postEvents)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingTask.invokeLater(new Runnable()
            {
                public void run()
                {
                    setState(state, postEvents);
                }
            });
            return;
        }
        // Setting the current state again posts nothing and leaves visibility untouched. This is
        // checked here, on the Swing thread, against the state that the calls queued before it left.
        if (state == this.state)
        {
            return;
        }

        DebugUtilities.assertIsGuiThread();

        this.state = state;
        ControllerEvent event = null;

        if (state == Controller.Prefetched)
        {
            event = new PrefetchCompleteEvent(this, 0, 0, 0);
        } else if (state == Controller.Prefetching)
        {
            event = new CachingControlEvent(this, null, 0L);
        } else if (state == Controller.Realized)
        {
            event = new RealizeCompleteEvent(this, Controller.Unrealized,
                    Controller.Realized, Controller.Realized);
        } else if (state == Controller.Unrealized)
        {
            // Reaching Unrealized is reported to listeners as an internal error, not as a plain
            // transition.
            event = new InternalErrorEvent(this, "Media not realized.");
        } else if (state == Controller.Started)
        {
            TimeBase timeBase = this.getTimeBase();
            // Without a time base no StartEvent can be built; the new state is kept, but no event
            // is posted and updateVisibility is skipped.
            if (null == timeBase)
            {
                return;
            }
            event = new StartEvent(this, 0,
                    0,
                    0,
                    this.getMediaTime(),
                    timeBase.getTime());
        } else if (state == STATE_ERROR)
        {
            event = new ControllerErrorEvent(this, "Error unknown.");
        }

        // Passing false for postEvents only silences listeners; visibility still follows the new
        // state.
        if (event != null && postEvents)
        {
            controllerUpdate(event);
        }
        updateVisibility(state);
    }

    public final void prefetch()
    {
        // The target is set at once, but the state may change later, because off the Swing thread
        // setState only queues the change.
        setTargetState(Controller.Prefetched);
        setState(Controller.Prefetched, true);
    }

    public float setRate(float rate)
    {
        // The rate may change only while not Started, and an unchanged value posts no event.
        // Example: with rate 1.0, setRate(2.0) posts a RateChangeEvent and returns 2.0; a second
        // setRate(2.0) returns 2.0 silently.
        if (this.getState() == Controller.Started)
        {
            throw new ClockStartedError("Cannot set rate on a started clock.");
        }
        if (this.rate != rate)
        {
            this.rate = rate;
            controllerUpdate(new RateChangeEvent(this, rate));
        }
        return rate;
    }

    /**
     * This allows any media handler with visual components to manipulate them.
     */
    protected abstract void updateVisibility(int state);
}
