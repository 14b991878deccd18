/*
 * Assertions that code runs on, or off, the Swing event dispatch thread; without the -ea JVM
 * option they do nothing.
 */
package net.lorrerel.common;

import javax.swing.SwingUtilities;

/**
 * Thread assertions; active when assertions are enabled.
 */
public final class DebugUtilities {

    private DebugUtilities() {
    }

    public static void assertIsGuiThread() {
        assert SwingUtilities.isEventDispatchThread() : "Not on the event dispatch thread";
    }

    public static void assertIsNotGuiThread() {
        assert !SwingUtilities.isEventDispatchThread() : "On the event dispatch thread";
    }
}
