/*
 * Loads images found on the class path.
 */
package net.lorrerel.common;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Loads resources from the class path.
 */
public final class ResourceUtilities {

    private ResourceUtilities() {
    }

    /**
     * @param path Path of the image relative to the class path root.
     * @throws IOException If there is no such resource or it cannot be read.
     */
    public static Image loadImageResource(String path) throws IOException {
        // The class loader resolves the path from the class path root, so it takes no leading
        // slash.
        URL url = ResourceUtilities.class.getClassLoader().getResource(path);
        if (url == null) {
            throw new IOException("No image resource " + path);
        }
        // ImageIO.read returns null when no installed reader understands the data, so this can
        // return null without throwing.
        return ImageIO.read(url);
    }
}
