/*
 * Wraps a java.io.File.
 */
package net.lorrerel.platform;

import java.io.File;

/**
 * A file of the local platform.
 */
public class PlatformFile {

    private final File file;

    public PlatformFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
