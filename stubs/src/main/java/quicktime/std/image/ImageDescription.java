// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.image;

import quicktime.std.movies.media.SampleDescription;

/** The description of a video track's samples: their codec type code. */
public class ImageDescription extends SampleDescription {
    private final int cType;

    public ImageDescription(int cType) {
        this.cType = cType;
    }

    public int getCType() {
        return cType;
    }
}
