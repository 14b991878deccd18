// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.clocks;

/** Fires when the time passes a value: flag 1 moving forward, flag 2 moving back. */
public abstract class TimeCallBack extends QTCallBack {
    private final int scale;
    private final int value;
    private final int flags;
    private long last;
    private int jumps;

    public TimeCallBack(TimeBase timeBase, int scale, int value, int flags) {
        super(timeBase);
        this.scale = scale > 0 ? scale : 1;
        this.value = value;
        this.flags = flags;
    }

    @Override
    void arm(TimeBase base) {
        synchronized (base) {
            last = base.getTime();
            jumps = base.jumps;
        }
    }

    /** Only a passage by running counts, not a jump made by setting the time. */
    @Override
    boolean due(TimeBase base) {
        long target = (long) value * base.scale / scale;
        long now;
        int j;
        synchronized (base) {
            now = base.getTime();
            j = base.jumps;
        }
        boolean passed = j == jumps && ((flags & 1) != 0 && last < target && now >= target
                || (flags & 2) != 0 && last > target && now <= target);
        last = now;
        jumps = j;
        return passed;
    }
}
