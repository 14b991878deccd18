/*
 * Adapts the JMF Player contract to a QuickTime for Java movie. setSource, or a later start,
 * builds the movie, its player and its controls on the QuickTime media queue, while state changes
 * and the visual component are handled on the Swing thread. Playback runs from start through
 * startInternal into prerollSync, which pre-prerolls, prerolls and then sets the movie's rate. A
 * drawing listener watches for the first frame whose time changes and then reports Started and
 * releases startLatch. The movie and its callbacks are gathered in qtObjectQueue so close can
 * dispose them together, and close must run on the Event Dispatch Thread.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import com.dratetro.streaming.media.PlayerLocalization;
import com.dratetro.streaming.media.content.engine.PlayerSource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Buffer;
import javax.media.Clock;
import javax.media.ClockStartedError;
import javax.media.ClockStoppedException;
import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.DeallocateEvent;
import javax.media.IncompatibleSourceException;
import javax.media.Manager;
import javax.media.MediaTimeSetEvent;
import javax.media.NotRealizedError;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.StopAtTimeEvent;
import javax.media.StopEvent;
import javax.media.StopTimeChangeEvent;
import javax.media.StopTimeSetError;
import javax.media.Time;
import javax.media.TimeBase;
import javax.media.protocol.DataSource;
import javax.media.util.ImageToBuffer;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.lorrerel.GUI.media.ExtendedFrameGrabbingControl;
import net.lorrerel.GUI.media.ExtendedFrameRateControl;
import net.lorrerel.GUI.media.MultiTrackGainControl;
import net.lorrerel.GUI.util.SwingTask;
import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;
import net.lorrerel.common.DebugUtilities;
import net.lorrerel.common.MutableReference;
import net.lorrerel.wghelpers.timecode.TimeCode;
import net.lorrerel.wghelpers.timecode.TimeUnit;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.time.TaskAllMovies;
import quicktime.app.view.DrawingListener;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.MoviePlayer;
import quicktime.app.view.Presentable;
import quicktime.app.view.QTFactory;
import quicktime.app.view.QTJComponent;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.jdirect.QTNative;
import quicktime.qd.PixMap;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MoviePrePreroll;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTBuild;
import quicktime.util.RawEncodedImage;

/**
 * <p>
 * This class provides a JMF handler interface to the Quick Time for Java (QTJ) framework.
 * Using this class, a user can play video, and control the level and pan of the overall
 * movie or of individual audio tracks.
 * </p>
 */
public final class QTHandler extends BasePlayerHandler {

	private static final Logger LOG = Logger.getLogger(QTHandler.class.getName());

	/**
	 * Lock handed out by the QuickTime session; startBlocking holds it while it waits for the
	 * media queue to run a start.
	 */
	public static final Object SYNCHRONIZATION_TERMINATION_LOCK = QTSession.terminationLock();
	/**
	 * QuickTime's global lock, held here around movie creation, callback creation, volume access,
	 * frame grabbing and drawing-listener removal so these calls don't overlap other native
	 * QuickTime work.
	 */
	public static final Object SYNCHRONIZATION_LOCK = QTNative.globalsLock;

	// time variables

	private volatile Time stopTime = Clock.RESET;

	/**
	 * Default clock; setTimeBase(null) falls back to it.
	 */
	private volatile TimeBase systemtimebase = Manager.getSystemTimeBase();

	/**
	 * Clock used by getSyncTime and mapToTimeBase, and read in startInternal to record
	 * timeBaseStartTime.
	 */
	private volatile TimeBase timebase = systemtimebase;

	/**
	 * Media time at the last start or setMediaTime; together with timeBaseStartTime it anchors the
	 * linear mapping in mapToTimeBase.
	 */
	private volatile Time mediaStartTime = new Time(0);

	/**
	 * Time-base reading taken in startInternal just before the movie's rate is set; it stays null
	 * until the first start, so getSyncTime and mapToTimeBase rely on a start having run.
	 */
	private volatile Time timeBaseStartTime;

	/**
	 * Created lazily by initVisualComponent on the GUI thread; it holds at most one QTJComponent,
	 * which setVisualComponent replaces.
	 */
	private JPanel visualComponent;

	/**
	 * Built in createNewMovieFromURL; most public methods treat null as "no movie", and close sets
	 * it back to null.
	 */
	private volatile MoviePlayer qtMoviePlayer;

	/**
	 * Assigned exactly once per handler in createNewMovieFromURL, which asserts it is still null.
	 */
	private volatile QTMovieWrapper qtMovie;

	/**
	 * Filled by initMovieInfo; getInfo throws while it is null.
	 */
	private MovieInfo info;

	private URI uri;
	
	// controls

	private QTGainControl gainControl;

	/**
	 * The four controls are created at most once by initControls and disposed and nulled by close.
	 */
	private QTFramePositioningControl framePositioningControl;

	private QTFrameRateControl frameRateControl;

	private QTFrameGrabbingControl frameGrabbingControl;

	/**
	 * Callback for the current stop time; setStopTime cancels it before it installs a replacement
	 * or clears the stop time.
	 */
	private AvTimeCallBack stopTimeCallBack;

	/**
	 * Set only by close; once true, most operations return early, and a second close does nothing.
	 */
	private volatile boolean isClosed;

	/**
	 * True once createNewMovieFromURL has built the player; start uses it to decide whether to
	 * build the movie lazily.
	 */
	private volatile boolean movieInitialized;

	/**
	 * Cleared by the first prerollSync, so the jump to the beginning and the callback installation
	 * happen only once.
	 */
	private volatile boolean isFirstStart = true;

	/**
	 * Set by the drawing listener on the first frame whose time changes, and also by realize; it
	 * gates visibility and whether grabFrame(int) waits on startLatch.
	 */
	private volatile boolean isStarted = false;

	private MovieType movieType;

	/**
	 * Collects the movie and callback wrappers so close can dispose them in one call; close sets
	 * it to null.
	 */
	private QTObjectQueue qtObjectQueue = QTObjectQueue.create();

	private String sourceUrl;

	private PlayerSource videoSource;

	/**
	 * One-shot latch: the drawing listener counts it down once, and grabFrame(int) waits on it for
	 * up to 20 seconds.
	 */
	private CountDownLatch startLatch = new CountDownLatch(1);

	/**
	 * Chooses between the waiting prePrerollTo and a quick pre-preroll capped at 550 ms. start and
	 * setTargetState set it, and a failed quick pre-preroll or the first visible frame change
	 * update it.
	 */
	private boolean needsDeepPrePreRoll = true;

	/**
	 * Set when movie creation throws, so that start doesn't try to build the movie again.
	 */
	private boolean cantInitialize = false;

	static {
		// Opens the QuickTime session on the media queue as soon as the class loads. The task is
		// only queued, so a failure to queue it is logged and not rethrown.
		try {
			QTMediaQueue.getInstance().invokeLater(new QTMediaQueue.Task<QTException>() {

				public void execute() throws QTException {
					LOG.fine("Calling QTSessionManager.openSession();");
					QTSessionManager.openSession();
				}
			});
		} catch (QTException e) {
			LOG.log(Level.SEVERE, "Open QTSession failed", e);
		}
	}

