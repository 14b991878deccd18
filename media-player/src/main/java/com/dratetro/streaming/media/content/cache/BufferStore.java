/*
 * Appends serialized Buffer objects to a temporary file and reads them back by offset and length.
 * writeBuffer marshals a buffer into an in-memory byte stream, writes those bytes at the current
 * end position and records offset, length and timestamp in a BufferDescriptor; readBuffer seeks to
 * that offset, reads exactly that many bytes and unmarshals them. The buffer last read is kept so
 * a repeated read with the same timestamp skips the file. reset deletes the file and opens a fresh
 * one, so descriptors issued earlier refer to discarded data.
 */
package com.dratetro.streaming.media.content.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Buffer;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Stores buffers to file.
 */
public class BufferStore {

	/* Static Constants */

	private final static Logger logger = Logger.getLogger(BufferStore.class.getName());

	/* Instance Members */
	
	private RandomAccessFile randomAccessFile;
	/**
	 * Offset where the next write starts; it only grows between resets, so each written buffer
	 * occupies its own byte range.
	 */
	private long filePointer;
	private String filePath;
	private ByteArrayOutputStream byteOutStream;
	private BufferMarshaller marshaller;
	private BufferUnmarshaller unmarshaller;
	/**
	 * Scratch array reused across reads and only reallocated when a descriptor needs more bytes
	 * than it holds.
	 */
	private byte[] readBuffer;
	/**
	 * Last buffer returned by readBuffer; it is matched by timestamp alone, so two buffers sharing
	 * a timestamp look identical to this cache.
	 */
	private Buffer recentlyReturned;
	
	/* Constructors and Other Creational Methods */
	
	public BufferStore() {
		init();
	}
	
	public synchronized void reset() {
		internalReset();
		init();		
	}
	
	private void internalReset() {
		try {
			if (randomAccessFile != null) {
				randomAccessFile.close();
			} if (filePath != null) {
				File toDelete = new File(filePath);
				// A failed delete is only logged, so reset still goes on to create a new file.
				if (toDelete.exists() && !toDelete.delete()) {
					logger.warning("Failed to delete buffer store file storage upon reset.");
				}
			} if (byteOutStream != null) {
				byteOutStream.reset();
			}
			readBuffer = null;
			recentlyReturned = null;
		} catch (IOException x) {
			logger.log(Level.WARNING, "Failed to reset properly.", x);
		}		
	}
	
	private void init() {
		try {
			ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
			File fileForPath = File.createTempFile(getClass().getSimpleName(), ".ser");
			String path = fileForPath.getAbsolutePath();			
			RandomAccessFile randomAccessFile = new RandomAccessFile(path, "rw");
			BufferMarshaller marshaller = new BufferMarshaller();
			BufferUnmarshaller unmarshaller = new BufferUnmarshaller();
			// Fields are assigned only after every resource was created, so a failing init leaves
			// the previous field values untouched.
			this.marshaller = marshaller;
			this.unmarshaller = unmarshaller;
			this.byteOutStream = byteOutStream;
			this.filePath = path;
			this.randomAccessFile = randomAccessFile;
			// The file is new, so this is the start offset 0.
			this.filePointer = randomAccessFile.getFilePointer();
		} catch (IOException x) {
			throw new BufferStoreInitException("Failed to initialize BufferStore.", x);
		}
	}

	/* Type-specific Access */
	
