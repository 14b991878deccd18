package com.dratetro.streaming.media.content.cache;

/**
 * {@link BufferStore}-related exception.
 */
public class BufferStoreReadException extends BufferStoreException {

	/** Auto-generated serial version. */
	private static final long serialVersionUID = 1L;
	
	/* Instance Members */

	private BufferDescriptor bufferDescriptor;
	
	/* Constructors and Other Creational Methods */

	/**
	 * Constructor.
	 * 
	 * @param message Details of the exception.
	 * @param bufferDescriptor Descriptor of the buffer that failed to be read.
	 * @param x Originating exception.
	 */
	public BufferStoreReadException(String message, BufferDescriptor bufferDescriptor, Throwable x) {
		// Wraps I/O, argument and class lookup failures raised while reading or decoding a record.
		super(message, x);
		this.bufferDescriptor = bufferDescriptor;
	}

	/**
	 * Constructor.
	 * 
	 * @param message Details of the exception.
	 * @param bufferDescriptor Descriptor of the buffer that failed to be read.
	 */
	public BufferStoreReadException(String message, BufferDescriptor bufferDescriptor) {
		// Used when fewer bytes could be read than the descriptor's length, so there is no cause.
		super(message);
		this.bufferDescriptor = bufferDescriptor;
	}

	/* Access */
	
	/**
	 * @return <code>BufferDescriptor</code> that triggered the exception.
	 */
	public BufferDescriptor getBufferDescriptor() {
		return bufferDescriptor;
	}

}
