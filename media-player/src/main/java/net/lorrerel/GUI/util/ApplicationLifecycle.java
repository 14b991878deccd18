/*
 * Collects exit hooks and runs them from a JVM shutdown hook. Every hook's prepareExit runs before
 * any hook's exit, both in the order the hooks were added.
 */
package net.lorrerel.GUI.util;

import java.util.ArrayList;
import java.util.List;

import net.lorrerel.JXDK.CommandFailedException;
import net.lorrerel.JXDK.OperationVetoException;
import net.lorrerel.JXDK.ResponseHandler;

/**
 * The application's exit: its hooks are told, in the order added, when the JVM shuts down.
 */
public class ApplicationLifecycle {

    public interface ExitHook {
        void prepareExit();

        void exit(ResponseHandler responseHandler) throws CommandFailedException, OperationVetoException;
    }

    private final List<ExitHook> exitHooks = new ArrayList<ExitHook>();

    /**
     * Each instance registers its own shutdown hook; package-private so that the single instance
     * held by ApplicationServicesManager is the one normally created.
     */
    ApplicationLifecycle() {
        Runtime.getRuntime().addShutdownHook(new Thread("ApplicationLifecycle.exit") {
            public void run() {
                exit();
            }
        });
    }

    public synchronized void addExitHook(ExitHook hook) {
        exitHooks.add(hook);
    }

    /**
     * Synchronized with addExitHook, so a hook added while exit runs waits. Each exit gets a null
     * handler; an exception from one is printed and the later hooks still run.
     */
    synchronized void exit() {
        for (ExitHook hook : exitHooks) {
            hook.prepareExit();
        }
        for (ExitHook hook : exitHooks) {
            try {
                hook.exit(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
