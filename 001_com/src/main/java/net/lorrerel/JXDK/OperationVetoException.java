package net.lorrerel.JXDK;

public class OperationVetoException extends Exception {

    private static final long serialVersionUID = 1L;

    public OperationVetoException(String message) {
        super(message);
    }
}
