package net.lorrerel.GUI.media;

import javax.media.GainControl;

import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;

/**
 * Gain, mute and pan for each audio track, each with its own listener list. Track methods declare
 * IndexOutOfBoundsException for an invalid track.
 */
public interface MultiTrackGainControl extends GainControl {
    void setMute (int track, boolean mute) throws IndexOutOfBoundsException;

    boolean getMute (int track) throws IndexOutOfBoundsException;

    /**
     * As with the GainControl setters, the return value is the value actually applied.
     */
    float setDB (int track, float dB) throws IndexOutOfBoundsException;

    float getDB (int track) throws IndexOutOfBoundsException;

    float setLevel (int track, float level) throws IndexOutOfBoundsException;

    float getLevel (int track) throws IndexOutOfBoundsException;

    void addTrackGainChangeListener (TrackGainChangeListener listener);

    void removeTrackGainChangeListener (TrackGainChangeListener listener);

    /**
     * Returns the number of tracks supported by this control.
     * @return The number of tracks supported by this control.
     */
    int getNumberOfTracks ();

    /**
     * Returns the current pan settings for the specified track.
     * @param track The track for which the required pan settings are for.
     * @return The current pan settings for the specified track.
     */
    AudioTrackSetting.Pan getPan (int track);

    /**
     * Sets the pan values for the specified track to those specified.
     * @param track The track for which the pan’s are to be applied.
     * @param pan The new pan target.
     * @return The actual new pan achieved.
     */
    AudioTrackSetting.Pan setPan (final int track,
                                  final AudioTrackSetting.Pan pan);

    void addPanChangeListener (PanChangeListener listener);

    void removePanChangeListener (PanChangeListener listener);
}
