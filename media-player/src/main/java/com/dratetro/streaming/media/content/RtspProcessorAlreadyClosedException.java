package com.dratetro.streaming.media.content;

/**
 * Exception indicated that RtspProcessor close was already called, but {@link RtspProcessor#open(SourceDescriptor)} should be called first.
 *
 * @see RtspProcessor#open(SourceDescriptor)
 */
public class RtspProcessorAlreadyClosedException extends IllegalStateException {
    /**
     * Raised by SafeRtspProcessor's state check once the processor is marked closed.
     */
    private static final long serialVersionUID = -4084861490310758304L;
}
