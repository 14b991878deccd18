/*
 * Opens the QuickTime session at most once per process and closes it when the application exits.
 * openSession creates the single manager lazily, and its constructor opens the session and
 * registers an exit hook whose prepareExit closes it.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.lorrerel.GUI.util.ApplicationLifecycle;
import net.lorrerel.GUI.util.ApplicationServicesManager;
import net.lorrerel.JXDK.CommandFailedException;
import net.lorrerel.JXDK.OperationVetoException;
import net.lorrerel.JXDK.ResponseHandler;

import quicktime.QTException;
import quicktime.QTSession;

/**
 * There can be only one. QTSession that is.
 * This class opens the QTSession once and closes it when the application exits.
 */
public class QTSessionManager
{
    private static final Logger LOG = Logger.getLogger(QTSessionManager.class.getName());
    private static QTSessionManager instance = null;
    private static final Object LOCK = new Object();

    private QTSessionManager()
        throws QTException
    {
        LOG.log(Level.FINE, "QTSession opened");
        // The session is opened in the constructor, so it opens only when the single instance is
        // created.
        QTSession.open();

        ApplicationServicesManager.getInstance().getLifecycle().addExitHook(new ApplicationLifecycle.ExitHook()
        {
            // Only prepareExit acts; the exit callback does nothing.
            public void prepareExit() { closeSession(); }
            public void exit(ResponseHandler responseHandler) throws CommandFailedException, OperationVetoException { }
        });
    }

    public static void openSession()
        throws QTException
    {
        // The first read skips locking once the instance exists. The second read inside LOCK
        // ensures that two concurrent first callers create only one manager.
        QTSessionManager tmpInstance = instance;
        if (tmpInstance == null)
        {
            synchronized (LOCK)
            {
                tmpInstance = instance;
                if (tmpInstance == null)
                    tmpInstance = instance = new QTSessionManager();
            }
        }
    }

    private static void closeSession()
    {
    try
    {
        // Movies are shut down before the session closes, and any exception is only logged, so
        // application exit continues.
        QTSession.exitMovies();
        QTSession.close();
        LOG.log(Level.FINE, "QTSession closed");
    }
        catch (Exception e)
        {
            LOG.log(Level.SEVERE, "Failed to close QT session", e);
        }
    }
}
