/*
 * Controller event carrying a segment index with an offset and a duration for that segment; the
 * values are set only by the constructor and read back through getters, with no way to change them
 * afterwards.
 */
package com.dratetro.streaming.media.content.engine;

import javax.media.Controller;
import javax.media.ControllerEvent;

public class ProxyLengthUpdateEvent extends ControllerEvent
{

    private int segmentIndex;

    private long offset;

    private long duration;

    public ProxyLengthUpdateEvent(Controller from, int segmentIndex, long offset, long duration)
    {
        super(from);
        this.segmentIndex = segmentIndex;
        this.offset = offset;
        this.duration = duration;
    }

    public int getSegmentIndex()
    {
        return segmentIndex;
    }

    public long getOffset()
    {
        return offset;
    }

    public long getDuration()
    {
        return duration;
    }
}
