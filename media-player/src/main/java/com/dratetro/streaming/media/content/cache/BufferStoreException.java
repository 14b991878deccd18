package com.dratetro.streaming.media.content.cache;

/**
 * {@link BufferStore}-related exception.
 */
public abstract class BufferStoreException extends RuntimeException {

	/** Auto-generated serial version. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor.
	 * 
	 * @param message Details of the exception.
	 * @param cause Originating exception.
	 */
	public BufferStoreException(String message, Throwable cause) {
		// Unchecked, so store operations need no throws clause and callers are not forced to
		// catch.
		super(message, cause);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param message Details of the exception.
	 */
	public BufferStoreException(String message) {
		super(message);
	}

}
