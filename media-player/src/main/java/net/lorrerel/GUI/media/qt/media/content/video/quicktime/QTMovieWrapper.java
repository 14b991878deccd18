/*
 * Wraps a QuickTime Movie, turns on the creation play hints, and passes playback calls to it along
 * three paths. task, setTime, stop, update and abortPrePreroll are handed to the shared
 * QTMediaQueue. start is posted through SwingTask. getTimeBase, getTimeScale and setActive run
 * directly while holding QTHandler.SYNCHRONIZATION_LOCK. The playback rate is kept in a field:
 * setRate only records it, and start or stop push it to the movie. While preroll or prePreroll is
 * running, an isAdjusting flag makes getTime report 0.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.lorrerel.GUI.media.VideoConstants;
import net.lorrerel.GUI.util.SwingTask;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeBase;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MoviePrePreroll;
import quicktime.std.movies.Track;

public class QTMovieWrapper extends QTObjectWrapper
{

	/**
	 * Volatile so that a getTime call on another thread sees the flag that preroll and prePreroll
	 * set and clear.
	 */
	private volatile boolean isAdjusting;
	/**
	 * Defaults to normal speed, so calling start() without an earlier setRate plays at rate 1.0.
	 */
	private float            rate = 1.0F;
	private static final Logger LOG = Logger.getLogger(QTMovieWrapper.class.getName());

    private final Movie    qtMovie;
    private OpenMovieFile openMovieFile;
    //~--- constructors ---------------------------------------------------------


    /**
     * Creates a wrapper around an open movie file with set hints/flags.
     *
     */
    public QTMovieWrapper(final OpenMovieFile openMovieFile) throws QTException
    {
        // The delegated constructor call must come first, so the file can only be recorded
        // afterwards.
        this(Movie.fromFile(openMovieFile));
        // Only this constructor sets the file, so dispose closes a file only for wrappers built
        // from one.
        this.openMovieFile = openMovieFile;
    }

    /**
     * Creates a wrapper around a movie with set hints/flags.
     *
     */
    public QTMovieWrapper(Movie movie) throws StdQTException
    {
        super(movie);
        // The same value is passed as both flags and mask, which turns on those hint bits and
        // leaves the other hints unchanged.
        movie.setPlayHints(VideoConstants.MOVIE_CREATION_PLAYER_HINTS, VideoConstants.MOVIE_CREATION_PLAYER_HINTS);
        qtMovie = movie;
    }


	public void task(final int milliSecondsToUse)
    throws QTException
    {
        // The movie is tasked inside the queued task rather than on the caller's thread.
        QTMediaQueue.getInstance().invokeLater(new QTMediaQueue.Task<QTException>()
        {
            public void execute()
                throws QTException
            {
                LOG.fine("Calling QTMovieWrapper.task(int)");
                qtMovie.task(milliSecondsToUse);
            }
        });
    }

    Movie getQTMovie()
    {
        return qtMovie;
    }

    //~--- get methods ----------------------------------------------------------

    public TimeBase getTimeBase()
        throws StdQTException
    {
        // Holds the same lock as setActive and the delayed disposal in QTObjectQueue, so these
        // calls do not interleave.
        synchronized(QTHandler.SYNCHRONIZATION_LOCK)
        {
            return qtMovie.getTimeBase();
        }
    }

    public int getTimeScale()
        throws StdQTException
    {
        synchronized(QTHandler.SYNCHRONIZATION_LOCK)
        {
            return qtMovie.getTimeScale();
        }
    }

    public int getTrackCount()
        throws StdQTException
    {
        return qtMovie.getTrackCount();
    }

    public Track getIndTrack(int trackIndex)
        throws QTException
    {
        return qtMovie.getIndTrack(trackIndex);
    }

    public int getTime()
        throws QTException
    {
        // While a preroll or prePreroll is in progress this returns 0 without asking the movie.
        if (isAdjusting) return 0;

        return qtMovie.getTime();
    }

    //~--- methods --------------------------------------------------------------

    public void prePreroll(final int    time,
                           final float  rate,
                           final MoviePrePreroll moviePrePreroll)
        throws StdQTException
    {

        // The flag is set before the checks so that the thrown NullPointerException and the early
        // return both pass through the finally block that clears it.
        isAdjusting = true;
        LOG.fine("Calling QTMovieWrapper.prePreroll(int, float, MoviePrePreroll)");

        try
        {
            if (moviePrePreroll == null)
            {
                // This is not a StdQTException, so the catch below lets it through, but finally
                // still clears the flag.
                throw new NullPointerException("moviePrePreroll");
            }
            if (qtMovie == null)
            {
                LOG.log(Level.WARNING, "qtMovie is null already");
                return;
            }
            qtMovie.prePreroll(time, rate, moviePrePreroll);
        }
        catch (StdQTException e)
        {
            // The failure is logged and then rethrown, so the caller still sees it.
            LOG.log(Level.SEVERE, "exception in prePreroll", e);
            throw e;
        }
        finally { isAdjusting = false; }
    }

    public void setTime(final TimeRecord timeRecord)
        throws QTException
    {
        // The TimeRecord is captured by the task and applied when the queue runs it.
        QTMediaQueue.getInstance().invokeLater(new QTMediaQueue.Task<QTException>()
        {
            public void execute()
                throws QTException
            {
                LOG.fine("Calling QTMovieWrapper.setTime(" + timeRecord + ")");
                qtMovie.setTime(timeRecord);
            }


        });

    }

    public void preroll(final int   time ,
                        final float rate)
        throws QTException
    {
        isAdjusting = true;
        try
        {
            LOG.fine("Calling QTMovieWrapper.preroll(" + time + ", " + rate + ")");
            // QTObjectWrapper.dispose holds this same lock, so the movie cannot be disposed
            // partway through a preroll.
            synchronized (QTHandler.SYNCHRONIZATION_TERMINATION_LOCK)
            {
                qtMovie.preroll(time, rate);
            }
        }
        finally { isAdjusting = false; }

    }

    public void setRate(float rate)
        throws StdQTException
    {
        // Only stores the value; the movie's rate changes when start() or stop() applies it.
        this.rate = rate;
    }

    public void stop()
        throws StdQTException
    {
        // The queued task reads the field when it runs, not now. A setRate call made before it
        // runs changes the value applied. The field stays 0 afterwards, so a later start() applies
        // 0 unless setRate is called first.
        setRate(0);
        QTMediaQueue.getInstance().invokeLater(new QTMediaQueue.Task<StdQTException>()
        {
            public void execute()
                throws StdQTException
            {
                LOG.fine("Calling QTMovieWrapper.setRate(" + rate + ")");
                qtMovie.setRate(rate);
            }

        });

    }

    public float getRate()
        throws StdQTException
    {
        // Returns the stored field, which can differ from the rate the movie is actually playing
        // at.
        return rate;
    }

    public int getDuration()
        throws StdQTException
    {
        return qtMovie.getDuration();
    }

    @Override
    public void dispose()
    throws QTException
    {
        // super.dispose asserts that it runs on the media-queue thread, so this method has the
        // same precondition.
        super.dispose();

        if (openMovieFile != null)
        {
            // The file is closed before its QuickTime object is disposed; clearing the field
            // afterwards makes a repeated call skip this block.
            openMovieFile.close();
            openMovieFile.disposeQTObject();
            openMovieFile = null;
        }
    }

    public void setActive(final boolean active)
    throws QTException
    {
        synchronized(QTHandler.SYNCHRONIZATION_LOCK)
        {
            LOG.fine("Calling QTMovieWrapper.setActive(" + active + ")");
            if (!active)
            {
                LOG.fine("Installing empty GWorld object");
                qtMovie.setActive(active);
                // On deactivation the movie gets a graphics world built from an empty rectangle,
                // so it is no longer tied to its previous drawing target.
                qtMovie.setGWorld(new QDGraphics(new QDRect()), null);
            }
            else
                qtMovie.setActive(active);
        }
    }

    public void start()
        throws QTException
    {
        // Unlike stop(), this goes through SwingTask, and the rate field is read only when the
        // Runnable runs.
        SwingTask.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    LOG.fine("Calling QTMovieWrapper.setRate(" + rate + ")");
                    qtMovie.setRate(rate);
                }
                catch (StdQTException e)
                {
                    LOG.log(Level.SEVERE, "", e);
                    // Runnable.run cannot throw the checked StdQTException, so the error is logged
                    // and rethrown as an unchecked AssertionError on the thread that runs it.
                    throw new AssertionError(e.getLocalizedMessage());
                }
            }
        });

    }

	public void update() throws QTException
    {
        QTMediaQueue.getInstance().invokeLater(new QTMediaQueue.Task<QTException>()
        {
            public void execute()
                throws QTException
            {
                LOG.fine("Calling QTMovieWrapper.update()");
                qtMovie.update();
            }

        });

    }

	public void abortPrePreroll(final int errCode)
    throws QTException
    {
        // The error code is captured and passed to the movie when the queued task runs.
        QTMediaQueue.getInstance().invokeLater(new QTMediaQueue.Task<QTException>()
            {
                public void execute()
                    throws QTException
                {
                    LOG.fine("Calling QTMovieWrapper.abortPrePreroll()");
                    qtMovie.abortPrePreroll(errCode);
                }

            });

    }
}
