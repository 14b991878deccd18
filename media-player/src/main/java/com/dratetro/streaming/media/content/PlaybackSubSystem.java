package com.dratetro.streaming.media.content;

import com.dratetro.streaming.media.PlayerLocalization;
import com.dratetro.streaming.media.content.engine.processor.SerializingRtspProcessor;

import java.awt.Dimension;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.RGBFormat;

import net.lorrerel.common.Configuration;

/**
 * Global point of control for playback sub-system.
 */
public final class PlaybackSubSystem {
    public static final int DEFAULT_VIDEO_WIDTH = 384;
    public static final int DEFAULT_VIDEO_HEIGHT = 288;
    public static final String PROPERTY_VIDEO_ASCPECT_RATIO_ADOPTION = "Property_Video_Aspect_Ratio_Adoption";


    /**
     * Masks pick the bytes of a packed 32-bit int pixel: red bits 16-23, green 8-15, blue 0-7. The
     * top byte is not used by the format.
     */
    public static final int RED_MASK = 0x00ff0000;
    public static final int GREEN_MASK = 0x0000ff00;
    public static final int BLUE_MASK = 0x000000ff;

    private static Logger LOG = Logger
            .getLogger(PlaybackSubSystem.class.getName());

    private static Level DEFAULT_LEVEL = Level.FINEST;

    private static final AtomicBoolean DISPOSED = new AtomicBoolean(false);

    /**
     * Read once at class load, so later configuration changes have no effect. USE_PROCESSOR_DIRECT
     * takes precedence over this flag.
     */
    private static final boolean USE_GLOBAL_SYNCHRONIZED_PROCESSOR = Configuration.getInstance().getBoolean("PlaybackSubSystem.USE_GLOBAL_SYNCHRONIZED_PROCESSOR", true);

    private static final boolean USE_PROCESSOR_DIRECT = Configuration.getInstance().getBoolean("PlaybackSubSystem.USE_PROCESSOR_DIRECT", false);

    /**
     * Soft references let engines be collected when nothing else holds them. Cleared references
     * are pruned on each creation. The set is synchronized, but iterating it still requires
     * holding its lock.
     */
    private static final Set<Reference<Closeable>> GRAB_FRAME_ENGINES = Collections.synchronizedSet(new HashSet<Reference<Closeable>>());

