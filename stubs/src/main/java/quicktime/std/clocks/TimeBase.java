// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.clocks;

import quicktime.QTObject;

/**
 * A movie's clock: time in its scale runs off System.nanoTime at the rate set and stays within 0
 * and the duration. When the shared timer finds it moved past either end, it stops it there
 * (rate 0) and counts the start or end reached.
 */
public class TimeBase extends QTObject {
    final int scale;
    private final long duration;
    private long base;
    private long baseNanos = System.nanoTime();
    private float rate;
    int startHits;
    int endHits;
    int rateChanges;
    int jumps;

    public TimeBase(int scale, long duration) {
        this.scale = scale > 0 ? scale : 600;
        this.duration = Math.max(0, duration);
        Ticker.addClock(this);
    }

    public synchronized float getRate() {
        return rate;
    }

    public synchronized void setRate(float rate) {
        if (rate == this.rate) return;
        restart(time());
        this.rate = rate;
        rateChanges++;
    }

    /** The current time in this clock's scale. */
    public synchronized int getTime() {
        return (int) time();
    }

    public synchronized void setTime(TimeRecord time) {
        long value = time.scale == scale || time.scale <= 0 ? time.value : time.value * scale / time.scale;
        restart(Math.max(0, Math.min(duration, value)));
        jumps++;
    }

    synchronized void advance() {
        double now = raw();
        if (rate > 0 && now >= duration) {
            restart(duration);
            endHits++;
        } else if (rate < 0 && now <= 0) {
            restart(0);
            startHits++;
        } else {
            return;
        }
        rate = 0;
        rateChanges++;
    }

    private void restart(long at) {
        base = at;
        baseNanos = System.nanoTime();
    }

    private double raw() {
        return base + (System.nanoTime() - baseNanos) * (double) rate * scale / 1e9;
    }

    private long time() {
        return (long) Math.max(0, Math.min(duration, Math.floor(raw())));
    }

    @Override
    protected void _dispose() {
        Ticker.removeClock(this);
    }
}
