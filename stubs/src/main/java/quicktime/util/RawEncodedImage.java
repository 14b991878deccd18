// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.util;

/** The pixels of a drawing surface, one int (0x00RRGGBB) per pixel; offsets count pixels. */
public final class RawEncodedImage {
    private final int[] pixels;

    public RawEncodedImage(int[] pixels) {
        this.pixels = pixels;
    }

    public void copyToArray(int offset, int[] dst, int dstOffset, int length) {
        synchronized (pixels) {
            System.arraycopy(pixels, offset, dst, dstOffset, Math.min(length, pixels.length - offset));
        }
    }

    public void copyFromArray(int offset, int[] src, int srcOffset, int length) {
        synchronized (pixels) {
            System.arraycopy(src, srcOffset, pixels, offset, Math.min(length, pixels.length - offset));
        }
    }
}
