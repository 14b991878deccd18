// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.movies.media;

import quicktime.std.StdQTException;
import quicktime.std.comp.ComponentDescription;

/** A track's media: handler subtype ('vide', 'soun', 'tmcd', 'moov', ...), handler, samples. */
public class Media {
    private final int subType;
    private final MediaHandler handler;
    private final SampleDescription description;
    private final int sampleCount;

    public Media(int subType, MediaHandler handler, SampleDescription description, int sampleCount) {
        this.subType = subType;
        this.handler = handler;
        this.description = description;
        this.sampleCount = sampleCount;
    }

    public ComponentDescription getHandlerDescription() {
        return new ComponentDescription(0x6D686C72, subType, 0, 0, 0);
    }

    public MediaHandler getHandler() {
        return handler;
    }

    public SampleDescription getSampleDescription(int index) throws StdQTException {
        // Only index 1 is accepted; QuickTime media may hold several sample descriptions, one per
        // index.
        if (index != 1) {
            throw new StdQTException("Bad sample description index (-50): " + index);
        }
        return description;
    }

    public int getSampleCount() {
        return sampleCount;
    }
}