	/**
	 * Retrieves a {@link Buffer} from disk referenced by <code>bufferDescriptor</code>.
	 */
	public synchronized Buffer readBuffer(BufferDescriptor bufferDescriptor) {
		if (bufferDescriptor == null) {
			throw new IllegalArgumentException("bufferDescriptor is null.");
		} if (recentlyReturned != null && recentlyReturned.getTimeStamp() == bufferDescriptor.getTimestamp()) {
			return recentlyReturned;
		}		
		try {
			// For example offset 1000 and length 200 need a file of at least 1200 bytes; a shorter
			// file yields null instead of an exception.
			long minFileLength = bufferDescriptor.getOffset() + bufferDescriptor.getLength();
			if (randomAccessFile.length() < minFileLength) {
				return null;
			}
			randomAccessFile.seek(bufferDescriptor.getOffset());
			if (readBuffer == null || readBuffer.length < bufferDescriptor.getLength()) {
				readBuffer = new byte[bufferDescriptor.getLength()];
			}			
			int readCount = randomAccessFile.read(readBuffer, 0, bufferDescriptor.getLength());
			// A single read may return fewer bytes than asked, which is treated as a failure
			// rather than retried.
			if (readCount != bufferDescriptor.getLength()) {
				throw new BufferStoreReadException("Reading buffer from store failed. Could not read as many byte as required by the descriptor.", bufferDescriptor);
			}
			// The stream is limited to the descriptor length because readBuffer may be longer from
			// an earlier, larger read.
			ByteArrayInputStream byteInStream = new ByteArrayInputStream(readBuffer, 0, bufferDescriptor.getLength());
			ObjectInputStream in = new ObjectInputStream(byteInStream);
			recentlyReturned = unmarshaller.unmarshal(in);
			return recentlyReturned;
		} catch (IOException x) {
			throw new BufferStoreReadException("Reading buffer from store failed.", bufferDescriptor, x);
		} catch (IllegalArgumentException x) {
			throw new BufferStoreReadException("Reading buffer from store failed.", bufferDescriptor, x);
		} catch (ClassNotFoundException x) {
			throw new BufferStoreReadException("Reading buffer from store failed.", bufferDescriptor, x);
		}
	}
	
	/**
	 * Stores supplied <code>buffer</code> on disk. If <code>bufferDescriptor</code> is not <code>null</code>
	 * method uses but does not create another descriptor. In that case the returned descriptor will be the same
	 * as the one passed as parameter.
	 */
	public synchronized BufferDescriptor writeBuffer(Buffer buffer, BufferDescriptor bufferDescriptor) {
		if (buffer == null) {
			throw new IllegalArgumentException("buffer is null.");
		} if (recentlyReturned != null && buffer.getTimeStamp() == recentlyReturned.getTimeStamp()) {
			recentlyReturned = buffer;
		}
		BufferDescriptor targetBufferDescriptor = bufferDescriptor;
		if (targetBufferDescriptor == null) {
			targetBufferDescriptor = new BufferDescriptor();
		}		
		ObjectOutputStream objectOutStream = null;
		try {
			// Each write starts a new ObjectOutputStream, so every record carries its own stream
			// header and can be decoded alone by the new ObjectInputStream in readBuffer.
			byteOutStream.reset();
			objectOutStream = new ObjectOutputStream(byteOutStream);
			marshaller.marshal(objectOutStream, buffer);
			objectOutStream.flush();			
			randomAccessFile.seek(filePointer);
			randomAccessFile.write(byteOutStream.toByteArray());
			long newFilePointer = randomAccessFile.getFilePointer();
			// The length is stored as an int; if this throws, filePointer is not advanced and the
			// next write overwrites these bytes.
			if (newFilePointer - filePointer >= Integer.MAX_VALUE) {
				throw new IllegalArgumentException("Failed to properly write buffer. Buffer too large.");
			}
			targetBufferDescriptor.setOffset(filePointer);
			targetBufferDescriptor.setLength((int)(newFilePointer - filePointer));
			targetBufferDescriptor.setTimestamp(buffer.getTimeStamp());
			// Advanced only after the descriptor is filled, so a failed write leaves the end
			// position unchanged.
			filePointer = newFilePointer;
		} catch (IOException x) {
			// The exception carries the caller's descriptor, which may be null.
			throw new BufferStoreWriteException("Writing buffer to store failed.", buffer, bufferDescriptor, x);
		} finally {
			if (objectOutStream != null) {
				try {
					objectOutStream.close();
				} catch (IOException x2) {
					// noop
				}
				objectOutStream = null;
			}
		}		
		return targetBufferDescriptor;
	}
	
	/* Helpers */

	@Override
	protected void finalize() throws Throwable {
		// Closes and deletes the temporary file if the store is collected without a reset.
		internalReset();
		super.finalize();
	}
	
	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("filePath", filePath);
		builder.append("filePointer", filePointer);		
		return builder.toString();
	}
	
}
