// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime;

/** The session only keeps an open flag. */
public final class QTSession {
    private static final Object TERMINATION_LOCK = new Object();
    private static volatile boolean open;

    private QTSession() {
    }

    public static void open() throws QTException {
        // Only sets a flag; the real QTSession.open starts the QuickTime engine.
        open = true;
    }

    public static void close() {
        open = false;
    }

    public static void exitMovies() {
    }

    public static Object terminationLock() {
        return TERMINATION_LOCK;
    }

    public static int getMajorVersion() {
        return 1;
    }

    public static int getMinorVersion() {
        return 0;
    }

    public static int getBugFixVersion() {
        return 0;
    }
}
