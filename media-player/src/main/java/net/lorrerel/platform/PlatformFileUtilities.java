/*
 * Creates directories and writes files given as PlatformFile, through one shared instance.
 */
package net.lorrerel.platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File operations on platform files.
 */
public final class PlatformFileUtilities {

    private static final PlatformFileUtilities INSTANCE = new PlatformFileUtilities();

    public static PlatformFileUtilities getInstance() {
        return INSTANCE;
    }

    /**
     * @return The directory <code>name</code> in <code>parent</code>, created if missing.
     */
    public PlatformFile createNewDir(PlatformFile parent, String name) {
        File dir = new File(parent.getFile(), name);
        // mkdirs also creates missing parents; its boolean result is not checked before the
        // wrapper is returned.
        dir.mkdirs();
        return new PlatformFile(dir);
    }

    public void writeToFile(PlatformFile file, byte[] content) throws IOException {
        // Files.write with no options creates the file, or truncates and replaces an existing one.
        Files.write(file.getFile().toPath(), content);
    }
}
