/*
 * Classifies the operating system from the os.name property, read once and lower-cased, and wraps
 * local paths as PlatformFile.
 */
package net.lorrerel.platform;

import java.io.File;

/**
 * Facts about the operating system, and its files.
 */
public final class PlatformManager {

    /**
     * Defaults to empty when the property is unset, which makes getGenericOSFlavor answer "unix".
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    private PlatformManager() {
    }

    public static boolean isMacOS() {
        // Also true for "mac os x", so isMacOSX implies isMacOS.
        return OS_NAME.startsWith("mac");
    }

    public static boolean isMacOSX() {
        return OS_NAME.startsWith("mac os x");
    }

    /**
     * @return "mac", "windows" or "unix".
     */
    public static String getGenericOSFlavor() {
        // Any name that is neither mac nor windows counts as "unix".
        return isMacOS() ? "mac" : OS_NAME.startsWith("windows") ? "windows" : "unix";
    }

    public static PlatformFile fileFromLocalPath(File file) {
        return new PlatformFile(file);
    }

    public static PlatformFile fileFromLocalPath(PlatformFile directory, String name) {
        return new PlatformFile(new File(directory.getFile(), name));
    }
}
