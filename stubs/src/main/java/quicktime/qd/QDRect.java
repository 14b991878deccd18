// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.qd;

/** A size at the origin. */
public final class QDRect {
    private final int width;
    private final int height;

    public QDRect() {
        this(0, 0);
    }

    public QDRect(int width, int height) {
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
