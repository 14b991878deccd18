/*
 * One-shot QuickTime time callback that enforces a QTHandler's stop time. When the movie reaches
 * that time while started, it stops the handler, snaps the media time to the stop time if needed,
 * posts a StopAtTimeEvent and resets the stop time. Unlike the other callbacks it disposes itself
 * after a successful firing, so each stop time needs a new instance.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Clock;
import javax.media.Controller;
import javax.media.StopAtTimeEvent;
import javax.media.Time;

import net.lorrerel.GUI.util.SwingTask;

import quicktime.QTException;
import quicktime.std.clocks.TimeCallBack;

@SuppressWarnings("FieldCanBeLocal")
class AvTimeCallBack extends TimeCallBack
{
    private static final Logger LOG = Logger.getLogger(AvTimeCallBack.class.getName());
  private final QTHandler handler;

  public AvTimeCallBack(QTHandler handler, Time stopTime) throws QTException
  {
    // The stop time is converted to time-scale units and truncated: 2.5 s at a scale of 600 gives
    // 1500.
    super(handler.getQTTimeBase(), handler.getQTTimeScale(),
        (int) (stopTime.getSeconds() * (double) handler.getQTTimeScale()), 3);

    this.handler = handler;

    callMeWhen();
  }

  protected void _dispose() throws QTException
  {
      LOG.fine("_dispose called on " + this);
      super._dispose();
  }

  public void disposeQTObject() throws QTException
  {
      LOG.fine("disposeQTObject called on " + this);
      super.disposeQTObject();
  }

  public void execute()
  {
      try {
          if (handler.isClosed()) {
              this.cancelAndCleanup();
              return;
          }

          if (handler.getState() != Controller.Started) {
              this.cancel();
              this.callMeWhen();
              return;
          }

          handler.stop_noStopEvents();
          final Time mediaTime = handler.getMediaTime();


          // This runs later on the Swing thread, so it reads the handler's stop time when it runs,
          // not when the callback fired; equality is compared in nanoseconds.
          SwingTask.invokeLater(new Runnable() {
              public void run() {
                  if (mediaTime.getNanoseconds() != handler.getStopTime().getNanoseconds()) {
                      handler.setMediaTime(handler.getStopTime());
                  }

                  StopAtTimeEvent event = new StopAtTimeEvent(handler,
                          0,
                          0,
                          0,
                          handler.getStopTime());

                  handler.controllerUpdate(event);
                  handler.setStopTime(Clock.RESET);
              }
          });
          this.cancelAndCleanup();
      } catch (QTException e) {
          LOG.log(Level.SEVERE, "", e);
      }
  }
}
