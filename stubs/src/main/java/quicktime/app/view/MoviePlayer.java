// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.app.view;

import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.clocks.Ticker;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;

/**
 * Plays a movie into a drawing surface of the size of its largest track. Nothing is decoded: on the
 * shared timer, each time the movie reaches a new frame it fills the surface with a colour taken
 * from the frame number, tells its drawing listeners and repaints the components it was added to.
 */
public class MoviePlayer implements Presentable {
    private final Movie movie;
    private final QDRect size;
    final QDGraphics gWorld;
    private final long frameTime, frames; // frames last frameTime movie time units
    private final CopyOnWriteArrayList<DrawingListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Object> targets = new CopyOnWriteArrayList<>();
    private final Runnable drawer = this::drawIfMoved;
    private long lastFrame = Long.MIN_VALUE;
    private volatile float volume = 1f;

    public MoviePlayer(Movie movie) throws StdQTException {
        this.movie = movie;
        int width = 0, height = 0;
        long time = movie.getTimeScale(), count = 25;
        for (int i = 1; i <= movie.getTrackCount(); i++) {
            Track track = movie.getIndTrack(i);
            if (track.getSize().getWidth() > width) {
                width = track.getSize().getWidth();
                height = track.getSize().getHeight();
                int samples = track.getMedia().getSampleCount();
                if (samples > 1) {
                    time = track.getDuration();
                    count = samples;
                }
            }
        }
        size = new QDRect(width, height);
        gWorld = new QDGraphics(size);
        frameTime = time;
        frames = count;
        Ticker.addTask(drawer);
    }

    private synchronized void drawIfMoved() {
        int time;
        try {
            time = movie.getTime();
        } catch (StdQTException e) { // the movie is gone
            Ticker.removeTask(drawer);
            return;
        }
        long frame = time * frames / Math.max(frames, frameTime); // a frame lasts at least one unit
        if (frame == lastFrame) return;
        lastFrame = frame;
        int[] pixels = new int[size.getWidth() * size.getHeight()];
        // The surface gets a hue picked by frame % 250 in place of the decoded video that the real
        // MoviePlayer draws.
        Arrays.fill(pixels, Color.HSBtoRGB(frame % 250 / 250f, 0.6f, 0.8f) & 0xFFFFFF);
        gWorld.getPixMap().getPixelData().copyFromArray(0, pixels, 0, pixels.length);
        for (DrawingListener listener : listeners) listener.drawingComplete(this);
        for (Object target : targets) {
            if (target instanceof Component) ((Component) target).repaint();
        }
    }

    public void addedTo(Object target) {
        targets.addIfAbsent(target);
    }

    public void removedFrom(Object target) {
        targets.remove(target);
    }

    public void addDrawingListener(DrawingListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeDrawingListener(DrawingListener listener) {
        listeners.remove(listener);
    }

    public QDRect getOriginalSize() {
        return size;
    }

    public int getTime() throws StdQTException {
        return movie.getTime();
    }

    public Movie getMovie() {
        return movie;
    }

    public void setVolume(float volume) {
        // Only stored here, and no sound plays, unlike the real player, which sets the movie's
        // audio volume.
        this.volume = volume;
    }

    public float getVolume() throws StdQTException {
        return volume;
    }

    /** The surface as drawn for the movie's current time. */
    public QDGraphics getGWorld() throws StdQTException {
        drawIfMoved();
        return gWorld;
    }
}
