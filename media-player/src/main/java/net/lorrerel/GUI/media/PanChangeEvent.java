/*
 * Media event that reports a new pan setting for one track of a multi-track gain control. The
 * control is the event's source.
 */
package net.lorrerel.GUI.media;

import javax.media.MediaEvent;

import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;

public class PanChangeEvent extends MediaEvent {

    private MultiTrackGainControl gainControl;
    private AudioTrackSetting.Pan pan;
    private int track;

    public PanChangeEvent (MultiTrackGainControl gainControl,
                           AudioTrackSetting.Pan pan,
                           int track) {
        super(gainControl);
        this.gainControl = gainControl;
        this.pan = pan;
        this.track = track;
    }

    /**
     * Returns the stored gain control, which is the same object passed to the superclass as the
     * source.
     */
    public Object getSource () {
        return gainControl;
    }

    public AudioTrackSetting.Pan getPan() {
        return pan;
    }

    public int getTrack() {
        return track;
    }

}