	// constructor

	public QTHandler() {
		LOG.finest("QTHandler created.");
	}

	/* Methods */

	public synchronized void setSource(DataSource source) throws IncompatibleSourceException {
		// The locator string is stored so start can rebuild the movie later, and the movie is
		// built synchronously on the media queue. Every failure closes the handler; QuickTime and
		// invocation failures come back as IncompatibleSourceException, while runtime exceptions
		// and errors are rethrown unchanged.
		try {
			source.disconnect();
			LOG.fine("Called setSource on Data Source " + source);
			sourceUrl = source.getLocator().toExternalForm();
			videoSource = (PlayerSource) source.getControl(PlayerSource.class.getName());
			createNewMovieFromURLMQ(sourceUrl);

		} catch (QTException e) {
			LOG.log(Level.SEVERE, "", e);
			close();
			throw new IncompatibleSourceException(e.getMessage());
		} catch (RuntimeException re) {
			LOG.log(Level.SEVERE, "", re);
			close();
			throw re;
		} catch (Error er) {
			LOG.log(Level.SEVERE, "", er);
			close();
			throw er;
		} catch (InvocationTargetException e) {
			LOG.log(Level.SEVERE, "", e);
			close();
			throw new IncompatibleSourceException(e.getMessage());
		} catch (InterruptedException e) {
			// An interrupted wait leaves the media queue in an unknown state, so pending work is
			// aborted and close is handed to the Swing thread rather than run here.
			QTMediaQueue.abortMediaQueue();
			LOG.log(Level.SEVERE, "setSource was interrupted.", e);
			SwingTask.invokeLater(new Runnable() {
				public void run() {
					close();
				}
			});
			throw new IncompatibleSourceException(e.getMessage());
		}
	}

	private void createNewMovieFromURL(final String theURL) throws QTException {
		// Must run on the media queue and builds the movie under the global lock. File URIs ending
		// in ".sml" become LocalSMIL and other file URIs LocalMovie; rtsp becomes StreamingMovie,
		// and for any other scheme movieType keeps its previous value.
		QTMediaQueue.assertIsMediaQueueThread();

		synchronized (QTHandler.SYNCHRONIZATION_LOCK) {
			assert qtMovie == null;
			File file;
			QTFile qtFile;
			OpenMovieFile movieFile;
			try {
				try {
					uri = new URI(theURL);
				} catch (URISyntaxException notEscaped) {
					// JMF's own file data source hands its locator over decoded, e.g. with spaces.
					uri = new URI(null, theURL, null);
				}
				LOG.log(Level.FINE, "Creating movie from " + uri);
				if ("file".equals(uri.getScheme())) {
					if (uri.toString().endsWith(".sml")) {
						movieType = MovieType.LocalSMIL;
					} else {
						movieType = MovieType.LocalMovie;
					}

					if (uri.toString().startsWith("file://")) {
						String smb = ("file:" + uri.getSchemeSpecificPart()).replace('/', File.separatorChar);
						smb = smb.substring(smb.indexOf(':') + 1);
						file = new File(smb);

						if (!file.canRead()) {
							// TODO: log here.
						}

					} else {
						file = new File(uri);
					}

					qtFile = new QTFile(file);
					movieFile = OpenMovieFile.asRead(qtFile);
					qtMovie = new QTMovieWrapper(movieFile);
				} else {
					if ("rtsp".equals(uri.getScheme())) {
						movieType = MovieType.StreamingMovie;
					}

					qtMovie = new QTMovieWrapper(Movie.fromDataRef(new DataRef(theURL), 257));
				}

				LOG.fine("Movie is of type " + movieType);

			} catch (URISyntaxException e) {
				StdQTException qte = new StdQTException(e.getMessage());
				qte.initCause(e);
				throw qte;
			}

			assert stopTimeCallBack == null;

			// Registered at once so that close disposes the movie even when the steps below fail.
			qtObjectQueue.add(qtMovie);

			qtMoviePlayer = new AvMoviePlayer(qtMovie.getQTMovie());
			LOG.fine("AvMoviePlayer created.");
			// With no positive original width there is nothing to show: the handler counts as
			// initialized, but no visual component and no drawing listener are set up.
			if (qtMoviePlayer.getOriginalSize().getWidth() <= 0) {
				movieInitialized = true;
				return;
			}

			final QTJComponent qtjComponent = QTFactory.makeQTJComponent(qtMoviePlayer);

			LOG.fine("QTFactory.makeQTJComponent called.");

			// Swing components may only be touched on the Swing thread, so the component is
			// installed there later while movie creation continues on the media queue.
			SwingTask.invokeLater(new Runnable() {
				public void run() {
					setVisualComponent(qtjComponent);
					LOG.fine("visual component installed.");

					
				}
			});

			// Detects the start of playback from drawing: lastTime begins at 0, and the first
			// drawn frame whose player time differs from the previous one, seen while not yet
			// started, releases startLatch, clears needsDeepPrePreRoll and reports Started.
			qtMoviePlayer.addDrawingListener(new DrawingListener() {

				int lastTime;

				boolean isDebug = false;

				public void drawingComplete(Presentable presentable) {
					if (presentable instanceof AvMoviePlayer) {
						AvMoviePlayer player = (AvMoviePlayer) presentable;
						try {
							final int currentTime = player.getTime();
							if (isDebug) {
								int loadedTime = player.getMovie().maxLoadedTimeInMovie();
								TimeCode tc = TimeCode.valueOf(info.getFrameRate(), info.isDropFrame(), TimeUnit.valueOf(currentTime * 1000 / 600));
								LOG.fine("drawingListener: " + tc + " loadedTime: " + loadedTime + " state: " + getState());
							}

							final boolean hasChanged = currentTime != lastTime;
							lastTime = currentTime;
							if (hasChanged) {

								if (!isStarted) {
									startLatch.countDown();
									isStarted = true;
									needsDeepPrePreRoll = false;
									setState(Controller.Started, true);
									LOG.fine("DrawingListener: currentTime " + currentTime + "; started was false; hasChanged: " + hasChanged);
								}
								
							} else if (isStarted) {
								Toolkit.getDefaultToolkit().sync();
							}
						} catch (QTException e) {
							LOG.log(Level.SEVERE, "", e);
						}
					}
				}

			});

			movieInitialized = true;

			LOG.fine("End of createNewMovieFromUrl reached.");

		}

	}

	private void createNewMovieFromURLMQ(final String sourceUrl) throws QTException, InvocationTargetException, InterruptedException {
		// Blocks until the media queue has run the whole task. initControls comes first because
		// initMovieInfo removes and mutes controls, and a creation failure sets cantInitialize
		// before it is rethrown.
		assert (qtMovie == null);
		QTMediaQueue.getInstance().invokeAndWait(new QTMediaQueue.Task<QTException>() {

			public void execute() throws QTException {
				initControls();
				try {
					createNewMovieFromURL(sourceUrl);
				} catch (QTException ex) {
					cantInitialize = true;
					throw ex;
				}
				initMovieInfo();

			}
		});
		assert (qtMovie != null && movieInitialized);

	}

