/*
 * Immutable half-open interval of int positions, from start up to but not including start +
 * duration, with a duration that is never negative. Operations return new spans, and positions
 * convert between offsets local to a span and absolute values. Translater pairs a source span with
 * a target span, so a position can be mapped from one to the other or tested against the target.
 */
package net.lorrerel.GUI.media;

import net.lorrerel.common.ToStringHelper;

public final class Span {
    private final int start;
    private final int duration;

    public Span (int duration) {
        this (0, duration);
    }

    public Span (int start, int duration) {
        if (duration < 0) {
            throw new IllegalArgumentException ("duration < 0");
        }
        this.start = start;
        this.duration = duration;
    }

    public int getStart () {
        return start;
    }

    public int getDuration () {
        return duration;
    }

    public boolean contains (int position) {
        // Span(5, 3) contains 5, 6 and 7 but not 8. A zero duration contains nothing.
        return (position >= start) && (position < (start + duration));
    }

    public boolean intersects (Span s) {
        final int otherEnd = s.start + s.duration;
        final int end      = start + duration;
        // The first clause covers another span that starts before this one and runs past its
        // start. The second covers one that starts inside this span. This span at (10,5) and
        // another at (8,2), which ends at 10, do not intersect. A zero-length span starting at 12
        // does.
        return ((s.start < start) && (otherEnd > start)) ||
                   ((s.start >= start) && (s.start < end));
    }

    public Span shiftStart (int offset) {
        return new Span (start + offset, duration);
    }

    public Span grow (int duration) {
        // Negative growth is allowed while the result stays at zero or above: (0,5).grow(-5) has
        // duration 0, and grow(-6) throws.
        if (this.duration + duration < 0) {
            throw new IllegalArgumentException ("duration must be > 0");
        }

        return new Span (start, this.duration + duration);
    }

    public int translateTo (Span target, int position) {
        // Maps an offset in this span to an offset in target. With this span starting at 100 and
        // target at 40, position 3 is absolute 103 and becomes 63.
        return position + start - target.start;
    }

    public Translater translater (Span target) {
        return new Translater (this, target);
    }

    public int absolute (int position) {
        return position + start;
    }

    public int relative (int position) {
        return position - start;
    }

    @Override
    public String toString () {
        return new ToStringHelper (this)
                .appendProperties (this)
                .toString ();
    }

    @Override
    public boolean equals (Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass () != o.getClass ())) {
            return false;
        }

        final Span span = (Span) o;

        return (duration == span.duration) && (start == span.start);
    }

    @Override
    public int hashCode () {
        int result = start;
        result = (31 * result) + duration;
        return result;
    }

    public static final class Translater {
        private final Span source, target;

        private Translater (final Span source, final Span target) {
            if (source == null) {
                throw new NullPointerException ("source");
            }
            if (target == null) {
                throw new NullPointerException ("target");
            }
            this.source = source;
            this.target = target;
        }

        public boolean intersects () {
            return source.intersects (target);
        }

        public int translate (int position) {
            return source.translateTo (target, position);
        }

        public boolean contains (int pos) {
            // Makes the offset absolute before testing it against the target. Source (100,10),
            // target (105,10) and pos 3 give 103, which is outside the target.
            return target.contains (source.absolute (pos));
        }

        public Translater reverse () {
            return new Translater (getTarget (), getSource ());
        }

        public Span getSource () {
            return source;
        }

        public Span getTarget () {
            return target;
        }

        public Translater shiftStart (int offset) {
            // Both spans move by the same amount, so translate gives the same results as before.
            return new Translater (source.shiftStart (offset), target.shiftStart (offset));
        }

        @Override
        public String toString () {
            return new ToStringHelper (this)
                       .appendProperties (this)
                       .toString ();
        }

        @Override
        public boolean equals (final Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass () != o.getClass ())) {
                return false;
            }

            final Translater that = (Translater) o;

            return source.equals (that.source) && target.equals (that.target);
        }

        @Override
        public int hashCode () {
            int result = source.hashCode ();
            result = (31 * result) + target.hashCode ();
            return result;
        }
    }
}