    static {
        // The native logger is created once per class load and destroyed by the shutdown hook.
        NativeRtspProcessor.createNativeLogger();

        // Runs at JVM exit. It destroys the native logger first, then closes engines and shuts
        // down the native processors.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                NativeRtspProcessor.destroyNativeLogger();
                log("ShutdownHook called:");
                PlaybackSubSystem.shutdown();
            }
        }));
    }

    private PlaybackSubSystem() {
        // for now, do nothing here.
    }

    /**
     * Shutdown method for playback. Registered as a shutdown hook in the static initializer.
     * All the resources will be disposed:
     * <pre>
     * - closing all GrabFrames instances - there is a possibility that some grab frame are working.
     * - shutting down all native processor instances.
     * </pre>
     */
    static void shutdown() {
        log("shutdown");
        // Only the first call proceeds. Later calls return at once, including the hook after an
        // explicit shutdown.
        if(!DISPOSED.compareAndSet(false, true)){
            return;
        }

        try {
            // An interrupt abandons waiting for the remaining engines, but the native processors
            // are still shut down.
            closeAllGrabFrameServicesAndWait();
        } catch (InterruptedException ex) {
            // do nothing in this place
        }

        NativeRtspProcessor.shutdownAllInstances();
    }

    /**
     * RTSP stream processor, which is used for grab frames and play audio & video.
     *
     * @return Instance of {@link RtspProcessor}
     * @throws ResourceUnavailableException
     *             if the subsystem is disposed or the processor cannot be initialized.
     */
    @SuppressWarnings({"BoundedWildcard"})
    public static RtspProcessor createRtspProcessor()
            throws ResourceUnavailableException {
        // After shutdown no new processors are made. The caller gets the same message as for an
        // initialization failure.
        if (DISPOSED.get()) {
            log("Subsystem disposed.");
            throw new ResourceUnavailableException(PlayerLocalization
                    .getInstance().getString(
                    "com.dratetro.streaming.media.content.errorMessage.CouldNotInitialize"));
        }

        log("createRtspProcessor");

        RtspProcessor processor;
        try {
            // A direct processor is returned bare. Otherwise SafeRtspProcessor adds state and
            // thread checks, optionally over a SerializingRtspProcessor.
            if (USE_PROCESSOR_DIRECT) {
                processor = new NativeRtspProcessor();
            } else if (USE_GLOBAL_SYNCHRONIZED_PROCESSOR) {
                processor = new SafeRtspProcessor(new SerializingRtspProcessor(new NativeRtspProcessor()));
            } else {
                processor = new SafeRtspProcessor(new NativeRtspProcessor());
            }
        } catch (NativeRtspProcessorException ex) {
            throw new ResourceUnavailableException(PlayerLocalization
                    .getInstance().getString(
                    "com.dratetro.streaming.media.content.errorMessage.CouldNotInitialize"));
        }

        // The system property is read on every call and wraps whichever processor was built above.
        if (Boolean.getBoolean("NoAudioRtspProcessor")) {
            processor = new NoAudioRtspProcessor(processor);
        }

        return processor;
    }

    /**
     * Frame grabbing RTSP session access.
     *
     * @return new {@link GrabFrameEngine}, tracked so that it can be closed on shutdown
     */
    public static GrabFrameEngine createGrabFrameEngine(String url,
                                                        int durationInFrames,
                                                        float fps,
                                                        boolean dropFrame) {
        // Pruning on each creation keeps the tracking set from growing with collected engines.
        cleanupGCedObjects();
        GrabFrameEngine engine = new GrabFrameEngine(url,
                durationInFrames,
                fps,
                dropFrame);
        GRAB_FRAME_ENGINES.add(new SoftReference<Closeable>(engine));
        return engine;
    }

    /**
     * Create format of RGB frames.
     *
     * @param width
     *            Width of video stream.
     * @param height
     *            Height of video stream.
     * @param fps
     *            Frames per second.
     * @return Format of RGB frames.
     */
    public static Format createRendererFormat(int width, int height, float fps) {
        // One int per pixel, 32 bits per pixel, pixel stride 1, line stride equal to width, not
        // flipped. For example, 384x288 gives a maximum data length of 110592 ints.
        return new RGBFormat(new Dimension(width, height), width * height,
                int[].class, fps, 32, RED_MASK, GREEN_MASK, BLUE_MASK, 1, width,
                Format.FALSE, Format.NOT_SPECIFIED);
    }

    static void closeAllGrabFrameServices() {
        closeEnginesImpl();
    }

    /**
     * Each engine gets up to one second, so the total wait grows with the engine count. A timeout
     * is only logged.
     */
    static void closeAllGrabFrameServicesAndWait() throws InterruptedException {
        for (Closeable closeable : closeEnginesImpl()) {
            if(!closeable.closeAndWait(1, TimeUnit.SECONDS)){
                LOG.warning("Not able to close grab frame engine in specified time");
            }
        }
    }

    /**
     * Closes every live engine while holding the set's lock, then empties the set. The closed
     * engines are returned so callers can wait on them after the lock is released.
     */
    private static Collection<Closeable> closeEnginesImpl(){
        Collection<Closeable> closeables = new ArrayList<Closeable>();
        synchronized (GRAB_FRAME_ENGINES){
            for (Reference<Closeable> closeableRef : GRAB_FRAME_ENGINES) {
                Closeable closeable = closeableRef.get();
                if(closeable != null){
                    closeable.close();
                    closeables.add(closeable);
                }
            }
            GRAB_FRAME_ENGINES.clear();
        }
        return closeables;
    }

    private static void cleanupGCedObjects(){
        synchronized (GRAB_FRAME_ENGINES){
            Iterator<Reference<Closeable>> itr = GRAB_FRAME_ENGINES.iterator();
            while (itr.hasNext()) {
                Reference<Closeable> closeableReference = itr.next();
                if(closeableReference.get() == null){
                    itr.remove();
                }
            }

            if(LOG.isLoggable(Level.INFO)){
                LOG.log(Level.INFO, "GrabFrameEngine instance count: "+GRAB_FRAME_ENGINES.size());
            }
        }
    }

    /**
     * Logs at FINEST. The params are passed as java.util.logging message parameters.
     */
    static void log(final String message, final Object... params) {
        if (LOG.isLoggable(DEFAULT_LEVEL)) {
            LOG.log(DEFAULT_LEVEL, message, params);
        }
    }

    /**
     * Calculate overall aspect ratio of the movie basing on info from MediaInfo.
     * <p>
     * If aspect numerator equals aspect denominator, or aspect numerator is 0,
     * the video height is not scaled by aspect denominator/aspect numerator.
     * </p>
     *
     * @param mediaInfo
     *            Information about media.
     * @return Aspect ratio of the video
     */
    public static float calculateAspectRatio(MediaInfo mediaInfo) {

        // Example: 720x576 with numerator 16 and denominator 15 scales the height to 540, giving
        // 720/540 = 1.333. A numerator of 0 skips the scaling, so it never divides by zero. A
        // height of 0 yields Infinity or NaN.
        int aspectNumerator = mediaInfo.getAspectNumerator();
        int aspectDenominator = mediaInfo.getAspectDenominator();
        float videoHeight = mediaInfo.getVideoHeight() * 1.0F;
        if (aspectDenominator != aspectNumerator && aspectNumerator != 0) {
            videoHeight = videoHeight * aspectDenominator / aspectNumerator;
        }
        return mediaInfo.getVideoWidth() * 1.0F / videoHeight;
    }

    /**
     * This method try to open rtsp processor for specified number of time.
     * <p> It shuld be used in situatoin when some delays across network connection can be expected.
     * For instance when playing both audio/video together and one of stream is opened once
     * simultaniously we could have an issue with synchronization which could result in lasting
     * connection process.</p>
     *
     * @param rtspProcessor
     *            Instance of rtspProcessor, not null
     * @param sourceDescriptor
     *            Descriptor of source
     * @param maxRetries
     *            number of retries to connect
     * @throws ResourceUnavailableException
     *             if rtspProcessor is not able to connect to specified rtsp consumer
     */
    public static void openWithRetries(RtspProcessor rtspProcessor, SourceDescriptor sourceDescriptor,
                                       int maxRetries) throws ResourceUnavailableException {
        // Makes up to maxRetries+1 open attempts, closing the processor before each retry. The
        // recursion depth equals the number of retries.
        if (!rtspProcessor.open(sourceDescriptor)) {
            if (maxRetries <= 0) {
                throw new ResourceUnavailableException(PlayerLocalization
                        .getInstance()
                        .formatMessage(
                        "com.dratetro.streaming.media.content.errorMessage.CouldNotConnectToAddress",
                        new Object[]{sourceDescriptor.getUrl()}));
            } else {
                rtspProcessor.close();
                Thread.yield();
                openWithRetries(rtspProcessor, sourceDescriptor, maxRetries - 1);
            }
        }
    }

    /**
     * Rebinds a SafeRtspProcessor to the calling thread. Other processor types are left untouched.
     */
    public static void transfer(RtspProcessor rtspProcessor) {
        if(rtspProcessor instanceof SafeRtspProcessor){
            ((SafeRtspProcessor)rtspProcessor).transfer();
        }
    }
}
