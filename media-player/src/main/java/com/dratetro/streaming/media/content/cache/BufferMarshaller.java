/*
 * Writes a media Buffer's fields to an object stream in a fixed order. First comes the data flag
 * with the type name, array length and data object, then duration and flags, then the format flag
 * and format, and last length, offset, sequence number and timestamp. A reader must consume the
 * fields in exactly this order.
 */
package com.dratetro.streaming.media.content.cache;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;

import javax.media.Buffer;

public class BufferMarshaller {



    public void marshal(final ObjectOutputStream out, final Buffer buffer) throws IllegalArgumentException, IOException {
        if (out == null) {
            throw new IllegalArgumentException("out is null");
        }

        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null.");
        }

        final boolean hasData = buffer.getData() != null;
        String dataType = null;
        int dataLength = -1;

        if (hasData) {
            dataType = buffer.getData().getClass().getName();
            try {
                // Array.getLength throws for data that is not an array, so -1 stands for such
                // data.
                dataLength = Array.getLength(buffer.getData());
            } catch (IllegalArgumentException x) {
                dataLength = -1;
            }
        }
        final boolean hasFormat = buffer.getFormat() != null;

        out.writeBoolean(hasData);
        if (hasData) {
            out.writeUTF(dataType);
            out.writeInt(dataLength);
            out.writeObject(buffer.getData());
        }

        out.writeLong(buffer.getDuration());
        out.writeInt(buffer.getFlags());
        out.writeBoolean(hasFormat);
        if (hasFormat) {
            out.writeObject(buffer.getFormat());
        }
        out.writeInt(buffer.getLength());
        out.writeInt(buffer.getOffset());
        out.writeLong(buffer.getSequenceNumber());
        out.writeLong(buffer.getTimeStamp());

    }
}
