package net.lorrerel.JXDK;

/**
 * Receives the answer to a command.
 */
public interface ResponseHandler {
}
