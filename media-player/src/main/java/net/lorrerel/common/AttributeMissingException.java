/*
 * Checked exception whose message names the element and the absent attribute, as XMLHelper builds
 * it.
 */
package net.lorrerel.common;

/**
 * Thrown by {@link XMLHelper#getAttribute(String)} when the element has no such attribute.
 */
public class AttributeMissingException extends Exception {

    private static final long serialVersionUID = 1L;

    public AttributeMissingException(String message) {
        super(message);
    }
}
