package net.lorrerel.JXDK;

/**
 * A checked exception for an operation that was refused; it carries no message.
 */
public class OperationVetoException extends Exception {

    private static final long serialVersionUID = 1L;
}
