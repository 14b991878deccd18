/*
 * Holds the application's single ApplicationLifecycle behind a single instance, created when the
 * class is first used.
 */
package net.lorrerel.GUI.util;

/**
 * Access to the application-wide services.
 */
public final class ApplicationServicesManager {

    private static final ApplicationServicesManager INSTANCE = new ApplicationServicesManager();

    /**
     * Creating it here registers the application's exit shutdown hook exactly once.
     */
    private final ApplicationLifecycle lifecycle = new ApplicationLifecycle();

    public static ApplicationServicesManager getInstance() {
        return INSTANCE;
    }

    public ApplicationLifecycle getLifecycle() {
        return lifecycle;
    }
}