	private void installCallBacks() throws QTException {
		// The movie's extremes and rate-change callbacks are wrapped and queued so close disposes
		// them together with the movie.
		qtObjectQueue.add(new QTCallBackWrapper(new AvExtremesCallBack(this, 1)));
		qtObjectQueue.add(new QTCallBackWrapper(new AvExtremesCallBack(this, 2)));
		qtObjectQueue.add(new QTCallBackWrapper(new AvRateChangeCallBack(this, qtMovie)));
	}

	private void initMovieInfo() throws QTException {
		// Without a video track, the three frame controls are taken out of the control list. An
		// unsupported video format puts the handler into the error state, sends
		// ResourceUnavailableEvent and skips the audio setup.
		info = new MovieInfo(qtMovie, movieType, uri, videoSource);	
		if (!info.hasVideoTrack()) {
			controls.remove(framePositioningControl);
			controls.remove(frameRateControl);
			controls.remove(frameGrabbingControl);
		} else {
			if (!info.isVideoFormatSupported()) {
				setErrorState();
				controllerUpdate(new ResourceUnavailableEvent(
						this,
						PlayerLocalization.getInstance().formatMessage(
							 "net.lorrerel.GUI.media.qt.media.content.video.quicktime.unsupportedCodec", new Object[] { info.getVideoFormat() })));
				return;
			}

		}

		// Every audio track is enabled, but only track 1 stays audible because the gain control
		// counts tracks from 1. For example, with 3 tracks, track 1 is unmuted and tracks 2 and 3
		// are muted.
		for (int i = 0; i < info.getAudioTracks().size(); i++) {
			info.getAudioTracks().setEnabled(i, true);
			gainControl.setMute(i + 1, (i + 1) > 1);
		}
	}

	public static String getQTVersion() throws QTException {
		// The session is opened first so the version can be read even before the queued open in
		// the static block has run.
		QTSessionManager.openSession();
		return QTSession.getMajorVersion() + "." + QTSession.getMinorVersion() + "." + QTSession.getBugFixVersion();

	}

	public static int getQTMajorVersion() throws QTException {
		QTSessionManager.openSession();
		return QTSession.getMajorVersion();

	}
	
	public static String getQTJVersion() throws QTException {
		QTSessionManager.openSession();
		return QTBuild.getVersion() + "." + QTBuild.getSubVersion() + "." + QTBuild.getQualifyingSubVersion();

	}

	public Component getControlPanelComponent() {
		return new JPanel();
	}

	public MultiTrackGainControl getGainControl() {
		return gainControl;
	}

	/**
	 * Each control is created only when missing, and addIfAbsent keeps the list free of
	 * duplicates, so calling this again for a rebuilt movie is harmless.
	 */
	private void initControls() {

		if (framePositioningControl == null) {
			framePositioningControl = new QTFramePositioningControl(this);
		}

		if (frameRateControl == null) {
			frameRateControl = new QTFrameRateControl();
		}

		if (gainControl == null) {
			gainControl = new QTGainControl(this);
		}

		if (frameGrabbingControl == null) {
			frameGrabbingControl = new QTFrameGrabbingControl();
		}

		controls.addIfAbsent(framePositioningControl);
		controls.addIfAbsent(frameRateControl);
		controls.addIfAbsent(gainControl);
		controls.addIfAbsent(frameGrabbingControl);

	}
    
    QTMovieWrapper getQTMovie() {
    	return qtMovie;
    }

