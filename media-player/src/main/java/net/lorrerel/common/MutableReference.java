/*
 * A changeable holder of one value, for use from inner classes.
 */
package net.lorrerel.common;

/**
 * A holder of one value that may be changed, for use from inner classes; also usable as a
 * monitor.
 */
public final class MutableReference<T> {

    /**
     * Volatile, so a value set on one thread is seen by get on another; get followed by set is
     * still not atomic.
     */
    private volatile T value;

    private MutableReference(T value) {
        this.value = value;
    }

    public static <T> MutableReference<T> valueOf(T value) {
        return new MutableReference<T>(value);
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
