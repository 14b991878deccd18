// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.clocks;

/** A time value in a given scale (units per second). */
public class TimeRecord {
    final int scale;
    final long value;

    public TimeRecord(int scale, long value) {
        this.scale = scale;
        this.value = value;
    }

    @Override
    public String toString() {
        return "TimeRecord[" + value + "/" + scale + "]";
    }
}
