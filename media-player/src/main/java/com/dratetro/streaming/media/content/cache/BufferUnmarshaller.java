package com.dratetro.streaming.media.content.cache;

import java.io.IOException;
import java.io.ObjectInputStream;

import javax.media.Buffer;
import javax.media.Format;

/**
 * Unmarshalls {@link Buffer} objects.
 */
public class BufferUnmarshaller {

	/**
	 * @param in {@link ObjectInputStream} to read a {@link Buffer} instance from.
	 * @return Unmarshalled {@link Buffer} instance.
	 * @throws IllegalArgumentException If <code>in</code> is <code>null</code>.
	 * @throws IOException If {@link Buffer} deserialisation fails.
	 * @throws ClassNotFoundException Is {@link Format} deserialisation fails.
	 */
	public Buffer unmarshal(ObjectInputStream in) throws IllegalArgumentException, IOException, ClassNotFoundException {
		if (in == null) {
			throw new IllegalArgumentException("in is null.");
		}
		// Fields must be read in exactly the order and types BufferMarshaller writes them. Any
		// mismatch misaligns every later read.
		boolean hasData = in.readBoolean();
		String dataType = null;
		int dataLength = -1;
		Object data = null;
		if (hasData) {
			// Type and length must be consumed to keep the stream aligned. Only the data object is
			// set on the buffer.
			dataType = in.readUTF();
			dataLength = in.readInt();
			data = in.readObject();
		}
		long duration = in.readLong();
		int flags = in.readInt();		
		// next 3 lines and line after could be abstracted into 'Format readFormat(ObjectInputStream)' method
		boolean hasFormat = in.readBoolean();
		Format format = null;
		if (hasFormat) {
			format = (Format)in.readObject();
		}
		int length = in.readInt();
		int offset = in.readInt();
		long sequenceNumber = in.readLong();
		long timestamp = in.readLong();
		// A new Buffer is always returned.
		Buffer buffer = new Buffer();
		buffer.setData(data);
		buffer.setDuration(duration);
		buffer.setFlags(flags);
		buffer.setFormat(format);
		buffer.setLength(length);
		buffer.setOffset(offset);
		buffer.setSequenceNumber(sequenceNumber);
		buffer.setTimeStamp(timestamp);		
		return buffer;
	}
	
}
