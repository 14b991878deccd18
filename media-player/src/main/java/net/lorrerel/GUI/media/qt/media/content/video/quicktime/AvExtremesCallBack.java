/*
 * Watches a QTHandler's QuickTime time base for an extreme of playback. When it fires while the
 * handler is started, it stops the movie and posts an EndOfMediaEvent to the handler. The
 * constructor arms the callback at once. Each firing either disposes it, when the handler is
 * closed, or re-arms it, so one instance serves repeated playbacks until the handler closes.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Controller;
import javax.media.EndOfMediaEvent;

import net.lorrerel.GUI.util.SwingTask;

import quicktime.QTException;
import quicktime.std.clocks.ExtremesCallBack;

@SuppressWarnings("FieldCanBeLocal")
class AvExtremesCallBack extends ExtremesCallBack
{
    private static final Logger LOG = Logger.getLogger(AvExtremesCallBack.class.getName());
    private final QTHandler handler;

    public AvExtremesCallBack(QTHandler handler, int callBackType) throws QTException
    {
        super(handler.getQTTimeBase(), callBackType);
        this.handler = handler;

        //check the callBackType to see what we should use this for
        if (callBackType != 1 && callBackType != 2)
        {
            // Only the flag values 1 and 2 are accepted; the base object has already been built by
            // then, and the exception is logged before it is thrown to the caller.
            QTException ex = new QTException("Not a valid ExtremesCallBack parameter!");
            LOG.log(Level.SEVERE, "", ex);
            throw ex;
        }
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
        try
        {
            if (handler.isClosed())
            {
                this.cancelAndCleanup();
                return;
            }

            // Outside the Started state the callback only re-arms itself, by cancel then
            // callMeWhen, so a later firing is still delivered.
            if (handler.getState() != Controller.Started)
            {
                this.cancel();
                this.callMeWhen();
                return;
            }

            handler.getQTMovie().stop();

            try
            {
                // The stop and the event run as one task through SwingTask.invokeAndWait, so this
                // callback waits for it; a failure or an interruption there is only logged, and
                // re-arming still goes ahead.
                SwingTask.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    handler.stop_noStopEvents();
                    //We're done, let's tell people
                    EndOfMediaEvent event = new EndOfMediaEvent(handler,
                            0,
                            0,
                            0,
                        handler.getMediaTime());

                    // The event's three state arguments are all 0, and its time is the media time
                    // read after both stops.
                    handler.controllerUpdate(event);
                }
                });
            } catch (InvocationTargetException e)
            {
                LOG.log(Level.SEVERE, "", e);
            } catch (InterruptedException e)
            {
                LOG.log(Level.SEVERE, "", e);
            }

            this.cancel();
            this.callMeWhen();
        } catch (QTException e)
        {
            LOG.log(Level.SEVERE, "", e);
        }
    }
}