    public void close() {
		// Off the Event Dispatch Thread, close only reschedules itself on the Swing thread, and
		// only if the handler is not already closed; the actual teardown always runs on that
		// thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			if (!isClosed) SwingTask.invokeLater(new Runnable() {
						public void run() {
							close();
						}
					});
			return;
		}

        if (isClosed) {
        	LOG.fine("Handler.close() - already closed.");
            return;
        }

        try {
	        // Before the movie is initialized, only ControllerClosedEvent is sent and what a failed
	        // creation registered is disposed; the finally block below still marks it closed.
	        if (!movieInitialized) {
	        	LOG.fine("Handler.close() - not initialized.");
	        	qtObjectQueue.dispose();
	        	controllerUpdate(new ControllerClosedEvent(this));
	        	return;  // TODO: is this necessary?
	        }
	
	        isClosed = true;
	        LOG.fine("Handler.close() called. ");
	        
	        LOG.fine("Handler.stop immediately. ");
	        try {
				// The movie is stopped directly first, before the event-sending stop and the
				// pre-preroll abort below.
				qtMovie.getQTMovie().stop();
	        } catch (QTException e) {
	        	LOG.fine("close()  abortPrePreroll(0) throw exception "+e);
	        }
	
	        LOG.fine("Handler.stop with events. ");
	        stop();
	
	        // Listeners get DeallocateEvent and then ControllerClosedEvent before the listener
	        // list is cleared, so they still receive both events.
	        controllerUpdate(new DeallocateEvent(this,0,0,0,Time.TIME_UNKNOWN));
	
	        try {
				qtMovie.getQTMovie().abortPrePreroll(0);
	        } catch (QTException e) {
	        	LOG.fine("close()  abortPrePreroll(0) throw exception "+e);
	        }
	        controls.clear();
	        controllerList.clear();
	        controllerUpdate(new ControllerClosedEvent(this));
	        controllerListenerList.clear();

	
	        LOG.fine("close() - TaskAllMovies.currentMovieCount() " + TaskAllMovies.currentMovieCount());
	
	        // Disposing the player removes its drawing listeners and detaches it from its
	        // component before the movie and callbacks are disposed.
	        if (qtMoviePlayer instanceof AvMoviePlayer) {
	            ((AvMoviePlayer) qtMoviePlayer).dispose();// removes the drawing listeners
	        }
	        if (qtObjectQueue != null) {
	        	qtObjectQueue.dispose();// TODO test with mediaqueue queueing and disposal.
	        }
	        if (gainControl != null) {
	            gainControl.dispose();
	        }
	        if (framePositioningControl != null) {
	            framePositioningControl.dispose();
	        }
	        if (frameRateControl != null) {
	            frameRateControl.dispose();
	        }
			if (frameGrabbingControl != null) {
				frameGrabbingControl.dispose();
			}
	        if (visualComponent != null) {
	            visualComponent.removeAll();
	        }
	
	        if (info != null) {
	        	info.dispose();
	        }
        } catch (Exception e) {
        	LOG.log(Level.SEVERE, "Exception occurred during QuickTime Handler close--not all resources may have been released.", e);
        } finally {
        	qtMoviePlayer = null;
        	qtMovie = null;
        	info = null;
        	gainControl = null;
        	framePositioningControl = null;
        	frameRateControl = null;
        	frameGrabbingControl = null;
        	visualComponent = null;
        	stopTime = null;
        	systemtimebase = null;
        	timebase = null;
        	mediaStartTime = null;
        	timeBaseStartTime = null;
        	qtObjectQueue = null;
        	isClosed = true;
        }
    }

    /**
     * As a safety net, a handler that was never closed is closed during finalization; because the
     * finalizer is not the Swing thread, close only queues itself there.
     */
    @Override
	public void finalize() throws Throwable {

		LOG.fine("net.lorrerel.GUI.media.qt.media.content.video.quicktime.Handler finalized()");
		try {
			if (!isClosed) {
				LOG.log(Level.SEVERE, "The Handler is being garbage collected without close() having been explicitly called!");
				close();
			}
			QTObjectQueue.disposeDelayedDisposalStore();
		} finally {
			super.finalize();
		}

	}

	/**
	 * Does nothing when closed or already Realized or beyond. Otherwise it queues the Realized
	 * state on the Swing thread and a pre-preroll at time 0 and rate 1.0 on the media queue; a
	 * failure to queue it moves the handler back to Unrealized and closes it.
	 */
	public void realize() {

		if (isClosed()) return;

		if (getState() >= Controller.Realized) { return; }

		SwingTask.invokeLater(new Runnable() {
			public void run() {
				setState(Controller.Realized, true);
			}
		});

		try {
			isStarted = true;
			// do a preroll...
			prerollSync(0, 1.0f);
		} catch (QTException e) {
			LOG.log(Level.SEVERE, "", e);
			setState(Controller.Unrealized, true);
			close();
		}

	}

	/**
	 * Queues the preroll without waiting, which is why prerollSync_intern's result is lost here.
	 */
	private void prerollSync(final int time, final float rate) throws QTException {
		
		QTMediaQueue.getInstance().invokeLater(new QTMediaQueue.Task<QTException>() {
			@Override
			public void execute() throws QTException {
				prerollSync_intern(time, rate);
			}
		});
				
	}
		
	// this method should always be called from a QTEvent Queue so that we know we will be the only one executing it.
	private boolean prerollSync_intern(final int time, float rate) throws QTException {
		// Runs the full preroll with a waiting pre-preroll, and returns false when the handler is
		// closed or the pre-preroll reports an error.
		return prerollSync(time, rate, true);
	}

	/**
	 * Media-queue only. The state moves to Prefetching, the movie is pre-prerolled to time and
	 * rate, its time is set, and then a full preroll and an update follow. Returns true when the
	 * sequence finished, false when the handler is closed or a deep pre-preroll reported an error.
	 */
	boolean prerollSync(final int time, final float rate, boolean blockingPrePreRoll) throws QTException {

		if (isClosed()) return false;

		QTMediaQueue.assertIsMediaQueueThread();

		setState(Controller.Prefetching, true);

		// First call only: a time of 0 or less rewinds the movie, and the callbacks are installed
		// once.
		if (isFirstStart) {
			isFirstStart = false;
			if (time <= 0) {
				qtMovie.getQTMovie().goToBeginning();
			}
			installCallBacks();

		}

		try {
			// check if preloaded

			final int loadTime = qtMovie.getQTMovie().maxLoadedTimeInMovie();
			// a full preroll follows when nothing or (nearly) everything reports as loaded
			boolean doPreRollAfterPrePreRoll = loadTime <= 0 || loadTime >= 0x7ffffffe;
			
			LOG.log(Level.FINE, "Starting PrePreroll. Location: " + time + " rate: " + rate + " loadTime: " + loadTime);

			// The deep path blocks until QuickTime reports completion. A non-zero error code hands
			// stop and the error state to the Swing thread and ends the preroll with false.
			if (needsDeepPrePreRoll) {
				int errorCode = prePrerollTo(qtMovie, time, rate);
				if (errorCode != 0) {
					SwingTask.invokeLater(new Runnable() {
						public void run() {
							stop();
							setState(STATE_ERROR, true);
						}
					});
					return false;
				}
			} else {
				// The quick path waits at most 550 ms and goes on whether or not the pre-preroll
				// finished. An error reported even later still forces a deep pre-preroll next
				// time.
				final CountDownLatch preRollLatch = new CountDownLatch(1);
				qtMovie.getQTMovie().prePreroll(time, rate, new MoviePrePreroll() {
					public void execute(final Movie movie, final int error) {
						LOG.log(Level.FINE, "Finished Dummy PrePreroll. Error code is " + error);
						preRollLatch.countDown();
						if (error != 0) {
							needsDeepPrePreRoll = true;
						}
					}
				});
				try {
					final boolean preRollCompleted = preRollLatch.await(550, java.util.concurrent.TimeUnit.MILLISECONDS);
					LOG.fine("preRollLatch: "+preRollCompleted);
				} catch (InterruptedException e) {
					LOG.log(Level.SEVERE, "", e);
				}
			}

			// Setting the time after the pre-preroll places the movie at the requested time
			// whether or not the preroll below runs.
			qtMovie.getQTMovie().setTimeValue(time);

			if (doPreRollAfterPrePreRoll) {
				LOG.log(Level.FINE, "Starting Preroll at: " + time + " -  rate: " + rate);
				// An exception whose message contains "-5401" is swallowed, so the preroll carries
				// on; any other exception is rethrown.
				try {
					qtMovie.preroll(time, rate);
				} catch (QTException e) {
					handleQTException(e);
				}
				LOG.log(Level.FINE, "Finished Preroll");

			}

			qtMovie.getQTMovie().update();
		} finally {

			// Compared on the Swing thread, where the state is written, after the states queued
			// before it (realize's Realized, this preroll's Prefetching).
			SwingTask.invokeLater(new Runnable() {
				public void run() {
					if (getState() < Controller.Realized) {
						setState(Controller.Realized, true);
					}
				}
			});
			// The finally block runs on failure too, so the state never stays below Realized after
			// a preroll attempt.
			Toolkit.getDefaultToolkit().sync();

		}
		return true;
	}

	/**
	 * For callers that can't throw QTException: an exception that handleQTException would rethrow
	 * becomes an AssertionError.
	 */
	private void handleQTExceptionCaught(QTException e) {
		try {
			handleQTException(e);
		} catch (QTException qte) {
			throw new AssertionError(qte);
		}
	}


	static void handleQTException(QTException e) throws QTException {
		// Only messages containing "-5401" are downgraded to a fine log entry; anything else,
		// including a null message, which throws, fails the caller.
		if (!e.getMessage().contains("-5401")) {
			LOG.log(Level.SEVERE, "", e);
			throw e;
		} else {
			LOG.fine("ignored qtexception: "+e.getMessage());
		}
	}

	/**
	 * Media-queue only. The method blocks without a timeout until QuickTime calls execute, then
	 * returns the error code, where 0 means success to prerollSync.
	 */
	public static int prePrerollTo(QTMovieWrapper qtMovie, final int time, final float rate) throws QTException {
		QTMediaQueue.assertIsMediaQueueThread();

		final MutableReference<Boolean> done = MutableReference.valueOf(false);
		final MutableReference<Integer> errorCode = MutableReference.valueOf(0);

		qtMovie.prePreroll(time, rate, new MoviePrePreroll() {

			{
				synchronized (QTHandler.SYNCHRONIZATION_LOCK) {
					try {
						if (qtMovie == null) {
							LOG.log(Level.WARNING, "MoviePrePreroll.qtMovie is null");
						} else {
							qtMovie.getQTMovie().task(10);
						}
					} catch (QTException e) {
						LOG.log(Level.SEVERE, "", e);
						throw new StdQTException(e.getLocalizedMessage());
					}
				}
			}

			public void execute(Movie movie, int error) {
				LOG.log(Level.FINE, "Finished PrePreroll. Error code is " + error);
				errorCode.set(error);
				synchronized (done) {
					done.set(true);
					done.notify();
				}

			}
		});

		try {
			// The loop guards against spurious wakeups; notify happens under the same monitor
			// after done is set, so the wakeup can't be missed.
			synchronized (done) {
				while (!done.get()) {
					done.wait();
				}
			}
		} catch (InterruptedException e) {
			LOG.log(Level.FINE, "Interrupted while waiting for preroll");
			qtMovie.getQTMovie().abortPrePreroll(0);
			// An aborted pre-preroll ends the task, so nothing goes on as if it had succeeded.
			throw new StdQTException("Interrupted while waiting for preroll");
		}
		return errorCode.get();
	}

	/**
	 * A deep pre-preroll is requested whenever the target is Started or playback has not yet
	 * started; any other target on a started handler allows the quick 550 ms path.
	 */
	@Override
	protected void setTargetState(int state) {
		super.setTargetState(state);
		needsDeepPrePreRoll = (state == Controller.Started || !isStarted);
	}

	public void setTimeBase(TimeBase timeBase) {
		// The clock can't be swapped while Started. A null argument goes back to the system time
		// base.
		if (getState() == Controller.Started) { throw new ClockStartedError(PlayerLocalization.getInstance().getString(
				"net.lorrerel.GUI.media.qt.media.content.video.quicktime.Handler.setTimeBase.errorMessage")); }
		if (timeBase == null)
			timebase = systemtimebase;
		else
			timebase = timeBase;
	}

	public void setStopTime(Time t) {
		// Clock.RESET clears the stop time. A repeated identical time is ignored, while a second
		// different time on a started player throws StopTimeSetError.
		if (getState() < Controller.Realized) { throw new NotRealizedError("Cannot set stop time on unrealized Player."); }

		if (t != Clock.RESET && stopTime != Clock.RESET) {

			if (getState() == Controller.Started) { throw new StopTimeSetError(
					"Stop time cannot be set more than once on a started Player."); }

			if (t.getNanoseconds() == stopTime.getNanoseconds()) return;
		}

		if (t == Clock.RESET) {
			stopTime = t;
			cancelTimeCallBack();
			controllerUpdate(new StopTimeChangeEvent(this, t));
		} else if ((rate < 0.0f && t.getNanoseconds() >= getMediaTime().getNanoseconds())
				|| (rate >= 0.0f && t.getNanoseconds() <= getMediaTime().getNanoseconds())) {
			this.stop_noStopEvents();
			stopTime = Clock.RESET;
			cancelTimeCallBack();
			controllerUpdate(new StopTimeChangeEvent(this, t));
			controllerUpdate(new StopAtTimeEvent(this, 0, 0, 0, t));
		} else {
			// Otherwise a new AvTimeCallBack is created under the global lock and queued for
			// disposal. Without a player, only the stop time and the event are updated.
			try {
				stopTime = t;
				cancelTimeCallBack();
				if (qtMoviePlayer != null) {
					synchronized (SYNCHRONIZATION_LOCK) {
						stopTimeCallBack = new AvTimeCallBack(this, stopTime);
					}
					qtObjectQueue.add(new QTCallBackWrapper(stopTimeCallBack));
				}

				controllerUpdate(new StopTimeChangeEvent(this, t));
			} catch (QTException e) {
				LOG.log(Level.SEVERE, "", e);
			}
		}
	}

	/**
	 * Safe to call repeatedly; the reference is kept, so a later call cancels the same callback
	 * again.
	 */
	private void cancelTimeCallBack() {
		if (stopTimeCallBack != null) {
			stopTimeCallBack.cancelAndCleanup();
		}
	}

	public Time getStopTime() {
		return stopTime;
	}

	public void setMediaTime(Time time) {
		// Must not run on the media queue. The time is converted to movie units, for example 2.5 s
		// at 1000 units per second gives 2500, and MediaTimeSetEvent is sent only when the movie
		// time actually changes.
		QTMediaQueue.assertIsNotMediaQueueThread();
		if (qtMoviePlayer == null) { return; }
		mediaStartTime = time;
		try {
			int movieTimePerSecond = getInfo().getMovieTimePerSecond();
			long newTime = (long) (time.getSeconds() * movieTimePerSecond);
			if (qtMovie.getTime() == newTime) return;
			qtMovie.setTime(new TimeRecord(movieTimePerSecond, newTime));
			controllerUpdate(new MediaTimeSetEvent(this, time));
		} catch (QTException e) {
			LOG.log(Level.SEVERE, "Could not set media player media time.", e);
			handleQTExceptionCaught(e);
		}
	}

	/**
	 * Throws IllegalStateException instead of returning null, before initMovieInfo and after
	 * close.
	 */
	MovieInfo getInfo() {
		if (info == null) { throw new IllegalStateException("Movie information not inited"); }
		return info;
	}

	public long getMediaNanoseconds() {
		return getMediaTime().getNanoseconds();
	}

	public Time getSyncTime() {
		// Only a started handler with its time-base start later than the time-base's current
		// reading returns that gap; in every other case the media time is returned.
		if (getState() == Controller.Started) {
			long startNano = timeBaseStartTime.getNanoseconds();
			long nowNano = getTimeBase().getNanoseconds();
			if (startNano >= nowNano) { return new Time(nowNano - startNano); }
		}
		return getMediaTime();
	}

	public TimeBase getTimeBase() {
		return timebase;
	}

	// TODO: a player should be able to map to timebase even before getting
	// started?
	public Time mapToTimeBase(Time time) throws ClockStoppedException {
		// Maps linearly: (media time - media start) / rate + time-base start. For example, with a
		// media time of 5 s, a media start of 2 s, rate 2 and a time-base start of 100 s, the
		// result is 101.5 s; rate 0 divides by zero.
		if (getState() != Controller.Started) { throw new ClockStoppedException(PlayerLocalization.getInstance().getString(
					"net.lorrerel.GUI.media.qt.media.content.video.quicktime.Handler.mapToTimeBase.errorMessage")); }
		long mCurrent = time.getNanoseconds();
		long mStart = mediaStartTime.getNanoseconds();
		long tbStart = timeBaseStartTime.getNanoseconds();
		long tbCurrent = (long) ((mCurrent - mStart) / (double) getRate() + tbStart);

		Time mappedTime = new Time(tbCurrent);
		LOG.fine("QTHandler.mapToTimeBase: " + time + " >>>> " + mappedTime);
				
		return mappedTime;
	}

	public float getRate() {
		return rate;
	}

	// control methods

	public void start() {
		// -1 means "from the movie's current time", which startInternal resolves on the media
		// queue.
		start(-1);
	}

	/**
	 * Builds the movie lazily when it was never built and earlier creation didn't fail, then sets
	 * Prefetched and queues startInternal unless the handler is already Started with a non-zero
	 * movie rate. Failures are logged and put the handler into the error state.
	 */
	public void start(final int time) {
		try {
			needsDeepPrePreRoll = true;
			setTargetState(Controller.Started); // TODO remove this
			if (!movieInitialized) {
				if (!cantInitialize) {
					createNewMovieFromURLMQ(sourceUrl);
				} 
			}
			TaskAllMovies.addMovieAndStart(); // TODO queue this up?

			Toolkit.getDefaultToolkit().sync();
			QTMediaQueue.assertIsNotMediaQueueThread();

			setState(Controller.Prefetched, true);

			if (getState() == Controller.Started && qtMovie.getRate() != 0) {
				;// nada
			} else {
				startNonBlocking(time);
			}
		} catch (QTException e) {
			LOG.log(Level.SEVERE, "createNewMovieFromURL", e);
			setErrorState();
		} catch (InvocationTargetException e) {
			LOG.log(Level.SEVERE, "createNewMovieFromURL", e);
			setErrorState();
		} catch (InterruptedException e) {
			LOG.log(Level.SEVERE, "createNewMovieFromURL", e);
			setErrorState();
		}

	}

	/**
	 * Returns as soon as the start is queued; the Started state arrives later from startInternal.
	 */
	void startNonBlocking(final int time) throws QTException {
		QTMediaQueue.getInstance().invokeLater(new QTMediaQueue.Task<QTException>() {
			@Override
			public void execute() throws QTException {
				startInternal(time); 
			}});
	}
	
	/**
	 * Holds the termination lock while waiting up to 5000 for the media queue to finish
	 * startInternal.
	 */
	void startBlocking(final int time) throws QTException, InterruptedException, InvocationTargetException {
		synchronized (SYNCHRONIZATION_TERMINATION_LOCK) {
			QTMediaQueue.getInstance().invokeAndWait(new QTMediaQueue.Task<QTException>() {
				@Override
				public void execute() throws QTException {
					startInternal(time); 
				}}, 5000);
		}
	}
	
	/**
	 * Prerolls to the time on the media queue without starting. Its finally block always lifts the
	 * state to at least Realized and sends StopEvent, with TIME_UNKNOWN when the preroll threw
	 * before the media time was read.
	 */
	void startAndStop(final int time, final boolean isRecursiveCall) throws QTException {

		QTMediaQueue.getInstance().invokeLater(new QTMediaQueue.Task<QTException>() {

			public void execute() throws QTException {
				if (isClosed()) return;

				setTargetState(Controller.Realized);
				Time mediaTime = null;

				try {
					prerollSync(time, rate, false);

					mediaTime = QTHandler.this.getMediaTime();

				} finally {
					if (QTHandler.this.getState() < Controller.Realized) QTHandler.this.setState(
							Controller.Realized, true);
					StopEvent event = new StopEvent(QTHandler.this, 0, 0, 0, mediaTime != null ? mediaTime : Time.TIME_UNKNOWN);
					QTHandler.this.controllerUpdate(event);
				}

			}

		});

	}

	/**
	 * Media-queue only. For LocalSMIL the rate is set without calling start, and the state is left
	 * alone. Other movies are started and reported Started, with RealizeCompleteEvent sent first
	 * if the state was still below Realized.
	 */
	void startInternal( int currentTime) throws QTException {
		QTMediaQueue.assertIsMediaQueueThread();
		// -1 is resolved here, after the queued setTime and the realize's preroll have run.
		if (currentTime == -1) {
			currentTime = qtMovie.getTime();
		}

		if (movieType == MovieType.LocalSMIL) {

			if (prerollSync_intern(currentTime, rate)) {
				// The two start values are recorded right before the rate is set, so mapToTimeBase
				// measures from the moment playback begins.
				mediaStartTime = getMediaTime();
				timeBaseStartTime = getTimeBase().getTime();
				qtMovie.getQTMovie().setRate(rate);
			}
		} else {
			if (prerollSync_intern(currentTime, rate)) {
				mediaStartTime = getMediaTime();
				timeBaseStartTime = getTimeBase().getTime();
				qtMovie.setRate(rate);
				qtMovie.start();

				if (getState() < Controller.Realized) {
					setState(Controller.Realized, true);
					controllerUpdate(new RealizeCompleteEvent(this, Controller.Unrealized, Controller.Realized,
							 Controller.Realized));
				}

				setState(Controller.Started, true);
			}

		}
	}

	private void setErrorState() {
		setState(STATE_ERROR, true);
	}

	 /**
	  * Stops playback without sending StopEvent; setStopTime uses it when the stop time has
	  * already passed.
	  */
	 void stop_noStopEvents() {
		stop(false);
	}
	 
	 public void stop() {
		 stop(true);
	 }

	 private void stop(boolean withEvent) {
		// Must not run on the media queue. Pending media-queue tasks are aborted first so a queued
		// start can't restart playback after this stop.
		QTMediaQueue.assertIsNotMediaQueueThread();
		if (isClosed()) return;

		Time mediaTime = null;
		try {

			QTMediaQueue.abortMediaQueue();
			setTargetState(Controller.Realized);

			if (getState() == Controller.Started || qtMovie.getRate() != 0) {
				qtMovie.stop();
				Toolkit.getDefaultToolkit().sync();
			}

			mediaTime = getMediaTime();

		} catch (QTException e) {
			LOG.log(Level.SEVERE, "", e);
			// A QuickTime failure while stopping closes the handler, and the finally block still
			// sets Realized and sends StopEvent when events are wanted.
			close();
		} finally {
			setState(Controller.Realized, false);
			if (withEvent) {
				StopEvent event = new StopEvent(this, 0, 0, 0, mediaTime != null ? mediaTime : Time.TIME_UNKNOWN);
				controllerUpdate(event);
			}
		}
	}

	/**
	 * Deallocation closes the whole handler, and the handler can't be used after that.
	 */
	public synchronized void deallocate() {
		close();
	}

	boolean isClosed() {
		return isClosed;
	}

	public Time getStartLatency() {
		return new Time(0);
	}

	/**
	 * The time argument is ignored, and playback starts at once.
	 */
	public void syncStart(Time t) {
		start();
	}

	public Time getDuration() {
		// Returns DURATION_UNKNOWN before Realized or without a player; a QuickTime failure gives
		// TIME_UNKNOWN. Otherwise duration / time scale, for example 30000 units at 1000 per
		// second gives 30 s.
		QTMediaQueue.assertIsNotMediaQueueThread();
		synchronized (SYNCHRONIZATION_LOCK) {
			if (getState() < Controller.Realized || qtMoviePlayer == null) {
				return DURATION_UNKNOWN;
			}
	
			final MutableReference<Time> durationRef = MutableReference.valueOf(Time.TIME_UNKNOWN);
	
			try {
				double totalSeconds = (double) qtMovie.getDuration() / (double) getInfo().getMovieTimePerSecond();
				durationRef.set(new Time(totalSeconds));
			} catch (QTException e) {
				LOG.log(Level.SEVERE, "Could not get media player duration.", e);
			}
			return durationRef.get();
		}
	}

	public Time getMediaTime() {
		// Closed, not yet Realized or without a player, it returns TIME_UNKNOWN; otherwise movie
		// time / time scale, for example 4500 at 1000 per second gives 4.5 s.
		if (isClosed()) {return Time.TIME_UNKNOWN;}
		if (getState() < Controller.Realized || qtMoviePlayer == null) { return Time.TIME_UNKNOWN; }

		try {
			double totalSeconds = (double) qtMovie.getTime() / (double) getInfo().getMovieTimePerSecond();
			return new Time(totalSeconds);
		} catch (QTException e) {
			handleQTExceptionCaught(e);
			return Time.TIME_UNKNOWN;
		}
	}

	public float getLevel() {
		synchronized (SYNCHRONIZATION_LOCK) {

			// Returns 0 when there is no player, no audio track or a QuickTime failure.
			if (qtMoviePlayer == null || getNumberOfAudioTracks() == 0) return 0F;
			try {
				return qtMoviePlayer.getVolume();
			} catch (QTException e) {

			}
			return 0F;
		}
	}

	/**
	 * Track numbers count from 1 and are shifted to a 0-based index before the check; for example,
	 * track 1 reads index 0, and a missing track throws IndexOutOfBoundsException.
	 */
	public float getLevel(int track) throws IndexOutOfBoundsException {
		synchronized (SYNCHRONIZATION_LOCK) {

			if (qtMoviePlayer == null) return 0F;

			// Check if the desired track is in valid range of tracks
			checkTrackIndex(--track);

			try {
				return getInfo().getAudioTracks().getVolume(track);
			} catch (QTException e) {

			}
			return 0F;
		}
	}

	public float setLevel(float volume) {
		synchronized (SYNCHRONIZATION_LOCK) {

			if (qtMoviePlayer == null) return 0F;
			try {
				// The volume is read back after it is set, so the caller gets what QuickTime
				// actually applied.
				qtMoviePlayer.setVolume(volume);
				return qtMoviePlayer.getVolume();
			} catch (QTException e) {
				LOG.log(Level.SEVERE, "Could not set the volume.", e);
			}
			// The volume as it stands, not 0, so a failed change is not taken for one to silence.
			return getLevel();
		}
	}

	public float setLevel(int track, float volume) throws IndexOutOfBoundsException {
		synchronized (SYNCHRONIZATION_LOCK) {

			if (qtMoviePlayer == null) return 0F;
			// Check if the desired track is in valid range of tracks
			checkTrackIndex(--track);
			try {
				// Returns the value reported by the audio tracks after setting track (counted from
				// 0 here).
				return getInfo().getAudioTracks().setVolume(track, volume);
			} catch (QTException e) {
				LOG.log(Level.SEVERE, "Could not set the track volume.", e);
			}
			// The track's volume as it stands (track counts from 0 since the check), not 0.
			return getLevel(track + 1);
		}
	}

	/**
	 * Throws IllegalStateException while the movie info is missing.
	 */
	public int getNumberOfAudioTracks() {
		return getInfo().getAudioTracks().size();
	}

	private void initVisualComponent() {
		if (visualComponent == null) {
			// The panel is transparent with a vertical BoxLayout and may only be created on the
			// GUI thread.
			DebugUtilities.assertIsGuiThread();
			visualComponent = new JPanel();
			visualComponent.setOpaque(false);
			visualComponent.setBackground(java.awt.Color.GREEN);
			visualComponent.setLayout(new BoxLayout(visualComponent, BoxLayout.Y_AXIS));
		}
	}

	private void setVisualComponent(QTJComponent component) {
		// Replaces whatever was shown with the movie's component, so only one movie view is ever
		// inside the panel.
		initVisualComponent();
		visualComponent.removeAll();
		visualComponent.add(component.asJComponent());
		visualComponent.setVisible(true);
	}

	/**
	 * The view is shown only once playback has started and the state is Realized or higher, so
	 * nothing is visible before the first start.
	 */
	@Override
	protected void updateVisibility(int state) {
		boolean shouldBeVisible = isStarted && state >= Controller.Realized;
		boolean visible = this.getVisualComponent().isVisible();
		LOG.fine("QTHandler.setState(" + state + ") ; shouldBeVisible: " + shouldBeVisible + " isStarted:" + isStarted +  " isVisible: " + visible);

		this.getVisualComponent().setVisible(shouldBeVisible);

	}
	
	/**
	 * Never returns null, because the panel is created on first use, which must be on the GUI
	 * thread.
	 */
	public Component getVisualComponent() {
		initVisualComponent();
		return visualComponent;
	}

	/**
	 * These QuickTime accessors pass straight through to the movie and throw NullPointerException
	 * after close, when qtMovie is null.
	 */
	public quicktime.std.clocks.TimeBase getQTTimeBase() throws StdQTException {
		return qtMovie.getTimeBase();
	}

	public int getQTTimeScale() throws StdQTException {
		return qtMovie.getTimeScale();

	}

	public int getQTTime() throws QTException {
		return qtMovie.getTime();
	}

	public void setQTTime(TimeRecord time) throws QTException {
		qtMovie.setTime(time);

	}

	/**
	 * Track numbers count from 1. CENTER is returned without a player or on a QuickTime failure.
	 */
	public AudioTrackSetting.Pan getPan(int track) throws IndexOutOfBoundsException {
		if (qtMoviePlayer != null) {

			// Check if the desired track is in valid range of tracks
			checkTrackIndex(--track);
			try {
				return getInfo().getAudioTracks().getPan(track);
			} catch (QTException e) {
			}
		}
		return AudioTrackSetting.Pan.CENTER;
	}

	/**
	 * Like getPan, setPan falls back to CENTER when there is no player or the call fails.
	 */
	public AudioTrackSetting.Pan setPan(int track, AudioTrackSetting.Pan pan) throws IndexOutOfBoundsException {
		if (qtMoviePlayer != null) {

			// Check if the desired track is in valid range of tracks
			checkTrackIndex(--track);
			try {
				return getInfo().getAudioTracks().setPan(track, pan);

			} catch (QTException e) {
			}
		}
		return AudioTrackSetting.Pan.CENTER;
	}

	/**
	 * Takes a 0-based index; callers pass the 1-based track number minus one.
	 */
	public void checkTrackIndex(int track) throws IndexOutOfBoundsException {
		if (!getInfo().getAudioTracks().hasTrack(track)) { throw new IndexOutOfBoundsException("No audio track found at index "
				+ track + "."); }
	}

	/* Inner Classes */

	private class QTFrameGrabbingControl implements ExtendedFrameGrabbingControl {

		GraphicsImporter gi;

		GraphicsImporterDrawer gid;

		/**
		 * Copies the player's current pixel data under the global lock and returns it as a Buffer,
		 * or null if QuickTime fails.
		 */
		public Buffer grabFrame() {

			synchronized (SYNCHRONIZATION_LOCK) {
				try {
					PixMap pixMap = qtMoviePlayer.getGWorld().getPixMap();
					
					final int width = pixMap.getBounds().getWidth();
					final int height = pixMap.getBounds().getHeight();
					
					RawEncodedImage rawImage = pixMap.getPixelData();
					// Rows can be padded, so the row length in ints comes from the row bytes. For
					// example, width 720 with 2944 row bytes gives 736 ints per row, and
					// MemoryImageSource skips the 16 extra ints in each row.
					int rowInts = pixMap.getRowBytes()/4;
					int[] pixels = new int[rowInts * height];
					rawImage.copyToArray(0, pixels, 0, pixels.length);//On altivec macs the width does not always equal the rowbytes.
					// Red is read from bits 16 to 23, green from 8 to 15 and blue from 0 to 7; the
					// alpha mask is 0.
					final ColorModel colModel = new DirectColorModel(32, 0xff << 16, 0xff << 8, 0xff << 0, 0x00<<0);
					final Image image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width, height, colModel, pixels, 0, rowInts));
				
					return ImageToBuffer.createBuffer(image, getInfo().getFrameRate()); 
				} catch (QTException e) {
					LOG.log(Level.SEVERE, "No head frame was able to be grabbed", e);
				}
			
				return null;
			}
		}

		public Buffer grabFrame(final int frameNumber) throws InterruptedException {
			// Seeks to the frame, starts playback if it never started, prerolls and stops again
			// before copying the picture. Any QuickTime, interruption or invocation failure
			// returns null.
			if (isClosed()) return null;

			try {
				QTHandler.this.stop();
				// Frame numbers are converted to the movie time of the frame's middle, as seek does.
				// For example, frame 50 at 20 units per frame gives 1010.
				final int newTime = (int) ((frameNumber + 0.5) * QTHandler.this.getInfo().getMovieTimePerFrame());

				final float rate = 1.0f;

				setTargetState(Controller.Started);

				QTMediaQueue.getInstance().invokeAndWait(new QTMediaQueue.Task<QTException>() {
					public void execute() throws QTException {
						prerollSync(newTime, 1f, true);
					}
				}, 5000);
				
				
				// Before the first start, the handler starts and waits up to 20 seconds for the
				// drawing listener to release startLatch; a timeout is thrown as
				// InterruptedException and ends in null.
				if (!isStarted) {
					startBlocking(newTime);
					LOG.fine("Awaiting startLatch...");

					if (!startLatch.await(20, java.util.concurrent.TimeUnit.SECONDS)) {
						throw new InterruptedException("Waiting for start timed out!");
					}
				} else {
					LOG.fine("already started. not using startLatch...");
				}

				// Prerolls again and sets the exact frame time, waiting up to 5000, so the grabbed
				// picture shows the requested frame.
				QTMediaQueue.getInstance().invokeAndWait(new QTMediaQueue.Task<QTException>() {
					public void execute() throws QTException {

						LOG.fine("Doing preroll...");
						qtMovie.preroll(newTime, rate);
						setQTTime(new TimeRecord(getInfo().getMovieTimePerSecond(), newTime));

					}
				}, 5000);

				QTHandler.this.stop();

				return grabFrame();
			} catch (QTException e) {
				LOG.log(Level.SEVERE, "No head frame was able to be grabbed", e);
			} catch (InterruptedException e) {
				LOG.log(Level.SEVERE, "No head frame was able to be grabbed", e);
			} catch (InvocationTargetException e) {
				LOG.log(Level.SEVERE, "No head frame was able to be grabbed", e);
			}

			return null;
		}

		public Component getControlComponent() {
			return null;
		}
		
		public void dispose() {
			Component comp = getControlComponent();
			if (comp instanceof JComponent) {
				((JComponent) comp).removeAll();
			}
	        gi = null;
	        gid = null;
		}
	}

	private class QTFrameRateControl implements ExtendedFrameRateControl {

		public QTFrameRateControl() {

		}

		/**
		 * Returns -1 until movie info exists.
		 */
		public float getFrameRate() {
			return info != null ? info.getFrameRate() : -1;
		}

		/**
		 * Changing the frame rate is unsupported, so this always returns -1 and nothing changes.
		 */
		public float setFrameRate(float newFrameRate) {
			return -1;
		}

		public float getMaxSupportedFrameRate() {
			return getFrameRate();
		}

		public float getPreferredFrameRate() {
			return getFrameRate();
		}

		public Component getControlComponent() {
			return null;
		}
		
		public void dispose() {
			Component comp = getControlComponent();
			if (comp instanceof JComponent) {
				((JComponent) comp).removeAll();
			}
		}

		public boolean isDropFrame() {
			return (info != null && info.isDropFrame());
		}

		public void setDropFrame(boolean useDropFrame) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Returns null until movie info exists; otherwise it builds the timecode from the movie's
		 * frame rate and drop-frame flag.
		 */
		public TimeCode toTimeCode(int frames) {
			if (info == null)
				return null;
			return TimeCode.valueOf(info.getFrameRate(), info.isDropFrame(), frames);
		}
	}

	/**
	 * MoviePlayer subclass that remembers its drawing listeners and its display target so dispose
	 * can detach both.
	 */
	public static final class AvMoviePlayer extends MoviePlayer {

		/**
		 * Listeners are recorded here because the base class offers no way to list them for
		 * dispose.
		 */
		private List<DrawingListener> listeners = new ArrayList<DrawingListener>();

		private Object target;

		public AvMoviePlayer(Movie m) throws StdQTException {
			super(m);
		}

		@Override
		public void addedTo(Object obj) {
			super.addedTo(obj);
			target = obj;
		}

		/**
		 * Returns the target only when it is a QTJComponent; any other target, or none, gives
		 * null.
		 */
		public QTJComponent getTarget() {
			if (target instanceof QTJComponent) { return (QTJComponent) target; }
			return null;
		}

	    @Override
	    public void addDrawingListener(DrawingListener listener) {
	        listeners.add(listener);
	        super.addDrawingListener(listener);
	    }

	    @Override
	    public void removeDrawingListener(DrawingListener listener) {
			// Removal holds the global lock; the loop in dispose goes through here for each
			// recorded listener.
			synchronized (SYNCHRONIZATION_LOCK) {
				super.removeDrawingListener(listener);
			}
	    }

	    /**
	     * Detaches from the target first and then removes every recorded listener; the finally
	     * block clears the list even if a removal throws.
	     */
	    public void dispose() {
	        if (target != null) {
	            removedFrom(target);
	            target = null;
	        }

	        if (!listeners.isEmpty()) {
	            try {
	                for (DrawingListener listener : listeners) {
	                    removeDrawingListener(listener);
	                	LOG.fine("AvMoviePlayer.dispose() - remove DrawingListener");
	                }
	            } finally {
	                listeners.clear();
	            }
	        }
	    }
	}
}
