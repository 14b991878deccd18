// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.qd;

/** An offscreen drawing surface of 0x00RRGGBB pixels. */
public final class QDGraphics {
    private final PixMap pixMap;

    public QDGraphics(QDRect bounds) {
        pixMap = new PixMap(bounds);
    }

    public PixMap getPixMap() {
        return pixMap;
    }
}
