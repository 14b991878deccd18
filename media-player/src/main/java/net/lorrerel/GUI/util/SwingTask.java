/*
 * Helpers that run work on the Swing event dispatch thread, either queued or waited for.
 */
package net.lorrerel.GUI.util;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Runs work on the Swing event dispatch thread.
 */
public final class SwingTask {

    private SwingTask() {
    }

    public static void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    /**
     * Runs <code>runnable</code> on the event dispatch thread and waits for it; inline when
     * already on that thread.
     */
    public static void invokeAndWait(Runnable runnable)
            throws InterruptedException, InvocationTargetException {
        // Running inline here matters: SwingUtilities.invokeAndWait throws an Error when called
        // from the dispatch thread itself.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeAndWait(runnable);
        }
    }
}
