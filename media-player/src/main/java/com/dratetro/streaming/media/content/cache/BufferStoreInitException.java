package com.dratetro.streaming.media.content.cache;

/**
 * Exception thrown when a {@link BufferStore} could not be initialized successfully.
 */
public class BufferStoreInitException extends BufferStoreException {

	/** Auto-generated serial version. */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message Details of the exception.
	 * @param cause Originating exception.
	 */
	public BufferStoreInitException(String message, Throwable cause) {
		// Thrown from the constructor and from reset when the temp file cannot be created or
		// opened.
		super(message, cause);
	}

}
