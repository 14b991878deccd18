/*
 * JMF gain change event that also carries the track index of a multi-track control. Mute, dB and
 * level go to the superclass.
 */
package net.lorrerel.GUI.media;

import javax.media.GainChangeEvent;
import javax.media.GainControl;

public class TrackGainChangeEvent extends GainChangeEvent {

    private int track;

    public TrackGainChangeEvent (GainControl gainControl, boolean mute, float dB, float level, int track) {
        super(gainControl, mute, dB, level);
        this.track = track;
    }

    public int getTrack() {
        return track;
    }
}
