/*
 * Drives playback of one media source: a processor runner fills a video frame cache and an audio
 * mixer cache, and audio and video renderer runners consume them. setSource turns the source's
 * frame spans into nanosecond player times. open reads stream information through an RtspProcessor
 * and builds the caches and runners; start and stop then steer the processor with target states,
 * or run a timed offline segment on a local clock when the requested time lies outside the proxy
 * span. Player times become render times by adding rtspOffset and playerStartTime, and the current
 * time comes from the last externally set time, the audio renderer or the local clock. State
 * changes reach EngineStateListener objects on the Swing event thread, and for EWC sources a
 * periodic task re-reads the stream duration and proxy span. setSource must run before open, and
 * open before start, stop and resetSync, because those use the latch, caches and runners that open
 * creates.
 */
package com.dratetro.streaming.media.content.engine;

import com.dratetro.streaming.media.PlayerLocalization;
import com.dratetro.streaming.media.content.DebugPanel;
import com.dratetro.streaming.media.content.MediaInfo;
import com.dratetro.streaming.media.content.PlaybackSubSystem;
import com.dratetro.streaming.media.content.RtspProcessor;
import com.dratetro.streaming.media.content.SourceDescriptor;
import com.dratetro.streaming.media.content.TimeCodeTranslator;
import com.dratetro.streaming.media.content.audio.ClientMixer;
import com.dratetro.streaming.media.content.cache.AudioMixerCache;
import com.dratetro.streaming.media.content.cache.BufferCache;
import com.dratetro.streaming.media.content.cache.BufferCacheFactory;
import com.dratetro.streaming.media.content.cache.CacheCapacityCalculator;
import com.dratetro.streaming.media.content.engine.processor.ProcessorRunner;
import com.dratetro.streaming.media.content.engine.processor.ProcessorTargetState;
import com.dratetro.streaming.media.content.engine.renderer.AudioRendererRunner;
import com.dratetro.streaming.media.content.engine.renderer.MovieRenderer;
import com.dratetro.streaming.media.content.engine.renderer.VideoRendererRunner;
import com.sun.media.BasicClock;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Buffer;
import javax.media.Clock;
import javax.media.Format;
import javax.media.IncompatibleTimeBaseException;
import javax.media.ResourceUnavailableException;
import javax.media.SystemTimeBase;
import javax.media.Time;
import javax.media.TimeBase;
import javax.media.format.AudioFormat;
import javax.media.renderer.VideoRenderer;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import net.lorrerel.GUI.components.ResizableImageComponent;
import net.lorrerel.GUI.media.Span;
import net.lorrerel.JXDK.Track;
import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;
import net.lorrerel.common.Configuration;
import net.lorrerel.common.ResourceUtilities;
import net.lorrerel.common.job.Dispatchers;
import net.lorrerel.wghelpers.timecode.TimeCode;

/**
 * Plays back audio video streams
 */
