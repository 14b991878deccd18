// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.qd;

import quicktime.util.RawEncodedImage;

/** Rows are exactly as wide as the bounds: getRowBytes() is 4 * width. */
public final class PixMap {
    private final QDRect bounds;
    private final RawEncodedImage pixels;

    PixMap(QDRect bounds) {
        this.bounds = bounds;
        this.pixels = new RawEncodedImage(new int[bounds.getWidth() * bounds.getHeight()]);
    }

    public QDRect getBounds() {
        return bounds;
    }

    public RawEncodedImage getPixelData() {
        return pixels;
    }

    /**
     * QuickTime may pad rows beyond 4 * width; here they never are.
     */
    public int getRowBytes() {
        return 4 * bounds.getWidth();
    }
}
