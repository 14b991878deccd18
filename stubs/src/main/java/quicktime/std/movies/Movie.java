// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.movies;

import java.io.File;
import java.net.URI;
import java.util.List;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.OpenMovieFile;
import quicktime.qd.QDGraphics;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeBase;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.media.DataRef;

/**
 * A movie read from its file (the header atoms, or the tracks of a SMIL file). Its time runs on its
 * TimeBase at the rate set; nothing is decoded.
 */
public class Movie extends QTObject {
    final int timeScale;
    final long duration;
    private final List<Track> tracks;
    private final TimeBase timeBase;

    Movie(int timeScale, long duration, List<Track> tracks) {
        this.timeScale = timeScale;
        this.duration = duration;
        this.tracks = tracks;
        this.timeBase = new TimeBase(timeScale, duration);
    }

    public static Movie fromFile(OpenMovieFile file) throws QTException {
        return open(file.getFile());
    }

    /** A file: URL is read; an rtsp: URL is served as a stream (see MovieReader.stream). */
    public static Movie fromDataRef(DataRef ref, int flags) throws QTException {
        File file;
        try {
            URI uri = new URI(ref.getURL());
            if ("rtsp".equals(uri.getScheme())) return MovieReader.stream(uri);
            if (!"file".equals(uri.getScheme())) throw new IllegalArgumentException("not a file URL");
            file = new File(uri);
        } catch (Exception e) {
            throw new StdQTException("Cannot resolve data reference (-2000): " + ref.getURL() + ": " + e.getMessage());
        }
        return open(file);
    }

    private static Movie open(File file) throws QTException {
        try {
            return file.getName().toLowerCase().endsWith(".sml") ? MovieReader.smil(file) : MovieReader.read(file).movie();
        } catch (Exception e) {
            throw new StdQTException("Invalid movie data (-2048): " + file + ": " + e.getMessage());
        }
    }

    private void checkLive() throws StdQTException {
        if (isDisposed()) throw new StdQTException("Invalid movie (-2010)");
    }

    /**
     * Does nothing in this stub, while QuickTime applies the hints to how the movie plays.
     */
    public void setPlayHints(int flags, int flagsMask) throws StdQTException {
    }

    public TimeBase getTimeBase() throws StdQTException {
        return timeBase;
    }

    public int getTimeScale() throws StdQTException {
        return timeScale;
    }

    public int getTrackCount() throws StdQTException {
        return tracks.size();
    }

    public int getDuration() throws StdQTException {
        return (int) duration;
    }

    /** Index 1 is the first track. */
    public Track getIndTrack(int index) throws StdQTException {
        if (index < 1 || index > tracks.size()) throw new StdQTException("Bad track index (-2009): " + index);
        return tracks.get(index - 1);
    }

    public void setRate(float rate) throws StdQTException {
        checkLive();
        timeBase.setRate(rate);
    }

    public void stop() throws StdQTException {
        setRate(0);
    }

    public int getTime() throws StdQTException {
        checkLive();
        return timeBase.getTime();
    }

    public void setTime(TimeRecord time) throws StdQTException {
        checkLive();
        timeBase.setTime(time);
    }

    public void setTimeValue(int time) throws StdQTException {
        setTime(new TimeRecord(timeScale, time));
    }

    public void goToBeginning() throws StdQTException {
        setTimeValue(0);
    }

    /** The whole file is at hand, so everything counts as loaded. */
    public int maxLoadedTimeInMovie() throws StdQTException {
        // QuickTime's value grows as a progressively downloaded movie loads.
        return (int) duration;
    }

    /** Nothing to load: the callback is called at once, without error. */
    public void prePreroll(int time, float rate, MoviePrePreroll callback) throws StdQTException {
        checkLive();
        // QuickTime calls it later, once prerolling is done; here it runs on the calling thread
        // before prePreroll returns.
        callback.execute(this, 0);
    }

    public void abortPrePreroll(int error) throws StdQTException {
    }

    public void preroll(int time, float rate) throws StdQTException {
    }

    /**
     * Empty here, while QuickTime's task gives the movie time to play and draw.
     */
    public void task(int maxMilliseconds) throws StdQTException {
    }

    public void update() throws StdQTException {
    }

    /** Drawing goes to the player's own surface, so these change nothing. */
    public void setActive(boolean active) throws StdQTException {
    }

    public void setGWorld(QDGraphics gWorld, Object device) throws StdQTException {
    }

    @Override
    protected void _dispose() throws QTException {
        timeBase.disposeQTObject();
    }
}
