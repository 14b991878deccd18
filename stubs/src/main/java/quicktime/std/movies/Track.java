// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.movies;

import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.UserData;

/** A track as read from the movie file; its duration is in the movie's time scale. */
public class Track {
    private final Media media;
    private final int layer;
    private final QDRect size;
    private final long duration;
    private final UserData userData;
    private volatile float volume;
    private volatile boolean enabled;

    Track(Media media, int layer, QDRect size, long duration, float volume, boolean enabled, UserData userData) {
        this.media = media;
        this.layer = layer;
        this.size = size;
        this.duration = duration;
        this.volume = volume;
        this.enabled = enabled;
        this.userData = userData;
    }

    public Media getMedia() {
        return media;
    }

    public int getLayer() {
        return layer;
    }

    public QDRect getSize() {
        return size;
    }

    public int getDuration() {
        return (int) duration;
    }

    public UserData getUserData() {
        return userData;
    }

    /** The next sample start after a time (or at it, with nextTimeEdgeOK); samples are spread evenly. */
    public TimeInfo getNextInterestingTime(int flags, int time, float rate) {
        // The rate argument and all flags but nextTimeEdgeOK are ignored, so the search always
        // runs forward, unlike QuickTime, where a negative rate searches backward.
        long step = Math.max(1, duration / Math.max(1, media.getSampleCount()));
        long index = (flags & StdQTConstants.nextTimeEdgeOK) != 0 ? (time + step - 1) / step : time / step + 1;
        long next = index * step;
        return new TimeInfo(next < duration ? (int) next : -1);
    }

    public float getVolume() throws StdQTException {
        return volume;
    }

    public void setVolume(float volume) throws StdQTException {
        this.volume = volume;
    }

    public boolean getEnabled() throws StdQTException {
        return enabled;
    }

    public void setEnabled(boolean enabled) throws StdQTException {
        this.enabled = enabled;
    }
}
