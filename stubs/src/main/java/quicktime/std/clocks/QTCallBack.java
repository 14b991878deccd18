// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.clocks;

import java.util.logging.Level;
import java.util.logging.Logger;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;

/**
 * A callback on a time base. callMeWhen() arms it once: the shared timer thread calls execute()
 * when the condition holds, and the callback is then disarmed until armed again.
 */
public abstract class QTCallBack extends QTObject {
    private final TimeBase timeBase;
    private boolean armed;

    protected QTCallBack(TimeBase timeBase) {
        this.timeBase = timeBase;
    }

    public TimeBase getTimeBase() {
        return timeBase;
    }

    public void callMeWhen() throws StdQTException {
        if (timeBase == null || isDisposed()) {
            throw new StdQTException("Invalid callback (-2010)");
        }
        synchronized (this) {
            armed = true;
            arm(timeBase);
        }
        Ticker.arm(this);
    }

    public void cancel() {
        synchronized (this) {
            armed = false;
        }
        Ticker.disarm(this);
    }

    public void cancelAndCleanup() {
        // Only cancels here; QuickTime also releases the callback's native resources.
        cancel();
    }

    public abstract void execute();

    /** Notes the time base's state that the condition compares against. */
    abstract void arm(TimeBase base);

    abstract boolean due(TimeBase base);

    final void fireIfDue() {
        synchronized (this) {
            if (!armed || !due(timeBase)) return;
            armed = false;
        }
        Ticker.disarm(this);
        try {
            execute();
        } catch (RuntimeException | Error e) {
            Logger.getLogger(QTCallBack.class.getName()).log(Level.WARNING, "callback failed", e);
        }
    }

    @Override
    protected void _dispose() throws QTException {
        cancel();
    }
}
