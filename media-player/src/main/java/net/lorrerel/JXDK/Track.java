/*
 * Holds the media type of one track, fixed when the track is made.
 */
package net.lorrerel.JXDK;

/**
 * A track of a clip, of one media type.
 */
public class Track {

    public enum Type {
        VIDEO, AUDIO
    }

    private final Type type;

    public Track(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
