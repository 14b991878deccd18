/*
 * Writes small QuickTime movies with QuickTimeTestSupport.MovieFile into temporary files, reopens
 * each one read-only, and checks which source MovieInfo takes the frame rate and drop-frame flag
 * from: a timecode track first, then the editRate and dropframe annotation given with the video,
 * and otherwise the number of frames over the movie's length.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;

/** Where MovieInfo takes a movie's frame rate and drop-frame flag from. */
public class MovieInfoTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private MovieInfo info(File file, MovieType type) throws Exception {
        // Opens the file read-only and passes its URI along with the movie type.
        return new MovieInfo(new QTMovieWrapper(OpenMovieFile.asRead(new QTFile(file))), type, file.toURI(), null);
    }

    private MovieInfo local(QuickTimeTestSupport.MovieFile movie) throws Exception {
        return info(movie.write(folder.newFile()), MovieType.LocalMovie);
    }

    @Test
    public void localMovieTakesTimecodeTrackThenInfoAnnotationThenSampleCount() throws Exception {
        String ntsc = "editRate=30000/1001 dropframe=1";
        // The annotation says 29.97 drop-frame, but the timecode track's 25 non-drop wins.
        MovieInfo timecode = local(new QuickTimeTestSupport.MovieFile(1).video(50, ntsc).timecode(0, 2500, 100, 25, 0));
        assertEquals(25f, timecode.getFrameRate(), 1e-6f);
        assertFalse(timecode.isDropFrame());
        assertEquals(24.0, timecode.getMovieTimePerFrame(), 1e-9);

        MovieInfo annotated = local(new QuickTimeTestSupport.MovieFile(1).video(50, ntsc));
        // 30000 / 1001 gives 29.97, and dropframe=1 sets the flag.
        assertEquals(29.97f, annotated.getFrameRate(), 1e-4f);
        assertTrue(annotated.isDropFrame());

        MovieInfo counted = local(new QuickTimeTestSupport.MovieFile(1).video(50, null));
        // With neither a timecode track nor an annotation, 50 frames in a movie built with 1 give
        // 50 fps.
        assertEquals(50f, counted.getFrameRate(), 1e-6f);
        assertFalse(counted.isDropFrame());

        // 90000 frames at a time scale of 30000: the product of the two is past the int range
        MovieInfo longMovie = local(new QuickTimeTestSupport.MovieFile(3000, 30000).video(90000, null));
        // 90000 × 30000 is 2.7 billion, more than 2147483647; the expected 30 is 90000 frames over
        // 3000.
        assertEquals(30f, longMovie.getFrameRate(), 1e-6f);
    }
}
