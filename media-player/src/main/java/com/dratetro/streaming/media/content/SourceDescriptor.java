package com.dratetro.streaming.media.content;

import net.lorrerel.common.ToStringHelper;

/**
 * Describes that what should be streamed.  
 *
 */
public final class SourceDescriptor {
    
    private final String url;
    private final long startTime;
    private final long duration;

    /**
     * url must be non-null, and startTime and duration must be non-negative, both in nanoseconds.
     * All fields are final.
     */
    public SourceDescriptor(String url, long startTime, long duration) {
        super();
        if (url == null) {
            throw new NullPointerException("url");
        }
        if (startTime < 0) {
            throw new IllegalArgumentException("illegal startTime");
        }
        if (duration < 0) {
            throw new IllegalArgumentException("illegal duration");
        }
        this.url = url;
        this.startTime = startTime;
        this.duration = duration;
    }

    /**
     * Converts the given frame-based information into an nanoseconds instance.
     * @param url
     * @param startFrame
     * @param duration duration in frames
     * @param frameRate
     */
    public static SourceDescriptor fromFrameBasedSystem(String url, long startFrame, long duration, double frameRate) {
        // Frames divided by rate, then scaled to nanoseconds and truncated. For example, frame 50
        // at 25 fps gives 2,000,000,000.
        final long start = (long) (startFrame * 1.0 / frameRate * Math.pow(10, 9));
        // Half a frame is added before converting, so 10 frames at 25 fps gives 10.5 / 25 s =
        // 420,000,000 ns. A frameRate of 0 makes a positive value cast to Long.MAX_VALUE.
        final long durationNanos = (long) ((duration * 1.0 + 0.5) / frameRate * Math.pow(10, 9));
        return new SourceDescriptor(url, start, durationNanos);
    }

    /**
     * URL to stream from
     */
    public String getUrl() {
        return url;
    }

    /**
     * Start Position in nanoseconds
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Duration in nanoseconds 
     */
    public long getDuration() {
        return duration;
    }
    
    @Override
    public String toString() {
        return new ToStringHelper(this).appendProperties(this).toString();
    }

}