public final class PlaybackEngineImpl implements PlayerProcessListener,
		EngineEventSource {

	/**
	 * Three loggers share the class name with the suffixes .Main, .State and .Time, so general,
	 * state-transition and timing output can be switched on separately.
	 */
	public static final Logger LOG = Logger.getLogger(PlaybackEngineImpl.class
			.getName() + ".Main");

	public static final Logger LOGSTATE = Logger
			.getLogger(PlaybackEngineImpl.class.getName() + ".State");

	public static final Logger LOGTIME = Logger
			.getLogger(PlaybackEngineImpl.class.getName() + ".Time");

	/**
	 * Raw configured value overriding the EWC capability of the proxy, if set.
	 */
	private static final Object SUPPORT_SMOOTH_EWC_UPDATE_VALUE = Configuration
			.getInstance().get("com.dratetro.streaming.media.smoothEwcUpdate");

	/**
	 * Configured EWC capability override, or null if not configured.
	 */
	public static final Boolean SUPPORT_SMOOTH_EWC_UPDATE = SUPPORT_SMOOTH_EWC_UPDATE_VALUE != null
			? Boolean.valueOf(SUPPORT_SMOOTH_EWC_UPDATE_VALUE.toString()) : null;

	/**
	 * Read once when the class loads; it is false when the configuration key is absent.
	 */
	public static final boolean KEY_FRAME_LOGGING_ENABLED = Configuration
			.getInstance().getBoolean(
					"com.dratetro.streaming.media.content.engine.processor.VideoPlaybackProcessor.enableKeyFrameLogging",
					false);

	/**
	 * Interval in which duration of EWC movie updates is checked (in seconds)
	 */
	private static final int EWC_DURATION_CHECK_INTERVALL = Configuration
			.getInstance().getInt(
					"com.dratetro.streaming.media.content.engine.PlaybackEngine.ewcDurationCheckIntervall",
					30);
	/**
	 * Time that engine setup must have been completed before the engine is
	 * considered to have been started
	 */
	public static final long START_NOTIFICATION_DELAY_MS = 75L;

	/**
	 * Marks an invalid render time (lowest long).
	 */
	public static final EngineRenderTime RENDER_TIME_INVALID = new EngineRenderTime(
			Long.MIN_VALUE);

	/**
	 * The last media time could not be determined.
	 */
	private static final long TIME_UNKNOWN = Long.MAX_VALUE;

	/**
	 * Default amount of video frames that must be available in the video buffer
	 * ahead of the current render time to be regarded as sufficient.
	 */
	private static final int MIN_VIDEO_AHEAD_FRAMES_FOR_PLAYBACK = 5;

	/**
	 * Amount of video frames that must be available in the video buffer ahead
	 * of the configured start time to to kick off video playback.
	 */
	private static final int MIN_VIDEO_AHEAD_FRAMES_TO_START_PLAYBACK = 25;

	/**
	 * Scale down to this video width to playback.
	 */
	private static final int width = 384;

	/**
	 * Scale down to this video height to playback.
	 */
	private static final int height = 288;

	/**
	 * Together with width and height, sets the initial renderer input format in
	 * createProcessorRunner, which updateFormat later replaces with the stream's own size and
	 * rate.
	 */
	private static final float fps = 25.0F;

	/**
	 * On a player timeout, stop if we are this many frames or fewer away from
	 * the end of the player
	 */
	private static final long FRAMES_TO_END_THRESHHOLD_FOR_STOP_ON_RESYNC = 60L;

	/**
	 * Static, so every engine instance shares one panel; once scheduleDebugPanel has run,
	 * panelUpdater refreshes it every 100 ms.
	 */
	private final static DebugPanel debugPanel = new DebugPanel();

	/**
	 * The fire methods copy the listeners out of this list before posting to the event thread, so
	 * a listener added after a fire call does not receive that event.
	 */
	private final EventListenerList listenerList = new EventListenerList();

	/**
	 * Holds a single visible child that is swapped between the black placeholder, the renderer
	 * component, the audio-only image, the offline image and the frame-missing image.
	 */
	private final JComponent rendererContainer;

	/**
	 * Replaced as a whole rather than changed in place; adjustRendererComponent clones it before
	 * handing it to the event thread.
	 */
	private volatile MediaInfo mediaInfo;

	/**
	 * Created with a count of one in each open, and counted down when the ProcessorRunner reports
	 * initialized or when close runs; start and stop wait on it for up to 10 seconds. It stays
	 * null until the first open.
	 */
	private CountDownLatch setupLatch;

	/**
	 * Built by setSource from the URI and the player start time and duration; every RtspProcessor,
	 * including the ones used for duration checks, is opened with it.
	 */
	private SourceDescriptor sourceDescriptor;

	/**
	 * Supplies media time during offline segments and whenever no valid audio render time exists;
	 * code that restarts or repositions it synchronizes on the clock itself.
	 */
	private final Clock localClock = new BasicClock();

	/**
	 * Converts between frames, nanoseconds and time codes with the source's frame rate and
	 * drop-frame setting.
	 */
	private TimeCodeTranslator timeCodeTranslator;

	/**
	 * Created in createProcessorRunner and nulled in close; while it is null the level and pan
	 * getters and setters work only on the local caches.
	 */
	private AudioMixerCache audioMixerCache;

	/**
	 * Sum of the channel counts of the source's audio tracks, set in setSource; getRenderTime uses
	 * audio time only when it is above zero.
	 */
	private int audioChannelCount;

	/**
	 * Counted from the source tracks in setSource and overwritten with the processor's count in
	 * readMediaInfo; start starts the audio renderer only when it is above zero.
	 */
	private int audioTrackCount;

	/**
	 * Any source track that is not audio counts here; readMediaInfo later overwrites it with the
	 * processor's count, and zero switches the display to the audio-only image.
	 */
	private int videoTrackCount;

	/**
	 * Built lazily by getCacheCalculator and then shared by all engines.
	 */
	private static CacheCapacityCalculator cacheCalculator;

	/**
	 * Current state of this player
	 */
	private volatile EngineState state;

	/**
	 * the intended stop time determined by a setStopAtTime() call
	 */
	private volatile EngineMediaTime stopAtTime = new EngineMediaTime(
			Long.MAX_VALUE);

	/**
	 * true if this player is opened.
	 */
	private volatile boolean isOpen;

	/**
	 * true if this player was closed.
	 */
	private volatile boolean wasClosed = false;

	/**
	 * Per-track levels kept independently of the mixer, so they survive close and are replayed
	 * into the new mixer in createProcessorRunner.
	 */
	private transient volatile Map<Integer, Float> localCachedAudioLevel;

	/**
	 * Master level used until a mixer exists and copied into each new mixer; 0.75 applies when
	 * setAudioLevel was never called.
	 */
	private transient volatile float localCachedGlobalAudioLevel = 0.75f;

	/**
	 * Per-track pan settings, replayed into each new mixer just like the cached levels.
	 */
	private transient volatile Map<Integer, AudioTrackSetting.Pan> localCachedPan;

	/**
	 * Player time last set by start, stop, handleEOM or the offline segment; it is reported as the
	 * current time while mediaTimeWasSetFromOutside is true.
	 */
	private volatile EngineMediaTime lastSetTime = new EngineMediaTime(0);

	/**
	 * True after each setOutsideTime and cleared only when a Started state passes through
	 * fireEngineStateChanged; it starts true, so time queries before playback report lastSetTime,
	 * which is zero.
	 */
	private volatile boolean mediaTimeWasSetFromOutside = true;

	/**
	 * Created once for all engines and never shut down here; its daemon threads do not keep the
	 * JVM alive.
	 */
	private static ScheduledExecutorService debugPanelScheduleService;

	/**
	 * Checked by scheduleDebugPanel so that a second engine does not schedule a second refresh
	 * task while one is still running.
	 */
	private static ScheduledFuture<?> scheduledDebugPanelFuture;

	/**
	 * Shared refresh task that pushes the current overlay data into the static debug panel.
	 */
	private static final Runnable panelUpdater = new Runnable() {
		public void run() {
			debugPanel.showOverlayData();
		}
	};

	/**
	 * Future of processorRunner on scheduleService; close cancels it with interruption.
	 */
	private Future<?> processorFuture = null;

	/**
	 * Engine internal single threaded executor running the processor.
	 */
	private ExecutorService scheduleService = Executors
			.newSingleThreadExecutor();

	/**
	 * Created anew on each open and nulled in close; start, stop, timeout and playOfflineSegment
	 * steer it by setting target states such as setup, start at, stop at and full stop.
	 */
	private volatile ProcessorRunner processorRunner;

	/**
	 * Reads frames from videoBuffer; this class starts, stops and cancels it only while holding
	 * the engine lock.
	 */
	private volatile VideoRendererRunner videoRenderRunner = null;

	/**
	 * Plays from audioMixerCache and, while valid, provides the render time that getRenderTime
	 * prefers over the local clock.
	 */
	private volatile AudioRendererRunner audioRenderRunner = null;

	/**
	 * One renderer serves the engine's whole life: close closes it and createProcessorRunner
	 * reopens it, and its component is the one placed into rendererContainer.
	 */
	private final VideoRenderer videoRenderer = new MovieRenderer();

	/**
	 * Frame cache keyed by render time, filled by the processor runner and read by the video
	 * renderer runner, grabVideoBufferAt and isVideoBufferFilled; it is null when not open.
	 */
	private BufferCache videoBuffer;

	/**
	 * Stays at 48000 Hz until updateFormat takes the rate of the first audio track that has
	 * channels; createFormat reads it.
	 */
	private int sampleRate = 48000;

	/**
	 * Mono until updateFormat takes the channel count of the first audio track that has channels.
	 */
	private int numChannels = 1;

	/**
	 * Set to the fixed 384 by 288 format in createProcessorRunner and replaced with the stream's
	 * size and rate in updateFormat.
	 */
	private Format videoInputFormat;

	/**
	 * Built by createFormat from sampleRate and numChannels, both after the runners are created
	 * and after each updateFormat.
	 */
	private Format audioInputFormat;

	/**
	 * Hysteresis flag for isVideoBufferFilled: a higher frame count sets it and a lower one clears
	 * it, so playback does not toggle on every frame.
	 */
	private volatile boolean videoBufferWasFilled;

	/**
	 * Only stored and returned here; other code sets and reads it through setPrefetch and
	 * isPrefetching.
	 */
	private volatile boolean prefetch;

	/**
	 * Attached to the renderer component, so resizing or showing it recomputes the aspect ratio
	 * through adjustRendererComponent.
	 */
	private final ComponentListener componentListener = new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
			update();
		}

		@Override
		public void componentShown(ComponentEvent e) {
			update();
		}

		// Both events share this path because either can change the size the aspect ratio is
		// fitted to.
		private void update() {
			adjustRendererComponent();
		}
	};

	/**
	 * Player engine ID counter.
	 */
	private static long PEID = 0;

	/**
	 * The player engine ID of this instance.
	 */
	public long engineID;

	/**
	 * Added together with playerStartTime when converting player time to render time; setSource
	 * takes it from the source, and updateProxyStartAndEndTimes sets it to the negated proxy start
	 * frames.
	 */
	private EngineMediaTime rtspOffset = new EngineMediaTime(0);

	/**
	 * Time of the start of the proxy available span.
	 */
	private EngineMediaTime proxyStartTime = new EngineMediaTime(0);

	/**
	 * Time of the end of the proxy available span as given by the source or
	 * read from the media stream.
	 */
	private final AtomicReference<EngineMediaTime> proxyEndTime = new AtomicReference<EngineMediaTime>(
			new EngineMediaTime(0));

	/**
	 * The playback start time of the media span of the source.
	 */
	private EngineMediaTime playerStartTime = new EngineMediaTime(0);

	/**
	 * The media end time of the player. This end time can be above the proxy
	 * end time.
	 */
	private final AtomicReference<EngineMediaTime> playerEndTime = new AtomicReference<EngineMediaTime>(
			new EngineMediaTime(0));

	/**
	 * The duration as last read from the media stream.
	 */
	private final AtomicLong knownDuration = new AtomicLong(Long.MIN_VALUE);

	/**
	 * The duration of the media span to be played.
	 */
	private final AtomicReference<EngineMediaTime> playerDuration = new AtomicReference<EngineMediaTime>(
			new EngineMediaTime(0));

	/**
	 * Subtracted from the stream's start and end time codes in updateProxyStartAndEndTimes before
	 * they are turned into proxy times.
	 */
	private int timeCodeOffsetInFrames = 0;

	/**
	 * Runs the 10 ms offline-segment tick on a daemon thread; close shuts it down and open creates
	 * a new one if it was shut down.
	 */
	private ScheduledExecutorService offlineScheduler = Executors
			.newSingleThreadScheduledExecutor(Dispatchers
					.createDaemonThreadPool());

	/**
	 * Non-null while an offline segment is scheduled; getMediaTime then reads localClock, and
	 * updateRendererContainer leaves the offline image in place.
	 */
	private ScheduledFuture<?> offlineFuture;

	/**
	 * Taken from the source in setSource; it selects the capture-in-progress image, lets proxy
	 * updates move the player end, and makes handleEOM stop instead of continuing.
	 */
	private boolean ewc;

	/**
	 * Set from the configured override when present, otherwise from the processor; combined with
	 * ewc it decides whether the processor runner or the periodic task watches for duration
	 * changes.
	 */
	private boolean ewcCapable = false;

	/**
	 * Set when the offline image is added and cleared when the renderer or audio-only image
	 * replaces it, so stop does not reload the offline image again.
	 */
	private volatile boolean offlineDisplayed = false;

	/**
	 * A positive value from the source overrides the ratio computed from mediaInfo; the initial -1
	 * means the computed ratio is used.
	 */
	private float defaultAspectRatio = -1f;

	/**
	 * Schedules the periodic EWC duration check; it is null whenever no check is running, so
	 * configureEwcCheckExecutor can create a new one.
	 */
	private ScheduledExecutorService ewcCheckExecutorService;

	/**
	 * Opened by readMediaInformation and handed to the ProcessorRunner, which then keeps using it.
	 */
	private volatile RtspProcessor rtspProcessor;

	/**
	 * Counts the drops reported through incrementAudioDropCompensation until resetAudioDrops
	 * clears it.
	 */
	private volatile int audioDrops;

	/**
	 * Running total of the sample amounts passed to incrementAudioDropCompensation.
	 */
	private volatile long audioDropCompensation;

	/**
	 * Builds an engine in the Setup state with a unique engine ID and default media info at the
	 * translator's frame rate; no source is opened until setSource and open are called.
	 */
	public PlaybackEngineImpl(final TimeCodeTranslator timeCodeTranslator,
			final JComponent enginePanelContainer) {
		this.timeCodeTranslator = timeCodeTranslator;
		// give this instance a new player engine ID
		this.engineID = ++PEID;
		this.state = EngineState.Setup;

		localCachedAudioLevel = new HashMap<Integer, Float>();
		localCachedPan = new HashMap<Integer, AudioTrackSetting.Pan>();
		rendererContainer = enginePanelContainer;
		// A black placeholder gives the container a child to show before any renderer or image has
		// been added.
		final JPanel placeholderPanel = new JPanel();
		placeholderPanel.setBackground(Color.BLACK);
		rendererContainer.add(placeholderPanel);
		rendererContainer.invalidate();

		// Resizes of the renderer component trigger aspect-ratio updates from the start, even
		// before playback begins.
		videoRenderer.getComponent().addComponentListener(componentListener);

		mediaInfo = MediaInfo.createDefaultInstance(timeCodeTranslator.getFps());

		// The debug refresh task is static, so every engine calls this, but only one task is
		// scheduled at a time.
		if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED) {
			scheduleDebugPanel();
		}

		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, "PEI.ctor() " + getEngineID());
		}
	}

	/**
	 * Numbers start at 1 for the first engine created in the JVM, because the counter is
	 * incremented before it is assigned.
	 */
	public long getEngineID() {
		return this.engineID;
	}

	/**
	 * Synchronized so the replacement does not interleave with readMediaInfo, which also holds the
	 * engine lock while filling the current instance.
	 */
	synchronized void updateMediaInfo(final MediaInfo mediaInfo) {
		this.mediaInfo = mediaInfo;
	}

	/**
	 * Listeners receive state and media events on the Swing event thread, never on the thread that
	 * caused them.
	 */
	public void addEngineStateListener(final EngineStateListener listener) {
		listenerList.add(EngineStateListener.class, listener);
	}

	/**
	 * Has no effect on notifications already posted, because each fire call works on its own copy
	 * of the listener array.
	 */
	public void removeEngineStateListener(final EngineStateListener listener) {
		listenerList.remove(EngineStateListener.class, listener);
	}

	/**
	 * Converts the source's frame-based spans into nanosecond player times; for example, at 25 fps
	 * a span that starts at frame 250 and lasts 500 frames gives a start of 10 s, a duration of 20
	 * s and an end of 30 s. Call this before open, which uses the descriptor and counts built
	 * here.
	 */
	public void setSource(PlayerSource videoSource) {
		this.ewc = videoSource.isEwc();
		if (ewc) {
			// an EWC source has no known duration yet
			Configuration.getInstance().put(
					"com.dratetro.editor.swc.SwcHandler.playerKnownDuration", null);
		}

		this.defaultAspectRatio = videoSource.getDefaultAspectRatio();
		// This local rate from the source shadows the static fps field, so the default media info
		// uses the source's rate rather than 25.
		float fps = videoSource.getFramerate();

		updateMediaInfo(MediaInfo.createDefaultInstance(fps));

		Span mediaSpan = videoSource.getMediaSpan();
		// convert the engine span to internal engine times
		playerStartTime = new EngineMediaTime(
				timeCodeTranslator.toTimeFromFrames(mediaSpan.getStart()));
		// playerEndTime is always derived from start plus duration here; for EWC sources
		// updateProxyStartAndEndTimes may later move both.
		playerDuration.set(new EngineMediaTime(timeCodeTranslator
				.toTimeFromFrames(mediaSpan.getDuration())));
		playerEndTime.set(new EngineMediaTime(playerStartTime.getTime()
				+ playerDuration.get().getTime()));
		rtspOffset = new EngineMediaTime(timeCodeTranslator
				.toTimeFromFrames(videoSource.getRTSPOffset()));
		// Here the proxy start stays in absolute frames converted to time;
		// updateProxyStartAndEndTimes later stores it relative to playerStartTime.
		proxyStartTime = new EngineMediaTime(timeCodeTranslator
				.toTimeFromFrames(videoSource.getProxyAvailableSpan().getStart()));
		long proxyDuration = timeCodeTranslator.toTimeFromFrames(videoSource
				.getProxyAvailableSpan().getDuration());
		proxyEndTime.set(new EngineMediaTime(proxyStartTime.getTime()
				+ proxyDuration));
		// The offset is narrowed to int, since it is only used in frame arithmetic with int frame
		// counts.
		timeCodeOffsetInFrames = (int) videoSource.getTimeCodeOffsetInFrames();

		// The URI is turned into ASCII, and every literal plus sign is replaced with the
		// percent-encoded space, so the server receives a plus as a space.
		String uri = videoSource.getUri().toASCIIString();
		uri = uri.replaceAll("\\+", "%20");
		if (LOG.isLoggable(Level.INFO)) {
			LOG.log(Level.INFO, "NEW SOURCE - " + videoSource);
		}

		// The descriptor uses the player start and duration in nanoseconds, not the proxy span.
		sourceDescriptor = new SourceDescriptor(uri, playerStartTime.getTime(),
				playerDuration.get().getTime());
		// Counters are reset so that calling setSource again for another source does not add to
		// the old counts.
		audioChannelCount = 0;
		audioTrackCount = 0;
		videoTrackCount = 0;
		for (PlayerSource.SourceTrack t : videoSource.getTracks()) {
			if (t.getType() == Track.Type.AUDIO) {
				audioTrackCount++;
				audioChannelCount += t.getChannelCount();
			} else {
				videoTrackCount++;
			}
		}

		// Starts the periodic duration check only for EWC sources and only when no check executor
		// is already running.
		configureEwcCheckExecutor();
	}

	/**
	 * Throws IllegalStateException if already opened. Reads the media
	 * information and starts a player process thread reading and buffering
	 * data and handling commands non-synchronously.
	 */
	public void open() throws ResourceUnavailableException {
		// Holding the engine lock for the whole open keeps it from running at the same time as
		// close or another open.
		synchronized (this) {
			if (isOpen) {
				throw new IllegalStateException("Already opened");
			}

			if (LOG.isLoggable(Level.FINER)) {
				LOG.log(Level.FINER, "PEI.open() " + getEngineID());
			}
			// A fresh latch each time makes start and stop wait for this open's setup, not a
			// previous one.
			setupLatch = new CountDownLatch(1);
			try {
				LOGSTATE
						.fine("INITIALIZE TIME TRANSLATOR WITH OFFSET "
								+ sourceDescriptor.getStartTime());
				try {
					LOG.fine("PlaybackEngine opening URL: "
							+ sourceDescriptor.getUrl());
					// Must come before createProcessorRunner, because it sets rtspProcessor, the
					// track counts and the proxy times that the runners are built from.
					readMediaInformation();

					// Set before the runners exist, so updateEwcDuration, which tests isOpen,
					// treats the engine as open from this point.
					isOpen = true;

					// close shuts down scheduleService and offlineScheduler, so a reopen needs to
					// replace them before anything is submitted.
					createProcessorRunner();
					// close shuts these executors down, so a reopen needs new ones.
					if (scheduleService == null || scheduleService.isShutdown()) {
						scheduleService = Executors.newSingleThreadExecutor();
					}
					if (offlineScheduler.isShutdown()) {
						offlineScheduler = Executors.newSingleThreadScheduledExecutor(Dispatchers
								.createDaemonThreadPool());
					}
					// The processor runner starts on the engine's own single thread; it reports
					// back through initialized, which releases setupLatch.
					processorFuture = scheduleService.submit(processorRunner);

					// When the source is EWC and the stream is capable, the processor runner
					// watches for duration updates, so the periodic check stops; otherwise it is
					// (re)started, which only happens for EWC sources.
					if (ewc & ewcCapable) {
						closeEwcCheckExecutor();
					} else {
						configureEwcCheckExecutor();
					}

				} catch (ResourceUnavailableException e) {
					// A failure in readMediaInformation or createProcessorRunner leaves the engine
					// closed, so a later open is not rejected as already opened.
					isOpen = false;
					throw e;
				}
			} finally {
				// Cleared whether or not open succeeded, so close can still run and release
				// whatever was created before a failure.
				this.wasClosed = false;
			}
		}
	}

	/**
	 * The check first runs after 1 second and then every interval divided by three seconds, 30 / 3
	 * = 10 s by default. Integer division means a configured interval below 3 gives a period of 0,
	 * which scheduleAtFixedRate rejects; that exception is logged and no check runs.
	 */
	private void configureEwcCheckExecutor() {
		int checkIntervalDivider = 3; // check three times per interval
		if ((ewc) && (ewcCheckExecutorService == null || ewcCheckExecutorService
				.isShutdown())) {
			try {
				ewcCheckExecutorService = Executors
						.newScheduledThreadPool(1);
				ewcCheckExecutorService.scheduleAtFixedRate(new Runnable() {
					// Set to 2 after each completed check, so when the duration is known and
					// playback is not within 20 s of it, two ticks are skipped and the check runs
					// every 30 s with the defaults.
					private int skip = 0;

					public void run() {
						try {
							if (LOG.isLoggable(Level.FINE)) {
								LOG.fine(">>>>>>>>>>>>>>>>>>>>>>>>>>>>> EWC Duration Check due!");
							}
							// The render time is converted to a player time so it can be compared
							// with knownDuration; 20000000000 ns is 20 s.
							EngineRenderTime renderTime = getRenderTime();
							EngineMediaTime playerTime = convertRenderTimeToPlayerTime(renderTime);
							// skip checks while the duration is known and
							// playback is not close to its end
							if (skip > 0
									&& knownDuration.get() != Long.MIN_VALUE
									&& (state != EngineState.Started || ((knownDuration
											.get() - playerTime.getTime()) > 20000000000L))) {
								// A skipped tick counts down instead of opening a connection to
								// the server.
								skip--;
							} else {
								try {
									// Opens its own short-lived processor, so the check does not
									// disturb the processor used for playback.
									performEwcDurationCheck();
									skip = 2;
								} catch (ResourceUnavailableException e) {
									// skip stays as it was, so the next tick may try again.
									LOG.log(Level.FINE,"performEwcDurationCheck failed with ResourceUnavailableException");
								}
							}
						} catch (Exception e) {
							// Catching everything keeps the task scheduled, because a periodic
							// task that throws is not run again by the executor.
							LOG.log(Level.SEVERE, "", e);
						}
					}
				}, 1, EWC_DURATION_CHECK_INTERVALL
						/ checkIntervalDivider, TimeUnit.SECONDS);
			} catch (Exception e) {
				LOG.log(Level.SEVERE, "", e);
			}
		}
	}

	/**
	 * Waits at most one second for a check in progress and ignores interruption; nulling the field
	 * lets configureEwcCheckExecutor create a new executor later.
	 */
	private void closeEwcCheckExecutor() {
		if (ewcCheckExecutorService != null) {
			ewcCheckExecutorService.shutdown();
			try {
				ewcCheckExecutorService.awaitTermination(1L,
						TimeUnit.SECONDS);
			} catch (InterruptedException ignore) {

			}
			ewcCheckExecutorService = null;
		}

	}

	/**
	 * Returns the instance currently held; updateMediaInfo can replace it at any time.
	 */
	public MediaInfo getMediaInfo() {
		return mediaInfo;
	}

	/**
	 * The cache is keyed by render time, so the player time is first shifted by rtspOffset and
	 * playerStartTime.
	 */
	public Buffer grabVideoBufferAt(final Time mediaTime)
			throws InterruptedException {
		long renderTime = convertPlayerTimeToRenderTime(
				new EngineMediaTime(mediaTime)).getTime();
		LOGSTATE.fine("grabVideoBufferAt: MEDIA TIME " + toTimeCode(mediaTime)
				+ " TO RENDER TIME " + toTimeCode(renderTime));
		// video buffer = null, when video not supported in original clip!
		return videoBuffer == null ? null : videoBuffer.getBuffer(renderTime);
	}

	/**
	 * Start playback at the given media time, either from the proxy or as an
	 * offline segment outside of the proxy span.
	 */
	public void start(final Time startTime) throws ResourceUnavailableException {

		// Handles the requested time in one of three ways: before the proxy start it plays an
		// offline segment up to the proxy start, at or after the proxy end it plays one up to the
		// player end, and otherwise it lets the processor and renderers play from the converted
		// render time.
		LOG.fine("start() called with time " + toTimeCode(startTime));

		if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED)
			PlayerOverlayInformationProvider.getInstance().addInfoToMap(
					"PEI State:", "Started with " + toTimeCode(startTime));

		// startTime is media time here.
		final EngineMediaTime mediaTime = new EngineMediaTime(
				startTime.getNanoseconds());
		// The render time is computed once and used both to stop the video renderer and to set the
		// processor's start target.
		final EngineRenderTime renderTime = convertPlayerTimeToRenderTime(mediaTime);

		LOGTIME.fine("Changing to set media time in start() "
				+ toTimeCode(mediaTime));
		// Records the requested time and stops the local clock, so getMediaTime reports this
		// position until the Started state hands time back to the renderers or the clock.
		setOutsideTime(mediaTime);

		LOGSTATE.fine("START CALLED ON ENGINE " + this + " WITH TIME "
				+ toTimeCode(mediaTime) + ", ENGINE IN STATE " + state);
		// A running offline segment is cancelled first so that its tick cannot call start again
		// while this start is in progress.
		cancelOfflineSegment();

		// cancel currently playing stream
		LOGSTATE.fine("Stopping audio and video renderer");
		// The runners are stopped under the engine lock, which close also holds while it nulls
		// them.
		synchronized (this) {
			if (audioRenderRunner != null) {
				audioRenderRunner.stop();
			}
			if (videoRenderRunner != null) {
				videoRenderRunner.stop(renderTime);
			}
		}

		// drop interrupts from before
		Thread.interrupted();
		// If the wait times out after 10 seconds, start continues anyway; only an interrupt
		// returns early, leaving the state unchanged.
		try {
			// wait for video renderer
			setupLatch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// we are outa here
			return;
		}
		LOGSTATE.fine("start: MEDIA TIME " + toTimeCode(mediaTime)
				+ " TO PROXYRENDER TIME " + toTimeCode(renderTime));

		// Example with a proxy span of 10 s to 40 s: a start at 5 s plays offline until 10 s, a
		// start at 45 s plays offline until the player end, and a start at 20 s uses the
		// processor.
		if (mediaTime.getTime() < proxyStartTime.getTime()) {
			playOfflineSegment(mediaTime, proxyStartTime);
		} else if (mediaTime.getTime() >= proxyEndTime.get().getTime()) {
			// The offline end is duration plus start, the same value as playerEndTime after
			// setSource.
			playOfflineSegment(mediaTime, new EngineMediaTime(playerDuration
					.get().getTime() + playerStartTime.getTime()));
		} else {
			// cancel pending play request first and set target state to start
			// at given position
			processorRunner.setTargetState(ProcessorTargetState
					.createStartAtInstance(this, renderTime));

			// From here the processor has been asked to start at renderTime, and the renderers are
			// started to match.
			LOGSTATE
					.fine("VideoRenderRunner start at render time: "
							+ toTimeCode(renderTime) + " this: " + this);

			// Starting the renderers under the lock keeps close from nulling them in between; the
			// video runner is started only when the stream has video tracks.
			synchronized (this) {
				if (videoRenderRunner != null && (videoTrackCount > 0)) {
					videoRenderRunner.start();
				}
				// The mixer is initialized at the same render time the audio renderer starts from,
				// so audio resumes at the requested position.
				if (audioTrackCount > 0) {
					audioMixerCache.initialize(renderTime);
					audioRenderRunner.start(renderTime);
				}
			}
		}
		// setState stores the state without notifying listeners; listener events come only from
		// fireEngineStateChanged.
		setState(EngineState.Started);
	}

	/**
	 * Stops playing at the given media time.
	 */
	public void stop(final Time stopTime) {

		// Clamps the requested time before stopping: a negative time becomes 0, a time past twice
		// the player end becomes 0, and a time within half a frame of the end, or beyond it, moves
		// back half a frame. At 25 fps and a 30 s end, 29.99 s becomes 29.97 s.
		LOG.fine("stop() called with " + toTimeCode(stopTime));

		// A RESET time is rejected with an AssertionError, which is thrown whether or not
		// assertions are enabled.
		if (stopTime.getNanoseconds() == Clock.RESET.getNanoseconds()) {
			throw new AssertionError("invalid stop time");
		}

		EngineMediaTime mediaTime = new EngineMediaTime(stopTime);
		// renderTime keeps the unclamped requested time; it is the value used for the processor's
		// stop target and for the Stopped event.
		EngineRenderTime renderTime = convertPlayerTimeToRenderTime(mediaTime);

		LOGSTATE.fine("stop: MEDIA TIME " + toTimeCode(stopTime)
				+ " TO RENDER TIME " + toTimeCode(renderTime));
		PlayerOverlayInformationProvider.getInstance().addInfoToMap(
				"Last Stop:", "" + toTimeCode(stopTime) + "|"
						+ toTimeCode(renderTime));

		if (mediaTime.getTime() < 0) {
			LOGSTATE.fine("TIME IS < 0, SETTING TO 0");
			mediaTime = new EngineMediaTime(0);
		} else if (mediaTime.getTime() > playerEndTime.get().getTime() * 2) {
			LOGSTATE.fine("TIME IS > playerDuration*2, SETTING TO 0");
			mediaTime = new EngineMediaTime(0);
		} else if (mediaTime.getTime() > ((playerEndTime.get().getTime() - (timeCodeTranslator
				.toTimeCodeFromFrames(1).toTimeUnit().toNanoseconds() / 2)))) {
			// within half a frame of the end: move back by half a frame
			LOGSTATE.fine("SET TIME " + toTimeCode(renderTime)
					+ " LONGER THAN DURATION, SET DURATION "
					+ toTimeCode(playerDuration.get()));
			mediaTime = new EngineMediaTime(mediaTime.getTime()
					- (timeCodeTranslator.toTimeCodeFromFrames(1)
							.toTimeUnit().toNanoseconds() / 2));
		}

		// first set media time before steps are taken
		LOGSTATE.fine("State is set to stopped, switch off audio media stopTime");

		LOGTIME.fine("Changing to preset media time in fireEngineStateChanged() "
				+ toTimeCode(lastSetTime));
		// The clamped time becomes lastSetTime, so getMediaTime reports it right away, even before
		// the processor has stopped.
		setOutsideTime(mediaTime);

		// An interrupt only ends the wait early; the stop still goes ahead.
		try {
			// wait for renderers to be available for cmds
			setupLatch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			LOG.log(Level.FINEST, "Interrupted Exception");
		}

		// The renderers are cancelled rather than stopped, before the processor receives its new
		// target.
		synchronized (this) {
			if (audioRenderRunner != null) {
				audioRenderRunner.cancel();
			}
			if (videoRenderRunner != null) {
				videoRenderRunner.cancel();
			}
		}

		// Inside the proxy span the processor stops at the exact render time; outside it no
		// processor playback is running, so it gets a full stop, the offline image is shown and
		// Stopped is fired right away.
		if (mediaTime.getTime() >= proxyStartTime.getTime()
				&& mediaTime.getTime() < proxyEndTime.get().getTime()) {
			cancelOfflineSegment();
			// cancel pending play request first and set target state to stop
			// at given position
			if (processorRunner != null) {
				processorRunner.setTargetState(ProcessorTargetState
						.createStopAtInstance(this, renderTime));
			}
		} else {
			processorRunner.setTargetState(ProcessorTargetState
					.createFullStopInstance(this));

			if (!offlineDisplayed) {
				displayOfflineSegment();
			}
			fireEngineStateChanged(renderTime, EngineState.Stopped);
		}
		// Stored without a listener event; outside the proxy span Stopped was already fired above.
		setState(EngineState.Stopped);
	}

	public int getAudioChannelCount() {
		return audioChannelCount;
	}

	/**
	 * Releases everything open created, in this order: latch, duration check, processor thread,
	 * mixer, processor, renderers, frame cache, renderer and offline tick, and then fires Closed.
	 * A second call returns at once because wasClosed is already true.
	 */
	public void close() {
		if (this.wasClosed)
			return; // dont close again
		synchronized (this) {
			this.wasClosed = true;
			if (LOG.isLoggable(Level.FINER)) {
				LOG.log(Level.FINER, "PEI.close() " + getEngineID());
			}
			if (setupLatch != null) {
				// Counting down releases any start or stop still waiting, so they do not sit out
				// their full 10 second timeout.
				setupLatch.countDown();
			}
			isOpen = false;

			// stop the EWC duration check, waiting at most 1 second
			closeEwcCheckExecutor();

			// The processor thread gets at most one second to finish its current work; an
			// interrupt during the wait is ignored and close goes on.
			try {
				// wait for all pending commands to be finished first
				scheduleService.shutdown();
				scheduleService.awaitTermination(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// we are finally outa here
			}

			if (audioMixerCache != null) {
				audioMixerCache.close();
				audioMixerCache = null;
			}
			// Cancelling with interruption stops the processor runner's loop if it did not finish
			// within the wait above.
			if (processorFuture != null) {
				processorFuture.cancel(true);
				processorFuture = null;
			}
			if (processorRunner != null) {
				processorRunner.close();
				processorRunner = null;
			}
			if (audioRenderRunner != null) {
				audioRenderRunner.cancel();
				audioRenderRunner.close();
				audioRenderRunner = null;
			}

			if (videoRenderRunner != null) {
				videoRenderRunner.cancel();
				videoRenderRunner.close();
				videoRenderRunner = null;
			}

			if (videoBuffer != null) {
				videoBuffer.close();
				videoBuffer = null;
			}

			// Only closed, not replaced, because createProcessorRunner opens the same renderer
			// again on the next open.
			videoRenderer.close();

			cancelOfflineSegment();
			// open checks for this shutdown and creates a new scheduler.
			offlineScheduler.shutdown();
			// fire our local closed event to close() user audio as well
			fireEngineStateChanged(new EngineRenderTime(0), EngineState.Closed);
		}
	}

	/**
	 * Returns the player duration in nanoseconds.
	 */
	public long getDuration() {
		// This is the duration from setSource, possibly moved for EWC sources by
		// updateProxyStartAndEndTimes.
		return playerDuration.get().getTime();
	}

	/**
	 * A RESET time sets the stop time to Long.MAX_VALUE, which no player time reaches, so checkEOM
	 * and the offline tick never trigger a stop at that time. A negative time is stored first and
	 * then rejected with an AssertionError.
	 */
	public void setStopAtTime(final Time mediaTime) {
		// a reset time clears the stop time
		if (mediaTime.getNanoseconds() == Clock.RESET.getNanoseconds()) {
			if (LOG.isLoggable(Level.FINER)) {
				LOG.log(Level.FINER, "PEI.setStopAtTime() " + getEngineID()
						+ " ; reset");
			}
			stopAtTime = new EngineMediaTime(Long.MAX_VALUE);
		} else {
			stopAtTime = new EngineMediaTime(mediaTime);
			if (LOG.isLoggable(Level.FINER)) {
				LOG.log(Level.FINER, "PEI.setStopAtTime() " + getEngineID()
						+ " ; mt=" + stopAtTime);
			}
			if (stopAtTime.getTime() < 0) {
				throw new AssertionError("stopAtTime < 0");
			}
		}
	}

	/**
	 * All three overloads pass nanoseconds to toTimeCode(long), which converts them with the
	 * translator's rate and drop-frame setting.
	 */
	public TimeCode toTimeCode(final Time time) {
		return toTimeCode(time.getNanoseconds());
	}

	public TimeCode toTimeCode(final EngineRenderTime time) {
		return toTimeCode(time.getTime());
	}

	public TimeCode toTimeCode(final EngineMediaTime time) {
		return toTimeCode(time.getTime());
	}

	/**
	 * True from partway through open until close or a failed open.
	 */
	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Falls back to the cached master level while no mixer exists, so the value set before open is
	 * the one reported.
	 */
	public float getAudioLevel() {
		return (audioMixerCache != null) ? audioMixerCache.getAudioLevel()
				: localCachedGlobalAudioLevel;
	}

	/**
	 * Returns the audio level of the specified track, from the mixer if
	 * present, otherwise the cached level (1f if none is cached).
	 * 
	 * @param track
	 *            Track
	 * @return Audio level
	 */
	public float getAudioLevel(final int track) {
		// Returns 1 for a track that has no cached level while there is no mixer.
		if (audioMixerCache == null) {
			Float cachedLevel = localCachedAudioLevel.get(track);
			if (cachedLevel == null) {
				cachedLevel = 1f;
			}
			return cachedLevel;
		}
		return audioMixerCache.getAudioLevel(track);
	}

	/**
	 * Caches the audio level of the specified track and applies it to the
	 * mixer if present.
	 * 
	 * @param track
	 *            Track
	 * @param level
	 *            Audio level
	 * @return Audio level
	 */
	public float setAudioLevel(final int track, final float level) {
		// The cache is written before the mixer is asked, so a level the mixer rejects with
		// IllegalArgumentException stays cached, is replayed into the next mixer, and is returned
		// as given.
		try {
			localCachedAudioLevel.put(track, level);
			return (audioMixerCache != null) ? audioMixerCache.setLevel(track,
					level) : level;
		} catch (final IllegalArgumentException e) {
			return level;
		}
	}

	/**
	 * Same pattern as setAudioLevel: the pan is cached first and returned unchanged when the mixer
	 * rejects it.
	 */
	public AudioTrackSetting.Pan setPan(int track, AudioTrackSetting.Pan pan) {
		try {
			localCachedPan.put(track, pan);
			return (audioMixerCache != null) ? audioMixerCache.setPan(track,
					pan) : pan;
		} catch (final IllegalArgumentException e) {
			return pan;
		}
	}

	/**
	 * A track with no cached pan reports CENTER while no mixer exists.
	 */
	public AudioTrackSetting.Pan getPan(int track) {
		if (audioMixerCache == null) {
			AudioTrackSetting.Pan cachedPan = localCachedPan.get(track);
			if (cachedPan == null) {
				cachedPan = AudioTrackSetting.Pan.CENTER;
			}
			return cachedPan;
		}
		return audioMixerCache.getPan(track);
	}

	/**
	 * Caches the master audio level and applies it to the mixer if present.
	 * 
	 * @param level
	 *            Audio level
	 * @return Audio level
	 */
	public float setAudioLevel(final float level) {
		// Cached for the next mixer even when a mixer exists, so the level survives close and
		// open.
		localCachedGlobalAudioLevel = level;
		return (audioMixerCache != null) ? audioMixerCache
				.setAudioLevel(level) : level;
	}

	/**
	 * Uses the local clock while an offline segment runs; otherwise converts the render time to
	 * player time, and returns lastSetTime when that render time is marked invalid.
	 */
	public Time getMediaTime() {
		if (offlineFuture != null) {
			final Time mediaTime = localClock.getMediaTime();
			if (LOGTIME.isLoggable(Level.FINE)) {
				LOGTIME.fine("getMediaTime(): clockTime "
						+ toTimeCode(mediaTime));
			}

			PlayerOverlayInformationProvider.getInstance().addInfoToMap(
					"GetMediaTime", "Offline time: " + toTimeCode(mediaTime));

			return mediaTime;
		} else {
			// The render time comes from lastSetTime, the audio renderer or the local clock, in
			// that order of preference; see getRenderTime.
			final EngineRenderTime renderTime = getRenderTime();
			final Time mediaTime = convertRenderTimeToPlayerTime(renderTime)
					.getMediaTime();

			if (!isRenderTimeValid(renderTime)) {
				if (LOGTIME.isLoggable(Level.FINE)) {
					LOGTIME.fine("getMediaTime(): lastSetTime "
							+ toTimeCode(renderTime));
				}

				PlayerOverlayInformationProvider.getInstance().addInfoToMap(
						"GetMediaTime",
						"InvalidRenderTime: " + toTimeCode(lastSetTime));

				return lastSetTime.getMediaTime();
			} else {
				/**
				 * Debug value
				 */
				PlayerOverlayInformationProvider.getInstance().addInfoToMap(
						"GetMediaTime",
						"MediaTime: " + toTimeCode(mediaTime) + " including offset of "
								+ toTimeCode(sourceDescriptor.getStartTime()));

				return mediaTime;
			}
		}
	}

	/**
	 * Only the ProcessorRunner's setup releases the latch and fires Ready; the render time of -1
	 * is only used to compute the event's media time.
	 */
	public void initialized(final PlayerProcess source) {
		if (source instanceof ProcessorRunner) {
			setupLatch.countDown();
			fireEngineStateChanged(new EngineRenderTime(-1), EngineState.Ready);
		}
	}

	/**
	 * Nothing is fired here; stop and handleEOM send their own events.
	 */
	public void stopped(final PlayerProcess source) {
		// no events necessary
	}

	/**
	 * Prefetched is fired before the render time moves, so the event carries the position the
	 * processor started from. When the video renderer starts, the local clock starts at
	 * lastSetTime, so clock time continues from the requested position.
	 */
	public void started(final PlayerProcess source) {
		if (source instanceof ProcessorRunner) {
			// call before render time is changed
			fireEngineStateChanged(getRenderTime(), EngineState.Prefetched);
		}
		if (source instanceof VideoRendererRunner) {
			// set clock with video renderer
			startClockAtTime(lastSetTime);
			LOG.fine("START CLOCK AT " + toTimeCode(lastSetTime));
		}
	}

	/**
	 * The current position is captured before the renderers are cancelled. Sixty frames at 25 fps
	 * is 2.4 s: within that of the player end playback stops there, within that of the proxy end
	 * it restarts at the proxy end, which plays offline, and otherwise stopEngineForResync
	 * restarts at the current position.
	 */
	public void timeout(PlayerProcess playerProcess) {
		LOG.fine("TIMEOUT AT " + toTimeCode(getMediaTime()));

		EngineRenderTime stopAtRenderTime = getRenderTime();
		EngineMediaTime stopAtMediaTime = convertRenderTimeToPlayerTime(stopAtRenderTime);
		synchronized (this) {
			if (audioRenderRunner != null) {
				audioRenderRunner.cancel();
			}
			if (videoRenderRunner != null) {
				videoRenderRunner.cancel();
			}
		}

		// stop and reset the renderers
		processorRunner.setTargetState(ProcessorTargetState
				.createFullStopInstance(this));

		long deltaToEnd = playerEndTime.get().getTime()
				- stopAtMediaTime.getTime();
		// this many frames distance counts as close to the end
		long allowedDeltaForStop = timeCodeTranslator.getFrameLength()
				* FRAMES_TO_END_THRESHHOLD_FOR_STOP_ON_RESYNC;
		long deltaToProxyEnd = proxyEndTime.get().getTime()
				- stopAtMediaTime.getTime();

		if (deltaToEnd < allowedDeltaForStop) {
			stop(stopAtMediaTime.getMediaTime());

		} else if (deltaToProxyEnd < allowedDeltaForStop) {
			// close to the proxy end: continue from the proxy end
			try {
				// If starting at the proxy end fails, the engine stops at the player end instead.
				start(proxyEndTime.get().getMediaTime());
			} catch (ResourceUnavailableException e) {
				stop(playerEndTime.get().getMediaTime());
			}
		} else {
			stopEngineForResync("Timeout in player");
		}
	}

	/**
	 * A null level counts as SEVERE, and only WARNING or higher logs the stack trace at that
	 * level. The engine is closed before Failure is fired, and the event carries a message only
	 * for ResourceUnavailableException; the time comes from the target state, or 0 without one.
	 */
	public void handleException(final Exception e,
			ProcessorTargetState targetState, Level level) {
		if (level == null)
			level = Level.SEVERE;
		LOG.log(level, e.getLocalizedMessage());
		if (level.intValue() >= Level.WARNING.intValue()) {
			LOG.log(level, "PlaybackEngineImpl.handleException()", e);
		} else {
			if (LOG.isLoggable(Level.FINE))
				LOG.log(Level.FINE, "PlaybackEngineImpl.handleException()", e);
		}
		EngineRenderTime renderTime = new EngineRenderTime(0);
		if (targetState != null) {
			renderTime = targetState.getRenderTime();
		}
		close();
		this.fireEngineStateChanged(renderTime, EngineState.Failure,
				getEventMessage(e));
	}

	/**
	 * Synchronized on the engine, unlike the three-argument form; it always uses SEVERE.
	 */
	public synchronized void handleException(final Exception e, ProcessorTargetState targetState) {
		handleException(e, targetState, Level.SEVERE);
	}

	public VideoRenderer getVideoRenderer() {
		return videoRenderer;
	}

	/**
	 * Runs under the engine lock. Prefetching and Prefetched are forwarded without changing the
	 * stored state, and Started also restores the renderer component and hands time back to the
	 * renderers and clock. The media time is computed now, but listeners get it later on the event
	 * thread; one event object is created and only if there is a listener.
	 */
	public synchronized void fireEngineStateChanged(
			final EngineRenderTime renderTime, final EngineState callState,
			final String message) {
		final EngineMediaTime mediaTime = convertRenderTimeToPlayerTime(renderTime);
		LOG
				.fine("--- ENGINE STATE CHANGE: " + toTimeCode(mediaTime)
						+ ", " + callState + ": " + message);
		// prefetching states are only forwarded to listeners, not stored
		if (callState != EngineState.Prefetching
				&& callState != EngineState.Prefetched) {
			setState(callState);
		}
		if (callState.equals(EngineState.Started)) {
			updateRendererContainer();
			LOGSTATE.fine("State is started, switch to audio media mediaTime");
			mediaTimeWasSetFromOutside = false;
		}

		// take a snapshot of the listeners for the deferred notification
		final EngineStateListener[] listeners = listenerList
				.getListeners(EngineStateListener.class);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				EngineStateChangeEvent event = null;
				for (final EngineStateListener l : listeners) {
					if (event == null) {
						if (LOG.isLoggable(Level.FINER)) {
							LOG.log(Level.FINER, "fireEngineStateChanged "
									+ callState + " MEDIA TIME " + mediaTime);
						}

						event = new EngineStateChangeEvent(
								PlaybackEngineImpl.this, callState, mediaTime
										.getMediaTime(), message);
					}
					l.stateChanged(event);
				}
			}
		});
	}

	/**
	 * Shorthand that sends the event with no message.
	 */
	public synchronized void fireEngineStateChanged(
			final EngineRenderTime renderTime, final EngineState callState) {
		fireEngineStateChanged(renderTime, callState, null);
	}

	/**
	 * Listeners are copied now and called later on the Swing event thread, so they always run on
	 * that thread.
	 */
	public synchronized void fireEngineMediaChanged(
			final EngineMediaChangeEvent event) {
		// take a snapshot of the listeners for the deferred notification
		final EngineStateListener[] listeners = listenerList
				.getListeners(EngineStateListener.class);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (final EngineStateListener l : listeners) {
					l.mediaChanged(event);
				}
			}
		});
	}

	/**
	 * Inverse of convertPlayerTimeToRenderTime: with rtspOffset 2 s and playerStartTime 10 s, a
	 * render time of 17 s gives a player time of 5 s.
	 */
	public EngineMediaTime convertRenderTimeToPlayerTime(
			final EngineRenderTime renderTime) {
		// substract start and rtsp offset to get player time.
		return new EngineMediaTime(renderTime.getTime()
				- rtspOffset.getTime() - playerStartTime.getTime());
	}

	public TimeCodeTranslator getTimeCodeConverter() {
		return this.timeCodeTranslator;
	}

	/**
	 * Same test as audioEnabled, on the track count from readMediaInfo.
	 */
	public boolean isAudioAvailable() {
		return audioTrackCount > 0;
	}

	/**
	 * Stops the <code>AudioRendererRunner</code>, if present.
	 */
	public synchronized void stopAudioRendererRunner() {
		if (audioRenderRunner != null) {
			audioRenderRunner.stop();
		}
	}

	/**
	 * Stops the video runner at the given render time; it does nothing when no runner exists, for
	 * example after close.
	 */
	public synchronized void stopVideoRendererRunner(EngineRenderTime renderTime) {
		if (videoRenderRunner != null) {
			videoRenderRunner.stop(renderTime);
		}
	}

	/**
	 * Renders the specified <code>Buffer</code> via the
	 * <code>VideoRendererRunner</code>, or shows the frame missing image if
	 * the buffer is discarded.
	 * 
	 * @param renderBuffer
	 *            <code>Buffer</code>
	 */
	public void renderBuffer(Buffer renderBuffer) {
		// Makes sure the renderer component is back in the container on the event thread before
		// frames are drawn into it.
		updateRendererContainer();
		// A discarded buffer shows the frame-missing image instead; because that replaces the
		// container's child, the next updateRendererContainer puts the renderer component back.
		if (renderBuffer.isDiscard()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					displayFrameMissing();
				}
			});
		} else {
			synchronized (this) {
				if (videoRenderRunner != null) {
					videoRenderRunner.renderBuffer(renderBuffer);
				}
			}
		}
	}

	/**
	 * The media info is cloned on the calling thread so the ratio reflects the info at call time
	 * even if it is replaced before the event thread runs. The property change is fired with 0.0
	 * as the old value, so any nonzero ratio reaches the parent's listeners.
	 */
	public void adjustRendererComponent() {
		final MediaInfo finalMediaInfo = mediaInfo.createClone();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (wasClosed)
					return;
				rendererContainer.revalidate();
				if (rendererContainer.getParent() != null) {
					float ratio = defaultAspectRatio > 0 ? defaultAspectRatio
							: PlaybackSubSystem
									.calculateAspectRatio(finalMediaInfo);
					rendererContainer
							.getParent()
							.firePropertyChange(
									"Property_Video_Aspect_Ratio_Adoption",
									0.0f, ratio);
					rendererContainer.getParent().validate();
					rendererContainer.getParent().repaint();
				}
				rendererContainer.repaint();
			}
		});
	}

	/**
	 * True for a stream with at least one video track; updateRendererContainer only restores the
	 * renderer component when this holds.
	 */
	public boolean videoEnabled() {
		return videoTrackCount > 0;
	}

	public boolean audioEnabled() {
		return audioTrackCount > 0;
	}

	/**
	 * With 40 ms frames and a 20 s duration, the end of media is 19.96 s and the 60-frame margin
	 * is 2.4 s, so the threshold is 17.56 s. A non-EWC time before the threshold is not treated as
	 * the end: playback restarts at the proxy end if within 2.4 s of it, otherwise at the given
	 * time. Any other time at or past the threshold snaps to 19.96 s before EOM is fired and the
	 * engine stops.
	 */
	public void handleEOM(EngineMediaTime mediaTime) {
		LOG.fine("handleEOM called with " + toTimeCode(mediaTime));

		// end of media is one frame before the end of the player duration
		long eomTime = playerDuration.get().getTime()
				- timeCodeTranslator.getFrameLength();
		long stopTime = mediaTime.getTime();

		// 60 frames distance to EOM
		long stopAtEndOffset = timeCodeTranslator.getFrameLength() * 60L;
		// non-EWC case: if the end is not reached yet, continue playback
		if ((!ewc) && (mediaTime.getTime() < eomTime - stopAtEndOffset)) {
			if (mediaTime.getTime() >= proxyEndTime.get().getTime()
					- stopAtEndOffset) {
				// EOM not reached but close to the proxy end, jump to it
				if (LOG.isLoggable(Level.FINE)) {
					LOG
							.fine("EOM called, but end not reached but close to it, jump to end");
				}
				try {
					start(proxyEndTime.get().getMediaTime());
				} catch (ResourceUnavailableException e) {
					// A failed restart fires Failure without closing the engine.
					fireEngineStateChanged(convertPlayerTimeToRenderTime(mediaTime), EngineState.Failure);
				}
				return;
			} else {
				if (LOG.isLoggable(Level.FINE)) {
					LOG.fine("EOM called, but end not reached, call start");
				}
				try {
					start(mediaTime.getMediaTime());
				} catch (ResourceUnavailableException e) {
					fireEngineStateChanged(convertPlayerTimeToRenderTime(mediaTime), EngineState.Failure);
				}
				return;
			}
		} else {
			// snap to the end of media when close to it
			if (stopTime >= eomTime - stopAtEndOffset) {
				stopTime = eomTime;
			}
		}

		// first set media time before steps are taken

		setOutsideTime(new EngineMediaTime(stopTime));

		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("EOM triggered at " + toTimeCode(mediaTime));
			LOGSTATE
					.fine("State is set to stopped, switch off audio media mediaTime");

			LOGTIME
					.fine("Changing to preset media time in fireEngineStateChanged() "
							+ toTimeCode(lastSetTime));
		}
		// The offline tick is cancelled so it cannot fire EOM or StopAt a second time.
		cancelOfflineSegment();
		fireEngineStateChanged(convertPlayerTimeToRenderTime(new EngineMediaTime(stopTime)),
			EngineState.EOM);
		// stop then applies its own clamping and sends the processor a stop or full stop target.
		stop(new Time(stopTime));
	}

	/**
	 * Length of one frame in nanoseconds, as the translator defines it.
	 */
	public long getFrameLength() {
		return this.timeCodeTranslator.getFrameLength();
	}

	public TimeCode toTimeCode(final long time) {
		return this.timeCodeTranslator.toTimeCodeFromNano(time);
	}

	/**
	 * Checks in order: the end of media one frame before the duration, then the stop time, then a
	 * window of five frames after the proxy end. In that window an EWC source ends at the proxy
	 * end shifted by the player start; any other source restarts at the current time, which start
	 * turns into an offline segment because the time lies at or past the proxy end.
	 */
	public void checkEOM() {
		// tells the engine something has been rendered
		final EngineRenderTime renderTime = getRenderTime();
		final EngineMediaTime playerTime = convertRenderTimeToPlayerTime(renderTime);

		long eomTime = playerDuration.get().getTime()
				- timeCodeTranslator.getFrameLength();

		if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED) {
			PlayerOverlayInformationProvider.getInstance().addInfoToMap(
					"CheckEOM",
					"" + toTimeCode(playerTime) + ">="
							+ toTimeCode(proxyEndTime.get().getTime()));
		}
		// End of media takes priority, so a stop time set at or past the end gives EOM, not
		// StoppedAt.
		if (playerTime.getTime() >= eomTime) {
			// jump to end state
			if (LOGSTATE.isLoggable(Level.FINER)) {
				LOGSTATE.finer("Check EOM (EndOfClip): "
						+ toTimeCode(playerTime) + " >= "
						+ toTimeCode(eomTime));
			}
			handleEOM(playerTime);
		} else if (playerTime.getTime() >= stopAtTime.getTime()) {
			if (LOGSTATE.isLoggable(Level.FINER)) {
				LOGSTATE.finer("Check EOM (StopAtTime): "
						+ toTimeCode(playerTime) + " >= "
						+ toTimeCode(this.stopAtTime));
			}
			handleStopAtTime();
		} else if (playerTime.getTime() >= proxyEndTime.get().getTime()
				&& playerTime.getTime() < proxyEndTime.get().getTime()
						+ timeCodeTranslator.getFrameLength() * 5) {
			// proxy end reached (within 5 frames)
			if (LOGSTATE.isLoggable(Level.FINER)) {
				LOGSTATE.finer("Check EOM (ProxyEndTime): "
						+ toTimeCode(playerTime) + " >= "
						+ toTimeCode(eomTime - timeCodeTranslator.getFrameLength()));
			}

			if (ewc) {
				handleEOM(proxyEndTime.get().plus(playerStartTime));
			} else {
				try {
					start(playerTime.getMediaTime());
				} catch (ResourceUnavailableException e) {
					// If the restart fails, the engine stops where it is.
					stop(playerTime.getMediaTime());
				}

			}
		}
	}

	/**
	 * True from one frame before the duration onward, based on getMediaTime, so it also holds
	 * while playing offline.
	 */
	public boolean isEOM() {
		long clockTime = getMediaTime().getNanoseconds();
		long duration = playerDuration.get().getTime();
		return clockTime >= duration - timeCodeTranslator.getFrameLength();
	}

	/**
	 * Compared in time codes, so times are rounded to frames: with a 40 s proxy end and 40 ms
	 * frames, timestamps up to 39.96 s count as inside.
	 */
	public boolean isInProxySpan(final long timestamp) {
		final boolean after = toTimeCode(timestamp).isAfter(toTimeCode(
				proxyEndTime.get().getTime() - getFrameLength()));
		return !after;
	}

	/**
	 * After an external set the answer is lastSetTime converted to render time. Otherwise the
	 * audio renderer is asked, but only when its runner exists, the client mixer has audio and the
	 * source has audio channels; if that yields no valid time, the local clock is converted
	 * instead.
	 */
	public EngineRenderTime getRenderTime() {
		if (mediaTimeWasSetFromOutside) {
			if (LOGTIME.isLoggable(Level.FINEST)) {
				LOGTIME.fine("getRenderTime() Outside Time: "
						+ toTimeCode(lastSetTime));
			}
			if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED) {
				PlayerOverlayInformationProvider
						.getInstance()
						.addInfoToMap("GetRenderTime",
								"set from outside: " + toTimeCode(lastSetTime));
			}
			return convertPlayerTimeToRenderTime(lastSetTime);
		} else {
			EngineRenderTime renderTime = RENDER_TIME_INVALID;
			if (audioRenderRunner != null
					&& ClientMixer.getInstance().isAudioAvailable()
					&& getAudioChannelCount() > 0) {
				renderTime = audioRenderRunner
						.getRenderTimeFromAudioRenderer();
			}

			if (isRenderTimeValid(renderTime)) {
				if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED) {
					PlayerOverlayInformationProvider.getInstance()
							.addInfoToMap("GetRenderTime",
									"audio time: " + toTimeCode(renderTime));
				}
				return renderTime;
			} else {
				// On this branch mediaTimeWasSetFromOutside was false, so getEngineClockTime reads
				// localClock.
				renderTime = convertPlayerTimeToRenderTime(getEngineClockTime());
				if (LOGTIME.isLoggable(Level.FINE)) {
					LOGTIME.fine("getRenderTime() Clock Time: "
							+ toTimeCode(renderTime));
				}

				PlayerOverlayInformationProvider.getInstance().addInfoToMap(
						"GetRenderTime",
						"clock time: " + toTimeCode(localClock.getMediaTime()));

				return renderTime;
			}
		}
	}

	/**
	 * stop runs first, so for a stop outside the proxy span listeners receive Stopped and then
	 * StoppedAt.
	 */
	public void handleStopAtTime() {
		LOGSTATE.fine("StopAt triggered at " + toTimeCode(getMediaTime())
				+ " intended:" + toTimeCode(this.stopAtTime));
		stop(this.stopAtTime.getMediaTime());
		fireEngineStateChanged(
				convertPlayerTimeToRenderTime(this.stopAtTime), EngineState.StoppedAt);

	}

	/**
	 * @param prefetch
	 *            prefetching flag
	 */
	public void setPrefetch(final boolean prefetch) {
		// Only stored and read back through isPrefetching.
		this.prefetch = prefetch;
	}

	public boolean isPrefetching() {
		return this.prefetch;
	}

	/**
	 * True if enough frames exist in advance of the given time.
	 * 
	 * @param playoutTimeInNanos
	 *            offset time in nanos
	 * @return true if enough frames exist
	 */
	public boolean isVideoBufferFilled(EngineRenderTime playoutTimeInNanos) {
		// Once filled, the buffer stays filled until fewer than 5 frames lie ahead of the play
		// time; to become filled again it needs 25 frames, or all remaining frames if fewer.
		// Within 5 frames of the proxy end it always counts as filled. Example at 25 fps: playing
		// at 10 s with 11 s last added is 25 frames ahead, which is enough.
		final TimeCode playTimeCode = toTimeCode(playoutTimeInNanos);
		if (videoBuffer == null) {
			return false;
		} else {
			Long mostRecentlyAddedTimestamp = videoBuffer
					.getMostRecentlyAddedTimestamp();
			if (mostRecentlyAddedTimestamp == null) {
				return false;
			} else {
				final TimeCode mostRecentTimeCode = toTimeCode(mostRecentlyAddedTimestamp
						.longValue());
				if (LOG.isLoggable(Level.FINE)) {
					LOG.fine(">>>>isVideoBufferFilled>>>>>>>> playTimeCode:"
							+ playTimeCode + "     lastAdded: "
							+ mostRecentTimeCode);
				}
				final int videoAheadFrames = mostRecentTimeCode.sub(
						playTimeCode).toFrames();
				// Frames left until the proxy end, in render time, less two frames to allow for an
				// error at the clip end.
				int remainingFramesToPlayUntilEnd = toTimeCode(
						convertPlayerTimeToRenderTime(proxyEndTime.get())).sub(playTimeCode).toFrames();
				// allow for an error at the end of the clip by correcting the
				// remaining interval by two frames
				remainingFramesToPlayUntilEnd -= 2;
				if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED) {
					PlayerOverlayInformationProvider
							.getInstance()
							.addInfoToMap("remainingFramesToPlayUntilEnd", remainingFramesToPlayUntilEnd);
					PlayerOverlayInformationProvider.getInstance()
							.addInfoToMap("VideoCacheAhead",videoAheadFrames);
				}
				if (remainingFramesToPlayUntilEnd < MIN_VIDEO_AHEAD_FRAMES_FOR_PLAYBACK) {
					// close to the end, do not require further frames
					return true;
				} else if (videoBufferWasFilled) {
					if (videoAheadFrames >= MIN_VIDEO_AHEAD_FRAMES_FOR_PLAYBACK) {
						return true;
					} else {
						videoBufferWasFilled = false;
						return false;
					}
				} else {
					// Taking the minimum keeps a clip with fewer than 25 remaining frames from
					// never starting.
					if (videoAheadFrames >= Math.min(MIN_VIDEO_AHEAD_FRAMES_TO_START_PLAYBACK, remainingFramesToPlayUntilEnd)) {
						videoBufferWasFilled = true;
						return true;
					} else {
						return false;
					}
				}
			}
		}
	}

	/**
	 * Acts only in the Started state: it restarts at the current position and, if that fails,
	 * stops there and fires StoppedAt.
	 */
	public void stopEngineForResync(String reasonToLog) {
		if (state == EngineState.Started) {
			EngineRenderTime stopAtRenderTime = getRenderTime();
			EngineMediaTime stopAtMediaTime = convertRenderTimeToPlayerTime(stopAtRenderTime);
			try {
				start(stopAtMediaTime.getMediaTime());
				if (LOG.isLoggable(Level.WARNING)) {
					LOG.log(Level.WARNING,"Player restarted at "
							+ toTimeCode(stopAtMediaTime)
							+ " due to out-of-sync error: " + reasonToLog);
				}
			}
			catch (ResourceUnavailableException e) {
				stop(stopAtMediaTime.getMediaTime());
				fireEngineStateChanged(stopAtRenderTime, EngineState.StoppedAt);
				LOG.log(Level.WARNING,"Player stopped due to out-of-sync error: " + reasonToLog);
				if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED) {
					PlayerOverlayInformationProvider
							.getInstance()
							.addInfoToMap("StopEngineForResync",this.toTimeCode(stopAtRenderTime));
				}
			}
		}
	}

	/**
	 * Resets the sync state: buffer filled flag, prefetch flag and audio
	 * renderer.
	 */
	public void resetSync() {
		// Requires an open engine, because the audio runner is used without a null check.
		videoBufferWasFilled = false;
		prefetch = false;
		audioRenderRunner.reset();
	}

	/**
	 * The stored format always comes from createFormat, so the cast holds once it has been set;
	 * before that it returns null.
	 */
	public AudioFormat getAudioInputFormat() {
		return (AudioFormat) audioInputFormat;
	}

	public Format getVideoInputFormat() {
		return videoInputFormat;
	}

	/**
	 * Takes the audio format from the first track with a channel count above zero, or from track 0
	 * if none has one; for channel counts 0, 2, 2 it uses track 1. The video renderer gets the
	 * stream's size and frame rate and is reset.
	 */
	public void updateFormat(final MediaInfo mediaInfo) {
		// use the first audio track that has channels
		int trackCount = mediaInfo.getNumChannels().length;
		int toBeUsedAudioTrackIndex = 0;
		for (int audioTrackNumber = 0; audioTrackNumber < trackCount; audioTrackNumber++) {
			if (mediaInfo.getNumChannels()[audioTrackNumber] > 0) {
				toBeUsedAudioTrackIndex = audioTrackNumber;
				break;
			}
		}

		sampleRate = mediaInfo.getAudioSampleRates()[toBeUsedAudioTrackIndex];
		numChannels = mediaInfo.getNumChannels()[toBeUsedAudioTrackIndex];
		int videoWidth = mediaInfo.getVideoWidth();
		int videoHeight = mediaInfo.getVideoHeight();
		// Two equal formats are created: one stored for getVideoInputFormat and one handed to the
		// renderer.
		videoInputFormat = PlaybackSubSystem.createRendererFormat(videoWidth,
				videoHeight, (float) mediaInfo.getVideoFps());

		videoRenderer.setInputFormat(PlaybackSubSystem.createRendererFormat(
				videoWidth, videoHeight, (float) mediaInfo.getVideoFps()));
		videoRenderer.reset(); // restart the video component

		// update audio format and new mixer output format
		audioInputFormat = createFormat();

	}

	// ////////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	// ////////////////////////////////////////////////////////////////////////////

	private EngineRenderTime convertPlayerTimeToRenderTime(
			final EngineMediaTime playerTime) {
		// With rtspOffset 2 s and playerStartTime 10 s, player time 5 s gives render time 17 s.
		return new EngineRenderTime(playerTime.getTime()
				+ rtspOffset.getTime() + playerStartTime.getTime());
	}

	/**
	 * Built on first use from the configuration and shared by every engine; class-level
	 * synchronization keeps two engines from building it twice.
	 */
	private static synchronized CacheCapacityCalculator getCacheCalculator() {
		if (cacheCalculator == null) {
			cacheCalculator = CacheCapacityCalculator
					.buildFrom(Configuration.getInstance());
		}
		return cacheCalculator;
	}

	/**
	 * Opens a new <code>RtspProcessor</code> and reads the media information
	 * from it. The processor stays open for use by the processor runner.
	 * 
	 * @throws ResourceUnavailableException
	 *             Resources could not be acquired
	 */
	private void readMediaInformation() throws ResourceUnavailableException {
		// Replaces rtspProcessor under the engine lock; the new processor stays open on success
		// because createProcessorRunner hands it to the ProcessorRunner.
		synchronized (this) {
			rtspProcessor = PlaybackSubSystem.createRtspProcessor();
			try {
				// 2 is passed as the retry count for opening the stream.
				PlaybackSubSystem.openWithRetries(rtspProcessor,
						sourceDescriptor, 2);
				readMediaInfo(rtspProcessor);
			} catch (ResourceUnavailableException e) {
				// On failure the processor made here is closed, as no processor runner will own it.
				// On success it stays open, because the processor runner created later in open uses
				// it.
				rtspProcessor.close();
				throw e;
			}
		}
	}

	/**
	 * @param rtspProcessor
	 * @throws ResourceUnavailableException
	 */
	public void readMediaInfo(RtspProcessor rtspProcessor)
			throws ResourceUnavailableException {
		// Records the capability and direct-streaming flags in the shared configuration, fills the
		// current media info, overwrites the track counts, stores the duration both as a number
		// and as a time-code string, and for direct streaming recomputes the proxy span.
		synchronized (this) {
			ewcCapable = checkEwcCapable(rtspProcessor);
			Configuration.getInstance().put(
					"com.dratetro.streaming.media.isDirectStreaming",
					rtspProcessor.isDirectStreaming());
			Configuration.getInstance().put(
					"com.dratetro.streaming.media.isEwcCapable", ewcCapable);

			// Direct streaming fills the info from stream metadata and updates formats right away;
			// otherwise the processor reads the info into the instance.
			if (rtspProcessor.isDirectStreaming()) {
				rtspProcessor.getStreamMetadata(getMediaInfo());
				updateFormat(getMediaInfo());
			} else {
				rtspProcessor.readMediaInfo(getMediaInfo());
			}

			videoTrackCount = rtspProcessor.getVideoTrackCount();
			audioTrackCount = rtspProcessor.getAudioTrackCount();
			long durationInNanoseconds = rtspProcessor
					.getDurationInNanoseconds();
			knownDuration.set(durationInNanoseconds);
			Configuration
					.getInstance()
					.put("com.dratetro.editor.swc.SwcHandler.playerKnownDuration",
							toTimeCode(durationInNanoseconds) + "");
			updateProxyStartAndEndTimes(rtspProcessor);
		}
	}

	/**
	 * Builds the mixer first and replays the cached master level, track levels and pans into it,
	 * because both the audio runner and the processor runner receive that mixer. The processor
	 * runner gets its setup target before open submits it, and the renderer opens with the fixed
	 * 384 by 288 at 25 fps format.
	 */
	private synchronized void createProcessorRunner()
			throws ResourceUnavailableException {
		final int videoCacheCapacity = getCacheCalculator()
				.getVideoBufferCacheFrameCapacity();
		final int audioCacheCapacity = getCacheCalculator()
				.getAudioBlockTrackCapacity();
		audioMixerCache = new AudioMixerCache(audioTrackCount, audioCacheCapacity);
		audioMixerCache.setAudioLevel(localCachedGlobalAudioLevel);
		for (final Map.Entry<Integer, Float> entry : localCachedAudioLevel.entrySet()) {
			final int track = entry.getKey();
			audioMixerCache.setLevel(track, entry.getValue());
		}
		for (final Map.Entry<Integer, AudioTrackSetting.Pan> entry : localCachedPan.entrySet()) {
			final int track = entry.getKey();
			audioMixerCache.setPan(track, entry.getValue());
		}
		// When true, the processor runner watches for duration updates itself, and open stops the
		// periodic check.
		boolean checkForDurationUpdates = (ewc && ewcCapable);
		if (videoTrackCount >= 0) {
			videoBuffer = BufferCacheFactory.createInMemoryVideoBufferCache(
					videoCacheCapacity, getTimeCodeConverter()
							.getFrameLength(), getTimeCodeConverter()
							.isDropframe());
			videoRenderRunner = new VideoRendererRunner(this, videoBuffer);
			videoRenderRunner.setListener(this);
			audioRenderRunner = new AudioRendererRunner(this, audioMixerCache);
			audioRenderRunner.setListener(this);
			processorRunner = new ProcessorRunner(rtspProcessor, sourceDescriptor,
					this, videoBuffer, audioMixerCache, timeCodeTranslator,checkForDurationUpdates);
			processorRunner.setListener(this);
			processorRunner.setTargetState(ProcessorTargetState
					.createSetupInstance(this));
			videoInputFormat = PlaybackSubSystem.createRendererFormat(width,
					height, fps);
			videoRenderer.setInputFormat(videoInputFormat);

			try {
				videoRenderer.open();
			} catch (final ResourceUnavailableException e) {
				// The renderer failure is rethrown with a localized message and kept as the cause,
				// so open fails and resets isOpen.
				final ResourceUnavailableException ex = new ResourceUnavailableException(
						PlayerLocalization
								.getInstance()
								.getString(
										"com.dratetro.streaming.media.content.errorMessage.CouldNotInitialize"));
				ex.initCause(e);
				throw ex;
			}
		}
		// An audio-only stream shows an image in place of video.
		if (videoTrackCount == 0) {
			updateForAudioOnly();
		}
		audioInputFormat = createFormat();
	}

	/**
	 * Only direct streaming is handled, and only when both time codes were parsed and start lies
	 * before end. Example: offset 100 frames, start 1100, end 3600, 25 fps, player start 0 gives a
	 * proxy of 40 s to 140 s, rtspOffset -40 s and a media change of 2500 frames.
	 */
	public void updateProxyStartAndEndTimes(RtspProcessor rtspProcessor) {
		if (rtspProcessor.isDirectStreaming()) {
			TimeCode[] startAndEnd = getStartAndEndtime(rtspProcessor);
			TimeCode startTC = startAndEnd[0];
			TimeCode endTC = startAndEnd[1];
			if (startTC != null && endTC != null
					&& 0 > startTC.compareTo(endTC)) {
				int prxyStartFrames = startTC.toFrames()
						- timeCodeOffsetInFrames;
				int prxyEndFrames = endTC.toFrames() - timeCodeOffsetInFrames;
				long prxyStartTime = timeCodeTranslator
						.toTimeFromFrames(prxyStartFrames);
				proxyStartTime = new EngineMediaTime(prxyStartTime
						- playerStartTime.getTime());
				long prxyEndTime = timeCodeTranslator
						.toTimeFromFrames(prxyEndFrames)
						- playerStartTime.getTime();
				proxyEndTime.set(new EngineMediaTime(prxyEndTime));
				// For EWC sources the player end follows the proxy end, so the playable duration
				// grows as the stream grows.
				if (ewc) {
					playerEndTime.set(new EngineMediaTime(prxyEndTime));
					playerDuration.set(new EngineMediaTime(playerEndTime.get()
							.getTime()
							- playerStartTime.getTime()));
				}
				rtspOffset = new EngineMediaTime(timeCodeTranslator
						.toTimeFromFrames(0 - prxyStartFrames));
				int proxyDuration = endTC.toFrames() - startTC.toFrames();
				int proxyOffset = timeCodeTranslator.toTimeCodeFromNano(
						proxyStartTime.getTime()).toFrames();
				fireEngineMediaChanged(new EngineMediaChangeEvent(this,
						EngineMediaChangeEvent.MediaChange.PROXY_LENGTH, 0, proxyOffset,
						proxyDuration));
			}
		}
	}

	/**
	 * Keeps the latest start and the earliest end over all tracks, so the result is the span every
	 * track covers. Drop-frame strings have colons replaced by semicolons; a track that does not
	 * parse is logged and skipped, and if none parses both entries stay null.
	 */
	private TimeCode[] getStartAndEndtime(RtspProcessor rtspProcessor) {

		TimeCode[] startAndEnd = { null, null };
		int trackCount = rtspProcessor.getVideoTrackCount()
				+ rtspProcessor.getAudioTrackCount();
		String[] starts = new String[trackCount];
		String[] ends = new String[trackCount];
		rtspProcessor.getTimeCodes(starts, ends);
		boolean dropFrame = this.timeCodeTranslator.isDropframe();
		for (int i = 0; i < trackCount; i++) {
			try {
				TimeCode stc = timeCodeTranslator.toTimeCodeFromString(dropFrame ? starts[i]
						.replace(':', ';') : starts[i]);
				if (startAndEnd[0] == null || startAndEnd[0].isBefore(stc)) {
					startAndEnd[0] = stc;
				}
				TimeCode etc = timeCodeTranslator.toTimeCodeFromString(dropFrame ? ends[i]
						.replace(':', ';') : ends[i]);
				if (startAndEnd[1] == null || startAndEnd[1].isAfter(etc)) {
					startAndEnd[1] = etc;
				}
			} catch (ParseException e) {
				LOG.log(Level.SEVERE, "Cannot parse timecode", e);
			}
		}
		return startAndEnd;
	}

	/**
	 * Displays an information image for audio-only files.
	 */
	private void updateForAudioOnly() {
		// If the image cannot be loaded the error is logged and the current content of the
		// container stays.
		ResizableImageComponent component = null;
		try {
			Image audioImage = ResourceUtilities
					.loadImageResource(Configuration
							.getInstance()
							.getString(
									"net.lorrerel.GUI.ThumbnailResource.AudioOnly",
									"images/AudioOnly.png"));
			component = new ResizableImageComponent(audioImage);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "", e);
		}
		if (component != null) {
			rendererContainer.removeAll();
			offlineDisplayed = false;
			rendererContainer.add(component);
		}
	}

	/**
	 * 16-bit linear samples, signed, at the current sampleRate and numChannels, which are 48000 Hz
	 * mono until updateFormat changes them.
	 */
	private AudioFormat createFormat() {
		return new AudioFormat(AudioFormat.LINEAR, sampleRate * 1.0, 16,
				numChannels, 0, 1);
	}

	/**
	 * Only the exact Long.MIN_VALUE marker counts as invalid.
	 */
	private boolean isRenderTimeValid(EngineRenderTime renderTime) {
		return renderTime.getTime() != RENDER_TIME_INVALID.getTime();
	}

	/**
	 * First refresh after 100 ms and then every 100 ms after each previous run ends; a new task is
	 * scheduled only when none exists or the last one is done.
	 */
	private static synchronized void scheduleDebugPanel() {

		if (debugPanelScheduleService == null) {
			debugPanelScheduleService = Executors
					.newSingleThreadScheduledExecutor(Dispatchers
							.createDaemonThreadPool());
		}
		if (scheduledDebugPanelFuture == null
				|| scheduledDebugPanelFuture.isDone()) {
			scheduledDebugPanelFuture = debugPanelScheduleService
					.scheduleWithFixedDelay(panelUpdater, 100, 100,
							TimeUnit.MILLISECONDS);
		}
		debugPanel.setEnabled(true);

	}

	/**
	 * Only resource failures carry a message to the Failure event; others report null.
	 */
	private String getEventMessage(final Exception e) {
		if (e instanceof ResourceUnavailableException) {
			return e.getLocalizedMessage();
		}
		return null;
	}

	/**
	 * With fine logging on, the log call reads getRenderTime, which can ask the audio renderer.
	 */
	private synchronized void setState(final EngineState state) {
		this.state = state;
		if (LOGSTATE.isLoggable(Level.FINE)) {
			LOGSTATE.fine("PlaybackEngine.setState: " + state
					+ " at internal mediatime: " + toTimeCode(getRenderTime().getTime()));
		}
	}

	/**
	 * Stops the processor and replaces media time with the local clock, checked every 10 ms.
	 * Listeners get Prefetching, Prefetched and Started in that order, the clock starts at the
	 * segment start, and the offline image is shown. At the segment end the tick starts real
	 * playback at the end time.
	 */
	private void playOfflineSegment(final EngineMediaTime startOfflineTime,
			final EngineMediaTime endOfflineTime) {

		final EngineRenderTime startOfflineRenderTime = convertPlayerTimeToRenderTime(startOfflineTime);
		if (offlineFuture != null) {
			offlineFuture.cancel(true);
		}

		fireEngineStateChanged(startOfflineRenderTime, EngineState.Prefetching);

		processorRunner.setTargetState(ProcessorTargetState
				.createFullStopInstance(this));
		localClock.stop();
		offlineFuture = offlineScheduler.scheduleAtFixedRate(new Runnable() {
			// Only used to log the clock when it changes.
			long lastTime = -1;

			public void run() {
				final long mediaTime = localClock.getMediaNanoseconds();
				if (mediaTime != lastTime) {
					if (LOG.isLoggable(Level.FINER)) {
						LOG.finer("offlineScheduler mediaTime: " + mediaTime);
					}

					lastTime = mediaTime;
				}

				PlayerOverlayInformationProvider.getInstance().addInfoToMap(
						"OfflineTimeCheck",
						toTimeCode(mediaTime) + ">="
								+ toTimeCode(endOfflineTime) + "|"
								+ toTimeCode(endOfflineTime));

				// The stop time and duration are player times, the same scale as the clock, so
				// they are compared with it directly.
				if (mediaTime >= stopAtTime.getTime()) {
					handleStopAtTime();
				}

				if (mediaTime >= playerDuration.get().getTime()) {
					handleEOM(playerDuration.get());
				}

				if (mediaTime >= endOfflineTime.getTime()) {
					try {
						// Cancelling with interruption sets this thread's interrupt flag; start
						// clears it before waiting on setupLatch, so that wait does not end at
						// once.
						offlineFuture.cancel(true);
						start(endOfflineTime.getMediaTime());
						if (LOGTIME.isLoggable(Level.FINE)) {
							LOGTIME
									.fine("Set externalMediaTime in Offline segment to "
											+ toTimeCode(endOfflineTime));
						}
						// lastSetTime is set again to the segment end after start, so reported
						// time stays there until the renderers take over.
						setOutsideTime(endOfflineTime);
					} catch (final ResourceUnavailableException e) {
						fireEngineStateChanged(getRenderTime(),
								EngineState.Failure,
								"Unable to activate video playback from offline segment");
					}
				}
			}
		}, 10, 10, TimeUnit.MILLISECONDS);

		fireEngineStateChanged(startOfflineRenderTime, EngineState.Prefetched);

		startClockAtTime(startOfflineTime);
		setState(EngineState.Started);

		fireEngineStateChanged(startOfflineRenderTime, EngineState.Started);

		displayOfflineSegment();
	}

	/**
	 * Rebinding the clock to a fresh system time base and calling syncStart with the current base
	 * time makes the clock run on from the given time at once.
	 */
	private void startClockAtTime(final EngineMediaTime time) {
		synchronized (localClock) {
			localClock.stop();
			final TimeBase timeBase = new SystemTimeBase();
			try {
				localClock.setTimeBase(timeBase);
			} catch (final IncompatibleTimeBaseException e) {
				LOG.log(Level.SEVERE, "", e);
			}

			final Time start = new Time(time.getTime());
			localClock.setMediaTime(start);
			localClock.syncStart(timeBase.getTime());
		}
	}

	/**
	 * EWC sources show the capture-in-progress image and others the proxy-offline image, both from
	 * configurable paths; a load failure is logged and the display is left as it was.
	 */
	private void displayOfflineSegment() {
		ResizableImageComponent component = null;
		try {
			Image offlineImage;
			if (ewc) {
				offlineImage = ResourceUtilities
						.loadImageResource(Configuration
								.getInstance()
								.getString(
										"net.lorrerel.GUI.ThumbnailResource.CaptureInProgress",
										"images/CaptureInProgress.png"));
			} else {
				offlineImage = ResourceUtilities.loadImageResource(Configuration
						.getInstance().getString(
								"net.lorrerel.GUI.ThumbnailResource.ProxyOffline",
								"images/ProxyOffline.png"));
			}

			component = new ResizableImageComponent(offlineImage);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "", e);
		}
		if (component != null) {
			adjustRendererComponent();
			rendererContainer.removeAll();
			rendererContainer.add(component);
			offlineDisplayed = true;
		}
	}

	/**
	 * Unlike the offline image, this does not set offlineDisplayed, so stop may still replace it
	 * with the offline image.
	 */
	private void displayFrameMissing() {
		ResizableImageComponent component = null;
		try {
			Image image = ResourceUtilities.loadImageResource(Configuration
					.getInstance().getString(
							"net.lorrerel.GUI.ThumbnailResource.FrameMissing",
							"images/FrameMissing.png"));

			component = new ResizableImageComponent(image);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "", e);
		}
		if (component != null) {
			adjustRendererComponent();
			rendererContainer.removeAll();
			rendererContainer.add(component);
		}
	}

	/**
	 * Clears the caller's interrupt flag after cancelling, because the cancel may be called from
	 * the tick itself.
	 */
	private void cancelOfflineSegment() {
		if (offlineFuture != null) {
			offlineFuture.cancel(true);
			offlineFuture = null;
			// clear the interrupt flag
			Thread.interrupted();
		}
	}

	/**
	 * On the event thread the renderer component is put back only when no offline segment runs,
	 * the stream has video, and the container's first child is not that component. With the debug
	 * panel enabled the component is wrapped before it is added.
	 */
	private void updateRendererContainer() {
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "PEI.updateRendererContainer() "
					+ getEngineID());
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (offlineFuture == null
						&& videoEnabled()
						&& (rendererContainer.getComponents().length == 0 || rendererContainer
								.getComponent(0) != videoRenderer
								.getComponent())) {
					rendererContainer.removeAll();
					offlineDisplayed = false;
					Component rendererComponent = videoRenderer.getComponent();
					if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED) {
						rendererComponent = debugPanel
								.createDebugRendererComponent(rendererComponent);
					}
					rendererContainer.add(rendererComponent);
					rendererComponent.invalidate();
				}
			}
		});
	}

	/**
	 * Stops the clock and moves it to the given time, so both getEngineClockTime and the clock
	 * agree until the clock is restarted.
	 */
	private void setOutsideTime(EngineMediaTime mediaTime) {
		lastSetTime = mediaTime;
		mediaTimeWasSetFromOutside = true;
		synchronized (localClock) {
			localClock.stop();
			localClock.setMediaTime(new Time(mediaTime.getTime()));
		}
	}

	/**
	 * Returns lastSetTime while the time was set from outside, otherwise the running local clock.
	 */
	private EngineMediaTime getEngineClockTime() {
		if (mediaTimeWasSetFromOutside) {
			return lastSetTime;
		} else {
			return new EngineMediaTime(localClock.getMediaTime());
		}
	}

	/**
	 * Uses its own processor and closes it in every case, including when opening fails.
	 */
	private void performEwcDurationCheck() throws ResourceUnavailableException {
		RtspProcessor rtspProcessor = PlaybackSubSystem.createRtspProcessor();
		try {
			PlaybackSubSystem.openWithRetries(rtspProcessor, sourceDescriptor, 2);
			updateEwcDuration(rtspProcessor);
		} finally {
			rtspProcessor.close();
		}
	}


	/**
	 * @param rtspProcessor
	 */
	public void updateEwcDuration(RtspProcessor rtspProcessor) {
		// The proxy span is re-read when the duration is negative or has grown, and only while the
		// engine is closed or the stream is capable. A non-negative duration is always stored: a
		// known 60 s and a new 70 s re-reads the span, and a new 60 s only stores the value.
		long durationInNanoseconds = rtspProcessor.getDurationInNanoseconds();
		boolean isDirectStreaming = rtspProcessor.isDirectStreaming();
		boolean isEwcCapable = checkEwcCapable(rtspProcessor);
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine(">>>>>>>>>>>>>>>>>>>>>>>>>updateEwcDuration: knownDuration:"
					+ durationInNanoseconds
					+ " isDirectStreaming: "
					+ isDirectStreaming);
		}
		Configuration.getInstance().put(
				"com.dratetro.streaming.media.isDirectStreaming",
				isDirectStreaming);
		Configuration.getInstance()
				.put("com.dratetro.streaming.media.isEwcCapable", isEwcCapable);

		if ((durationInNanoseconds < 0 | durationInNanoseconds > knownDuration
				.get())
				&& (!isOpen() || isEwcCapable)) {
			// duration unknown or grown: re-read the proxy span
			updateProxyStartAndEndTimes(rtspProcessor);
		}
		if (durationInNanoseconds >= 0) {
			knownDuration.set(durationInNanoseconds);
			Configuration
					.getInstance()
					.put("com.dratetro.editor.swc.SwcHandler.playerKnownDuration",
							toTimeCode(durationInNanoseconds) + "");
		}
	}

	/**
	 * A configured override wins over what the processor reports.
	 */
	private boolean checkEwcCapable(RtspProcessor rtspProcessor) {
		if (SUPPORT_SMOOTH_EWC_UPDATE != null) {
			return SUPPORT_SMOOTH_EWC_UPDATE;
		} else {
			return rtspProcessor.isEwcCapable();
		}
	}

	/**
	 * Resets the audio drop counter to zero.
	 */
	public void resetAudioDrops() {
		// Clears the drop count and the compensation total together.
		audioDrops = 0;
		audioDropCompensation = 0;
	}

	/**
	 * Increments the audio drop counter.
	 */
	private void incrementAudioDrops() {
		audioDrops++;
	}

	/**
	 * Returns the audio drop counter value.
	 * 
	 * @return Audio drop count
	 */
	public int getAudioDrops() {
		return audioDrops;
	}

	/**
	 * Returns the audio drop sample compensation counter value.
	 * 
	 * @return Audio drop sample compensation
	 */
	public long getAudioDropCompensation() {
		return audioDropCompensation;
	}

	/**
	 * Increments the audio drop sample compensation counter.
	 * 
	 * @param audioDropCompensation
	 *            Audio drop sample compensation
	 */
	public void incrementAudioDropCompensation(long audioDropCompensation) {
		// Each call counts one drop and adds the given sample amount to the running total.
		incrementAudioDrops();
		this.audioDropCompensation += audioDropCompensation;
	}
}
