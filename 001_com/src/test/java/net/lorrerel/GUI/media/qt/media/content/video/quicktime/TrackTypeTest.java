package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import static net.lorrerel.GUI.media.qt.media.content.video.quicktime.QuickTimeTestSupport.code;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrackTypeTest {

    @Test
    public void handlerSubtypesMapToTrackTypes() {
        assertEquals(TrackType.Video, TrackType.valueOf(code("vide")));
        assertEquals(TrackType.Audio, TrackType.valueOf(code("soun")));
        assertEquals(TrackType.Timecode, TrackType.valueOf(code("tmcd")));
        assertEquals(TrackType.MPEG, TrackType.valueOf(code("MPEG")));
        assertEquals(TrackType.Streaming, TrackType.valueOf(code("strm")));
        assertEquals(TrackType.Movie, TrackType.valueOf(code("moov")));
        assertEquals(TrackType.Unknown, TrackType.valueOf(code("text")));
    }
}
