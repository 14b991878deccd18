/*
 * Forwards every PlayerHandler call to a single delegate chosen once in the constructor, so all
 * state, listeners and controls live in the delegate and this object keeps none of its own. On Mac
 * OS X the delegate is a QTHandler loaded by name through reflection, with direct construction as
 * the fallback if that fails; on other platforms a QTHandler is built directly. The audio, rtsp
 * and unknown content handlers extend this class unchanged, so they behave the same way.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import java.awt.Component;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.ClockStoppedException;
import javax.media.Control;
import javax.media.Controller;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.GainControl;
import javax.media.IncompatibleSourceException;
import javax.media.IncompatibleTimeBaseException;
import javax.media.Time;
import javax.media.TimeBase;
import javax.media.protocol.DataSource;

import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;
import net.lorrerel.platform.PlatformManager;

/**
 * A media handler that delegates to another handler based on platform.
 */

public class Handler implements PlayerHandler
{
  private static final Logger LOG = Logger.getLogger(Handler.class.getName());
  /**
   * Set once per instance and never replaced; each forwarding method calls it without a null
   * check.
   */
  private final PlayerHandler delegate;

  public Handler()
  {
    LOG.fine("net.lorrerel.GUI.media.qt.media.content.video.quicktime.Handler created.");
    if (PlatformManager.isMacOSX())
    {
      PlayerHandler macDelegate;
      try
      {
        // Any failure of the reflective creation, including a class that does not implement
        // PlayerHandler, is caught and logged, and a QTHandler is then built directly instead.
        macDelegate = (PlayerHandler) Class.forName("net.lorrerel.GUI.media.qt.media.content.video.quicktime.QTHandler").newInstance();
      } catch (Exception e)
      {
        LOG.log(Level.SEVERE, "JMCHandler couldn't be created.", e);
        macDelegate = new QTHandler();
      }
      this.delegate = macDelegate;
    } else
    {
      this.delegate = new QTHandler();
    }
  }

  /**
   * The forwarding methods are final, so subclasses cannot change how a call reaches the delegate.
   */
  public final void addController(Controller newChild) throws IncompatibleTimeBaseException
  {
    delegate.addController(newChild);
  }

  public final Component getControlPanelComponent()
  {
    return delegate.getControlPanelComponent();
  }

  public final GainControl getGainControl()
  {
    return delegate.getGainControl();
  }

  public final Component getVisualComponent()
  {
    return delegate.getVisualComponent();
  }

  public final void removeController(Controller oldchild)
  {
    delegate.removeController(oldchild);
  }

  public final void start()
  {
    delegate.start();
  }

  public final void setSource(DataSource source) throws IOException, IncompatibleSourceException
  {
    delegate.setSource(source);
  }

  /**
   * Listeners are stored by the delegate, not here, so removeControllerListener on this same
   * object is what removes them.
   */
  public final void addControllerListener(ControllerListener l)
  {
    delegate.addControllerListener(l);
  }

  public final void close()
  {
    delegate.close();
  }

  public final void deallocate()
  {
    delegate.deallocate();
  }

  public final Control getControl(String forName)
  {
    return delegate.getControl(forName);
  }

  public final Control[] getControls()
  {
    return delegate.getControls();
  }

  public final Time getStartLatency()
  {
    return delegate.getStartLatency();
  }

  public final int getState()
  {
    return delegate.getState();
  }

  public final int getTargetState()
  {
    return delegate.getTargetState();
  }

  /**
   * prefetch, realize, start and stop carry no checks here; any rules on state order are the
   * delegate's.
   */
  public final void prefetch()
  {
    delegate.prefetch();
  }

  public final void realize()
  {
    delegate.realize();
  }

  public final void removeControllerListener(ControllerListener l)
  {
    delegate.removeControllerListener(l);
  }

  public final long getMediaNanoseconds()
  {
    return delegate.getMediaNanoseconds();
  }

  public final Time getMediaTime()
  {
    return delegate.getMediaTime();
  }

  public final float getRate()
  {
    return delegate.getRate();
  }

  public final Time getStopTime()
  {
    return delegate.getStopTime();
  }

  public final Time getSyncTime()
  {
    return delegate.getSyncTime();
  }

  public final TimeBase getTimeBase()
  {
    return delegate.getTimeBase();
  }

  public final Time mapToTimeBase(Time t) throws ClockStoppedException
  {
    return delegate.mapToTimeBase(t);
  }

  public final void setMediaTime(Time now)
  {
    delegate.setMediaTime(now);
  }

  /**
   * Returns whatever rate the delegate reports, unchanged.
   */
  public final float setRate(float factor)
  {
    return delegate.setRate(factor);
  }

  public final void setStopTime(Time stopTime)
  {
    delegate.setStopTime(stopTime);
  }

  public final void setTimeBase(TimeBase master) throws IncompatibleTimeBaseException
  {
    delegate.setTimeBase(master);
  }

  public final void stop()
  {
    delegate.stop();
  }

  public final void syncStart(Time at)
  {
    delegate.syncStart(at);
  }

  public final Time getDuration()
  {
    return delegate.getDuration();
  }

  /**
   * Events passed in go straight to the delegate, which decides how, and on which thread, its
   * listeners receive them.
   */
  public final void controllerUpdate(ControllerEvent controllerEvent)
  {
    delegate.controllerUpdate(controllerEvent);
  }

  public final float setLevel(float gain)
  {
    return delegate.setLevel(gain);
  }

  /**
   * The track-indexed overloads of setLevel, getLevel, setPan and getPan pass the track number
   * through without range checks; getNumberOfAudioTracks reports how many tracks the delegate has.
   */
  public final float setLevel(int track, float gain)
  {
    return delegate.setLevel(track, gain);
  }

  public final float getLevel()
  {
    return delegate.getLevel();
  }

  public final float getLevel(int track)
  {
    return delegate.getLevel(track);
  }

  public final AudioTrackSetting.Pan setPan(int track, AudioTrackSetting.Pan pan)
  {
    return delegate.setPan(track, pan);
  }

  public final AudioTrackSetting.Pan getPan(int track)
  {
    return delegate.getPan(track);
  }

  public final int getNumberOfAudioTracks()
  {
    return delegate.getNumberOfAudioTracks();
  }
}
