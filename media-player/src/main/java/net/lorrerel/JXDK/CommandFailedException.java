/*
 * A checked exception for a command that did not succeed; it carries no message.
 */
package net.lorrerel.JXDK;

public class CommandFailedException extends Exception {

    private static final long serialVersionUID = 1L;
}
