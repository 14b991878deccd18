// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.qtcomponents;

/** A timecode track's definition; flag 1 marks drop frame. */
public class TimeCodeDef {
    private final int flags;
    private final int timeScale;
    private final int frameDuration;
    final int numberOfFrames;

    public TimeCodeDef(int flags, int timeScale, int frameDuration, int numberOfFrames) {
        this.flags = flags;
        this.timeScale = timeScale;
        this.frameDuration = frameDuration;
        this.numberOfFrames = numberOfFrames;
    }

    public int getFlags() {
        return flags;
    }

    public int getTimeScale() {
        return timeScale;
    }

    public int getFrameDuration() {
        return frameDuration;
    }
}
