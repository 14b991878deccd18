// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.movies;

/** A time found in a track; -1 when there is none. */
public final class TimeInfo {
    public final int time;

    TimeInfo(int time) {
        this.time = time;
    }
}
