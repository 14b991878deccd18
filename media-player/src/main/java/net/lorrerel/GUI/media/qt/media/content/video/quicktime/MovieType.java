package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

/**
 * All types a movie could be.
 */
public enum MovieType {
    /** The LocalMovie is a local movie only loaded by the Video Player */
    LocalMovie("local movie"),

    /** The LocalSMIL is a local XML file describing the tracks of a movie */
    LocalSMIL("local SMIL"),

    /** The StreamingMovie is a file loaded and played in streaming mode */
    StreamingMovie("streaming movie");

    /** The display name of the enumeration element. */
    private String name;

    /** The constructor for the MovieType which sets the name. */
    private MovieType(final String name) {
        // This display name is what toString returns, so valueOf(toString()) does not give the
        // constant back.
        this.name = name;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return name;
    }
}
