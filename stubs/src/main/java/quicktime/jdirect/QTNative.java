// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.jdirect;

public final class QTNative {
    /** The lock callers hold to exclude each other around engine calls. */
    public static final Object globalsLock = new Object();

    private QTNative() {
    }
}
