// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.util;

import java.nio.charset.StandardCharsets;

public final class QTUtils {
    private QTUtils() {
    }

    /** The four characters of a type code, e.g. 0x61766331 gives "avc1". */
    public static String fromOSType(int type) {
        byte[] b = { (byte) (type >>> 24), (byte) (type >>> 16), (byte) (type >>> 8), (byte) type };
        return new String(b, StandardCharsets.ISO_8859_1);
    }
}
