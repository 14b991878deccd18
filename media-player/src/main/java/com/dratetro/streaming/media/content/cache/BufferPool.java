package com.dratetro.streaming.media.content.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.media.Buffer;

/**
 * A set of buffers used to buffer packets.
 */
public abstract class BufferPool {

	/**
	 * A set, so adding a buffer already present has no effect. Insertion order makes getBuffer
	 * hand out the oldest added buffer first.
	 */
	private final Set<Buffer> unusedBuffers = new LinkedHashSet<Buffer>();

	private int reusecount, newcount;
	
	/** Hide constructor. */
	protected BufferPool() {
	}
	
	/**
	 * Adds a buffer to the pool.
	 * @param buffer the buffer to add.
	 */
	public synchronized void addBuffer(Buffer buffer) {
		if (buffer != null) {
			unusedBuffers.add(buffer);
		}
	}
	
	/**
	 * Adds a collection of buffers to the pool.
	 * @param buffers {@link Collection} of buffers to add.
	 */
	public synchronized void addBuffers(Collection<Buffer> buffers) {
		// buffers must not be null. It is copied only when it holds nulls, so the caller's
		// collection is never modified.
		Collection<Buffer> notNullBuffers = buffers;
		if (notNullBuffers.contains(null)) {
			notNullBuffers = new LinkedList<Buffer>(buffers);
			while (notNullBuffers.remove(null)) ;
		}
		unusedBuffers.addAll(notNullBuffers);
	}
	
	/**
	 * Removes all buffers currently cached by this instance.
	 */
	public synchronized void clear() {
		unusedBuffers.clear();
		reusecount = 0;
		newcount = 0;
	}
	
	/**
	 * @return size of this pool.
	 */
	public synchronized int size() {
		return unusedBuffers.size();
	}
	
	/**
	 * Exposes internal pool {@link Set} as an unmodifiable view. Internal mutations
	 * are reflected in the returned view, so access should be synchronized.
	 */
	Collection<Buffer> getPool() {
		return Collections.unmodifiableSet(unusedBuffers);
	}
	
	/**
	 * Convenience method, which will create or reuse buffers.
	 * 
	 * NOTE: calling code should not attempt to address 'equals' and 'hashCode' on returned buffers.
	 */
	public synchronized Buffer getBuffer() {
		int unusedCount = unusedBuffers.size();
		if (unusedCount > 0) {
			reusecount++;
			Buffer buffer = unusedBuffers.iterator().next();
			unusedBuffers.remove(buffer);
			// Only flags, length and timestamp are reset. Data, offset, format and the other
			// fields carry over from the buffer's previous use.
			buffer.setFlags(0);
			buffer.setLength(0);
			buffer.setTimeStamp(0);
			return buffer;
		} else {
			newcount++;
			return new Buffer();
		}
	}
	
}
