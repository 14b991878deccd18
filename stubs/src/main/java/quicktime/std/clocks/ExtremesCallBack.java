// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.clocks;

/** Fires when the running clock reaches its start (flag 1) or its end (flag 2). */
public abstract class ExtremesCallBack extends QTCallBack {
    private final int flags;
    private int starts;
    private int ends;

    public ExtremesCallBack(TimeBase timeBase, int flags) {
        super(timeBase);
        this.flags = flags;
    }

    @Override
    void arm(TimeBase base) {
        synchronized (base) {
            starts = base.startHits;
            ends = base.endHits;
        }
    }

    @Override
    boolean due(TimeBase base) {
        synchronized (base) {
            return (flags & 1) != 0 && base.startHits != starts || (flags & 2) != 0 && base.endHits != ends;
        }
    }
}
