// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.clocks;

/** Fires when the rate changes; rateWhenCalled then holds the new rate. */
public abstract class RateCallBack extends QTCallBack {
    protected float rate;
    protected float rateWhenCalled;
    private int changes;

    public RateCallBack(TimeBase timeBase, float rate, int flags) {
        super(timeBase);
        // Flags are ignored, so any rate change fires; QuickTime also honours rate thresholds.
        this.rate = rate;
    }

    @Override
    void arm(TimeBase base) {
        synchronized (base) {
            changes = base.rateChanges;
        }
    }

    @Override
    boolean due(TimeBase base) {
        synchronized (base) {
            if (base.rateChanges == changes) return false;
            rateWhenCalled = base.getRate();
            return true;
        }
    }
}
