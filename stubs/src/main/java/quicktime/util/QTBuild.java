// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.util;

public final class QTBuild {
    private QTBuild() {
    }

    public static int getVersion() {
        // Fixed here; QuickTime reports the installed version.
        return 1;
    }

    public static int getSubVersion() {
        return 0;
    }

    public static int getQualifyingSubVersion() {
        return 0;
    }
}
