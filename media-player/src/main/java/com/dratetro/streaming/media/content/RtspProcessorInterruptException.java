package com.dratetro.streaming.media.content;

/**
 * Exception indicated that interrupt on RTSP processor has been called. Can be triggered by {@link Thread#interrupt()}.
 *
 * @see Thread#interrupt()
 */
public class RtspProcessorInterruptException extends RuntimeException {
    private static final long serialVersionUID = 4195451109443871209L;

    /**
     * Unchecked, so it can leave any processor call. SafeRtspProcessor throws it when the calling
     * thread's interrupt flag is set.
     */
    public RtspProcessorInterruptException(String message) {
        super(message);
    }
}
