// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.qtcomponents;

import quicktime.std.movies.media.MediaHandler;

/** The handler of a timecode track: its definition and the frame number of its first sample. */
public class TimeCoder extends MediaHandler {
    private final TimeCodeDef definition;
    private final int firstFrame;
    private final int movieTimeScale;

    public TimeCoder(TimeCodeDef definition, int firstFrame, int movieTimeScale) {
        this.definition = definition;
        this.firstFrame = firstFrame;
        this.movieTimeScale = movieTimeScale;
    }

    /** The timecode at a movie time: the first frame plus the frames up to that time. */
    public TimeCodeInfo getAtTime(int movieTime) {
        // Counts frames from one start frame across the whole track; in QuickTime a timecode track
        // may hold several samples, each with its own start frame.
        long frames = (long) movieTime * definition.getTimeScale()
                / ((long) movieTimeScale * Math.max(1, definition.getFrameDuration()));
        int frame = (int) (firstFrame + frames);
        return new TimeCodeInfo(definition, frame, format(frame));
    }

    private String format(int frameNumber) {
        int fps = definition.numberOfFrames > 0 ? definition.numberOfFrames
                : Math.max(1, Math.round((float) definition.getTimeScale() / Math.max(1, definition.getFrameDuration())));
        boolean drop = (definition.getFlags() & 1) != 0 && fps % 30 == 0;
        long f = frameNumber;
        if (drop) {
            // Drop-frame counting skips the first fps/15 labels of every minute but each tenth.
            long dropped = fps / 15, perTen = fps * 600L - 9 * dropped, perMinute = fps * 60L - dropped;
            long rest = f % perTen;
            f += 9 * dropped * (f / perTen) + (rest > dropped ? dropped * ((rest - dropped) / perMinute) : 0);
        }
        return String.format("%02d:%02d:%02d%s%02d", f / (fps * 3600L) % 24, f / (fps * 60L) % 60,
                f / fps % 60, drop ? ";" : ":", f % fps);
    }
}
