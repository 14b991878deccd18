package com.dratetro.streaming.media.content.cache;

import javax.media.Buffer;

/**
 * {@link BufferStore}-related exception.
 */
public class BufferStoreWriteException extends BufferStoreException {

	/** Auto-generated serial version. */
	private static final long serialVersionUID = 1L;
	
	/* Instance Members */

	private Buffer buffer;
	private BufferDescriptor bufferDescriptor;
	
	/* Constructors and Other Creational Methods */

	/**
	 * Constructor.
	 * 
	 * @param message Details of the exception.
	 * @param buffer Buffer that failed to be written.
	 * @param bufferDescriptor Descriptor intended for the buffer.
	 * @param cause Originating exception.
	 */
	public BufferStoreWriteException(String message, Buffer buffer, BufferDescriptor bufferDescriptor, Throwable cause) {
		super(message, cause);
		// The buffer is kept as given, not copied.
		this.buffer = buffer;
		// This is the descriptor the caller passed, not one created by writeBuffer, so it is null
		// when none was passed.
		this.bufferDescriptor = bufferDescriptor;
	}

	/* Access */
	
	/**
	 * @return <code>Buffer</code> that triggered the exception.
	 */
	public Buffer getBuffer() {
		return buffer;
	}
	
	/**
	 * @return <code>BufferDescriptor</code> intended to describe <code>Buffer</code> if write operation had succeeded.
	 */
	public BufferDescriptor getBufferDescriptor() {
		return bufferDescriptor;
	}

}
