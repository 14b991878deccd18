package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

/**
 * The type of a {@code Track}.
 */
public enum TrackType
{
    /**
     * A video track ('vide').
     */
    Video(1986618469),

    /**
     * An audio track ('soun').
     */
    Audio(1936684398),

    /**
     * A timecode track ('tmcd').
     */
    Timecode(1953325924),

    /**
     * An MPEG track ('MPEG').
     */
    MPEG(1297106247),

    /**
     * A streaming data track ('strm').
     */
    Streaming(1937011309),

    /**
     * A movie track ('moov').
     */
    Movie(1836019574),

    /**
     * An unknown track type.
     */
    Unknown(-1);

    private final int qtConstant;


    /**
     * Each constant is the code QuickTime reports for a track's media type.
     */
    private TrackType(final int qtConstant)
    {
        this.qtConstant = qtConstant;
    }

    /**
     * Returns the QuickTime media type code of this track type.
     *
     * @return int
     */
    public int qtConstant()
    {
        return qtConstant;
    }


    /**
     * Returns the track type for the given QuickTime media type code.
     *
     * @param qtConstant of type int
     *
     * @return the matching TrackType, or {@code Unknown}
     */
    public static TrackType valueOf(final int qtConstant)
    {
        for (TrackType type : values())
        {
            if (type.qtConstant() == qtConstant) { return type; }
        }

        return Unknown;
    }

}
