package net.lorrerel.GUI.media;

/**
 * Receives per-track gain changes from a MultiTrackGainControl.
 */
public interface TrackGainChangeListener {

    /**
     * Called when a track gain change event occurs.
     * @param evt The object encapsulating information about the event.
     */
    void trackGainChange (TrackGainChangeEvent evt);
}
