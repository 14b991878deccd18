/*
 * Keeps a QTHandler's controller state in step with the QuickTime movie's rate. Each rate change
 * reported on the movie's time base moves the handler to Started, or to Realized when the rate
 * falls to zero before realization. The callback re-arms itself after every firing until the
 * handler is closed.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Controller;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.clocks.RateCallBack;

@SuppressWarnings("FieldCanBeLocal")
class AvRateChangeCallBack extends RateCallBack
{
    private static final Logger LOG = Logger.getLogger(AvRateChangeCallBack.class.getName());

    private final QTHandler handler;
    private boolean isDisposed;

    public AvRateChangeCallBack(QTHandler handler, QTMovieWrapper movie) throws QTException
    {
        super(movie.getTimeBase(), 0, 16);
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
        if (handler.isClosed())
        {
            this.cancelAndCleanup();
            return;
        }
        // rateWhenCalled is inherited from RateCallBack. Example: with the handler Realizing, a
        // rate of 0 moves it to Realized; with it Started, a rate of 0 changes nothing, because
        // Started is not below Realized.
        if (rateWhenCalled != 0)
        {
            handler.setState(Controller.Started, true);
        } else
        {
            if (handler.getState() < Controller.Realized)
            {
                handler.setState(Controller.Realized, true);
            }
        }

        LOG.fine("AvRateChangeCallBack: Rate is " + rate + " whencalled: " + rateWhenCalled);

        try
        {
            this.callMeWhen();
        } catch (StdQTException e)
        {
            LOG.log(Level.SEVERE, "", e);
        }
    }
}
