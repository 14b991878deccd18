// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.qtcomponents;

/** The timecode at a movie time: its frame number, its text ("HH:MM:SS:FF") and definition. */
public class TimeCodeInfo {
    public final TimeCodeDef definition;
    public final int frameNumber;
    public final String time;

    TimeCodeInfo(TimeCodeDef definition, int frameNumber, String time) {
        this.definition = definition;
        this.frameNumber = frameNumber;
        this.time = time;
    }
}
