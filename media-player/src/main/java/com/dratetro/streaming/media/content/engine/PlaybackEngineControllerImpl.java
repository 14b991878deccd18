/*
 * Coordinates one PlaybackEngineImpl per PlayerSource of a DataSource so that together they act as
 * a single player over one combined timeline. Each caller time is mapped by the
 * ShotlistTimeTranslator to an engine index and a time within that engine. switchActiveEngine then
 * makes that engine active: it queues the old engine's close on a MediaQueue, opens the new engine
 * and reapplies the stored audio levels and pans. Events from the active engine alone are
 * translated back to timeline time and forwarded to listeners, and end of media on any engine but
 * the last starts the next one. setSource must come first and open next, and most shared state is
 * guarded by locking playbackEngineImpls.
 */
package com.dratetro.streaming.media.content.engine;

import com.dratetro.streaming.media.content.Closeable;
import com.dratetro.streaming.media.content.MediaInfo;
import com.dratetro.streaming.media.content.ShotlistTimeTranslator;
import com.dratetro.streaming.media.content.TimeCodeTranslator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.Time;
import javax.media.protocol.DataSource;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import net.lorrerel.GUI.media.MediaQueue;
import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;
import net.lorrerel.common.Pair;
import net.lorrerel.wghelpers.timecode.TimeCode;

/**
 * Facilitates JMF Player behaviour for a set of PlaybackEngine instances,
 * that is acting as a conceptual single player, by acting as holding
 * and managing a set of Player instances and API.
 */
public class PlaybackEngineControllerImpl implements Closeable, EngineStateListener, EngineEventSource {

    private static final Logger LOG = Logger.getLogger(PlaybackEngineControllerImpl.class.getName());

    /**
     * Engines in segment order. A position in this list is the segment index the translator uses,
     * and the list also serves as the lock for engine switching and event handling.
     */
    private final LinkedList<PlaybackEngineImpl> playbackEngineImpls = new LinkedList<PlaybackEngineImpl>();
    /**
     * One panel per engine, at the same index as its engine, so updateRenderContainer can pick the
     * active engine's panel by index.
     */
    private final List<JComponent> playbackEnginePanels = new LinkedList<JComponent>();
    private final EventListenerList listenerList = new EventListenerList();
    private JComponent rendererContainer;
    /**
     * Engine whose time, audio and events count for the controller. setSource sets it to the first
     * engine, and close resets it to null.
     */
    private PlaybackEngineImpl activeEngine = null;
    /**
     * Engine prefetched by openNextEngine. closeNextEngineIfNeeded closes it on a switch unless it
     * has just become the active engine.
     */
    private PlaybackEngineImpl nextEngine = null;
    /**
     * Master level, kept so it can be reapplied to whichever engine becomes active. It starts at
     * the engines' own 0.75.
     */
    private float audioLevel = .75f;
    /**
     * Level per track index, stored even for tracks the active engine lacks, so that
     * updateAudioLevels can reapply it after each engine switch.
     */
    private Map<Integer, Float> perChannelAudioLevels = new HashMap<Integer, Float>();
    /**
     * Pan per track index, kept and reapplied on each switch in the same way as
     * perChannelAudioLevels.
     */
    private Map<Integer, AudioTrackSetting.Pan> perChannelPan = new HashMap<Integer, AudioTrackSetting.Pan>();
    private TimeCodeTranslator timeCodeTranslator;
    private ShotlistTimeTranslator shotlistTimeTranslator;

    private boolean closed = false;

    /**
     * Instance counter shared by all controllers. Each new controller pre-increments it, so the
     * first one gets ID 1.
     */
    private static long PECID = 0;
    public long controllerID = ++PECID;

    /**
     * Set by open and cleared by close, both while holding the playbackEngineImpls lock.
     */
    private volatile boolean isOpen;

    /**
     * Largest audio channel count among all engines, computed while setSource builds them.
     */
    private int maxAudioChannels;

    /**
     * Constructor.
     */
    public PlaybackEngineControllerImpl(JComponent renderingPane) {
        // Panels are placed into this container only when an engine reports Started or Stopped,
        // and close empties it.
        rendererContainer = renderingPane;
    }

  /**
   * Return the current media time.
   */
  public Time getMediaTime() {
    // After close this returns zero rather than failing, so late callers get a harmless value.
    if (closed) {
      LOG.fine("BAD: getMediaTime() called after close()");
      return new Time(0);
    }

    if (timeCodeTranslator == null) {
      throw new AssertionError("getMediaTime called before setSource");
    }

    if (activeEngine == null) {
      throw new AssertionError("getMediaTime called when no activeEngine");
    }

    Time engineTime = activeEngine.getMediaTime();
    // Converts the active engine's own time, for the segment at that engine's list index, into
    // time on the combined timeline.
    Time time = shotlistTimeTranslator.segmentTimeToPlayerTime(engineTime, playbackEngineImpls.indexOf(activeEngine));
    LOG.finest("PECI: Return time " + toTimeCode(time));
    return time;
  }

  /**
   * Returns the id for this controller.
   * @return id
   */
  public long getControllerID() {
    return controllerID;
  }

    /**
     * Sets the source for the controller.
     *
     * @param source the media source to use
     */
    public void setSource(DataSource source) {
        if (source == null) {
            throw new NullPointerException("source");
        }

        // Unchecked cast of the control list. If getControl returns null, the isEmpty check below
        // throws NullPointerException.
        List<PlayerSource> videoSourceList = (List<PlayerSource>)  source.getControl(PlayerSource.class.getName());

        if (videoSourceList.isEmpty()) {
            throw new IllegalArgumentException("source list is empty");
        }

        // Engines can be built only once, so a second call throws, even after close has emptied
        // the list.
        if (!playbackEngineImpls.isEmpty()) {
            throw new IllegalStateException("already initialized!");
        }


        // Check framerate for all sources.
        shotlistTimeTranslator = null;
        timeCodeTranslator = null;

        // Lets the translator ask for each segment's actual duration by index; the engine is
        // queried at that point, through getPlayerEngineDuration.
        ShotlistTimeTranslator.Context context = new ShotlistTimeTranslator.Context() {

            @Override
            public long getActualDuration(int index) {
                return getPlayerEngineDuration(index);
            }
        };

        for (PlayerSource videoSource : videoSourceList) {
            // The first source fixes the framerate and drop-frame mode for every engine. Later
            // sources are only checked by assertions, which run only when assertions are enabled.
            if (timeCodeTranslator == null) {
                timeCodeTranslator = new TimeCodeTranslator(videoSource.getFramerate(), videoSource.isDropFrame());
                shotlistTimeTranslator = new ShotlistTimeTranslator(timeCodeTranslator, context);
            } else {
                assert timeCodeTranslator.getFps() == videoSource.getFramerate();
                assert timeCodeTranslator.isDropframe() == videoSource.isDropFrame();
            }

            // Each engine renders into its own panel. Because the panel is not opaque, its green
            // background is not painted.
            JComponent  enginePanelContainer = new JPanel(new BorderLayout());
            enginePanelContainer.setBackground(Color.GREEN);
            enginePanelContainer.setOpaque(false);
            playbackEnginePanels.add(enginePanelContainer);

            PlaybackEngineImpl playbackEngineImpl = new PlaybackEngineImpl(timeCodeTranslator, enginePanelContainer);
            playbackEngineImpl.setSource(videoSource);
            playbackEngineImpls.add(playbackEngineImpl);
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, "playbackEngineImpls.add() " + playbackEngineImpl.getEngineID() + "/" + getControllerID() + " ; size = " + playbackEngineImpls.size());
            }
            // The controller listens to every engine, but stateChanged and mediaChanged drop
            // events from any engine that is not active.
            playbackEngineImpl.addEngineStateListener(this);
            // Clips are added in the same order as the engines so that translator indices match
            // list positions.
            shotlistTimeTranslator.addClip(videoSource);

            if (playbackEngineImpl.getAudioChannelCount() > maxAudioChannels) {
                maxAudioChannels = playbackEngineImpl.getAudioChannelCount();
            }
        }
        assert !playbackEngineImpls.isEmpty();
        // The first segment becomes active here, but it is opened only when open() is called.
        activeEngine = playbackEngineImpls.get(0);
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.log(Level.FINEST, "activeEngine = " + activeEngine.getEngineID() + "/" + getControllerID());
        }
    }

    /**
     * Because activeEngine is passed to switchActiveEngine unchanged, no engine is closed; the
     * active engine is only opened and given the stored audio settings.
     */
    public void open() throws ResourceUnavailableException {
        if (activeEngine == null) {
            throw new AssertionError("no engine?");
        }

        synchronized (playbackEngineImpls) {
            switchActiveEngine(activeEngine);
            isOpen = true;
        }
    }

    public boolean isOpen() {
        synchronized (playbackEngineImpls) {
            return isOpen;
        }
    }

    /**
     * Total timeline length in nanoseconds, as toTimeCode(long) converts it from nanoseconds.
     */
    public long getDuration() {
        LOG.fine("RETURNING DURATION " + toTimeCode(shotlistTimeTranslator.getDuration()));
        return shotlistTimeTranslator.getDuration();
    }

    public void setStopAtTime(Time mediaTime) throws ResourceUnavailableException {
        // The engine that owns the stop time becomes active, so setting a stop time can also
        // change the visible segment.
        Pair<Integer, Time> engineTimePair = shotlistTimeTranslator.toEngineIndexAndTime(mediaTime);

        synchronized (playbackEngineImpls) {
            switchActiveEngine(playbackEngineImpls.get(engineTimePair.getFirst()));
            if (activeEngine != null) {
                activeEngine.setStopAtTime(engineTimePair.getSecond());
            }
        }
    }

    /**
     * Maps the time to a segment, makes that segment's engine active (opening it if needed) and
     * starts it at the time within that segment.
     */
    public void start(Time mediaTime) throws ResourceUnavailableException {
        Pair<Integer, Time> engineTimePair = shotlistTimeTranslator.toEngineIndexAndTime(mediaTime);

        synchronized (playbackEngineImpls) {
            PlaybackEngineImpl targetEngine = playbackEngineImpls.get(engineTimePair.getFirst());
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, "PECI.start: " + (targetEngine == null ? "null" : targetEngine.getEngineID()) + "/" + getControllerID() + " ; st = " + engineTimePair.getSecond().getNanoseconds());
            }
            switchActiveEngine(targetEngine);
            LOG.fine("CALLING START ON ENGINE INDEX " + playbackEngineImpls.indexOf(activeEngine) + " WITH TIME " + toTimeCode(engineTimePair.getSecond()) + " obj:" + activeEngine);
            if (activeEngine != null) {
                activeEngine.start(engineTimePair.getSecond());
            }
        }
    }

    /**
     * After close this is a no-op. Otherwise it makes the owning engine active and stops it at the
     * translated time.
     */
    public void stop(Time mediaTime) throws ResourceUnavailableException {
        LOG.fine("STOPPING REQUEST RECEIVED FOR TIME " + toTimeCode(mediaTime));
        if (closed) {
            return;
        }

        Pair<Integer, Time> engineTimePair = shotlistTimeTranslator.toEngineIndexAndTime(mediaTime);
        synchronized (playbackEngineImpls) {
            switchActiveEngine(playbackEngineImpls.get(engineTimePair.getFirst()));
            if (activeEngine != null) {
                activeEngine.stop(engineTimePair.getSecond());
            }
        }
    }

    public void addEngineStateListener(EngineStateListener listener) {
        listenerList.add(EngineStateListener.class, listener);
    }

    public void removeEngineStateListener(EngineStateListener listener) {
        LOG.fine("REMOVE LISTENERS FROM " + this);
        listenerList.remove(EngineStateListener.class, listener);
    }

    /**
     * A child playback engine has changed media. If it is the active engine, the
     * event is forwarded to the listeners with the index of that engine.
     * @param activeEngineEvent
     */
    public void mediaChanged(EngineMediaChangeEvent activeEngineEvent) {
        // The index is -1 for a null source or for an engine not in this controller, and such
        // events are dropped below.
        PlaybackEngineImpl sourceEngine = (PlaybackEngineImpl) activeEngineEvent.getSource();
        int sourceEngineIndex = sourceEngine == null ? -1 : playbackEngineImpls.indexOf(sourceEngine);

        if (closed || playbackEngineImpls.isEmpty() || activeEngineEvent.getSource() != activeEngine || sourceEngineIndex < 0) {
            // not active, forget it.
            return;
        }

        // The event is re-sourced to this controller and tagged with the engine index. Start and
        // duration are passed on as they are, without translation.
        EngineMediaChangeEvent event = new EngineMediaChangeEvent(this, activeEngineEvent.getChange(),
                sourceEngineIndex, activeEngineEvent.getStart(), activeEngineEvent.getDuration());

        for (EngineStateListener l : listenerList.getListeners(EngineStateListener.class)) {
            l.mediaChanged(event);
        }
    }

    /**
     * Filters and translates engine state events under the lock, so they cannot interleave with an
     * engine switch.
     */
    public void stateChanged(EngineStateChangeEvent activeEngineEvent) {
        PlaybackEngineImpl sourceEngine = (PlaybackEngineImpl)activeEngineEvent.getSource();
        int sourceEngineIndex = sourceEngine == null ? -1 : playbackEngineImpls.indexOf(sourceEngine);
        LOG.fine("STATE CHANGE EVENT: " + activeEngineEvent + " FROM ENGINE " + sourceEngineIndex);
        synchronized (playbackEngineImpls) {
            if (closed || playbackEngineImpls.isEmpty() || activeEngineEvent.getSource() != activeEngine) {
                // not active, forget it.
                return;
            }
            // Only Started and Stopped swap the visible panel; updateRenderContainer does the
            // Swing work on the event thread.
            if (activeEngineEvent.getState() == EngineState.Stopped || activeEngineEvent.getState() == EngineState.Started) {
                updateRenderContainer();
            }
            // End of media on an engine that is not the last starts the next segment, and the
            // event is swallowed. With three engines, EOM from index 1 starts index 2, while EOM
            // from index 2 is forwarded. If the next engine cannot be opened, a Failure event is
            // forwarded instead.
            if (activeEngineEvent.getState() == EngineState.EOM && (playbackEngineImpls.indexOf(activeEngine) < playbackEngineImpls.size() - 1)) {
                try {
                    switchToNextSegment();
                    return;
                } catch (ResourceUnavailableException e) {
                    activeEngineEvent = new EngineStateChangeEvent(this, EngineState.Failure, activeEngineEvent.getMediaTime(), e.getLocalizedMessage());
                }
            }

            EngineStateListener[] listeners = listenerList.getListeners(EngineStateListener.class);

            if (listeners.length == 0) {
                LOG.fine("NOT FORWARDING EVENTS AS THERE ARE NO LISTENERS: " + this);
            }

            EngineStateChangeEvent event = null;

            // The translated event is built once, at the first listener, and shared by the others;
            // with no listeners no translation is done.
            for (EngineStateListener l : listeners) {
                if (event == null) {
                    Time activeEngineMediaTime = activeEngineEvent.getMediaTime();

                    // Negative engine times are clamped to zero before being forwarded.
                    if (activeEngineMediaTime.getNanoseconds() < 0) {
                        activeEngineMediaTime = new Time(0L);
                    }

                    int engineIndex = playbackEngineImpls.indexOf(activeEngine);
                    Time forwardedEventTime = shotlistTimeTranslator.segmentTimeToPlayerTime(activeEngineMediaTime, engineIndex);
                    event = new EngineStateChangeEvent(this, activeEngineEvent.getState(), forwardedEventTime, activeEngineEvent.getMessage());
                }
                l.stateChanged(event);
            }
        }
    }

    /**
     * Before setSource, and after close, this reports the engines' default of 0.75.
     */
    public float getAudioLevel() {
        if (activeEngine == null) {
            return .75f;
        }
        return activeEngine.getAudioLevel();
    }

    /**
     * For a track that the active engine lacks, this falls back to the stored level, and then to
     * 1.
     */
    public float getAudioLevel(int track) {
        if (activeEngine != null && track < activeEngine.getAudioChannelCount()) {
            return activeEngine.getAudioLevel(track);
        } else {
            if (perChannelAudioLevels.containsKey(track)) {
                return perChannelAudioLevels.get(track);
            }
        }

        return 1;
    }

    /**
     * The pan is always stored for later reapplication. The engine's result is returned only if
     * the active engine has the track; otherwise the given pan is echoed back.
     */
    public AudioTrackSetting.Pan setPan(int track, AudioTrackSetting.Pan pan) {
        perChannelPan.put(track, pan);
        if (activeEngine != null && track < activeEngine.getAudioChannelCount()) {
            return activeEngine.setPan(track, pan);
        }
        return pan;
    }

    public AudioTrackSetting.Pan getPan(int track) {
        if (activeEngine != null && track < activeEngine.getAudioChannelCount()) {
            return activeEngine.getPan(track);
        } else {
            if (perChannelPan.containsKey(track)) {
                return perChannelPan.get(track);
            }
        }

        return AudioTrackSetting.Pan.CENTER;
    }

    /**
     * Requires an active engine and throws NullPointerException before setSource or after close.
     */
    public int getAudioChannelCount() {
        return activeEngine.getAudioChannelCount();
    }

    /**
     * The level is stored before being applied, so updateAudioLevels can give it to the next
     * active engine.
     */
    public float setAudioLevel(float level) {
        audioLevel = level;
        if (activeEngine == null) {
            return level;
        }
        return activeEngine.setAudioLevel(level);
    }

    public float setAudioLevel(int track, float level) {
        perChannelAudioLevels.put(track, level);
        if (activeEngine != null && track < activeEngine.getAudioChannelCount()) {
            return activeEngine.setAudioLevel(track, level);
        }
        return level;
    }

    /**
     * Reads from the engine that owns the segment without making it active and without taking the
     * lock.
     */
    public Buffer grabVideoBufferAt(Time mediaTime) throws InterruptedException, InvocationTargetException {
        Pair<Integer, Time> engineTimePair = shotlistTimeTranslator.toEngineIndexAndTime(mediaTime);
        PlaybackEngineImpl engine = playbackEngineImpls.get(engineTimePair.getFirst());
        return engine.grabVideoBufferAt(engineTimePair.getSecond());
    }

    /**
     * Converts nanoseconds through the translator, so this works only after setSource.
     */
    public TimeCode toTimeCode(Time time) {
        return timeCodeTranslator.toTimeCodeFromNano(time);
    }

    public TimeCode toTimeCode(long time) {
        return timeCodeTranslator.toTimeCodeFromNano(time);
    }

    public MediaInfo getMediaInfo() {
        if (activeEngine == null) {
            throw new AssertionError("Cannot getMediaInfo as activeEngine is null.");
        }
        return activeEngine.getMediaInfo();
    }

    /**
     * Unlike an engine switch, close shuts every engine down directly on the calling thread.
     */
    @Override
    public void close() {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "PECI.close()");
        }
        synchronized (playbackEngineImpls) {
            closed = true;
            for (PlaybackEngineImpl engine : playbackEngineImpls) {
                engine.close();
                engine.removeEngineStateListener(this);
            }

            playbackEngineImpls.clear();
            playbackEnginePanels.clear();
            activeEngine = null;

            // Removes whichever engine panel is currently shown.
            rendererContainer.removeAll();
            isOpen = false;
        }
    }

    /**
     * Closes the controller and always returns true.
     * @throws InterruptedException
     */
    public boolean closeAndWait(long timeout, TimeUnit unit) throws InterruptedException {
        close();

        return true;
    }

    /**
     * Switch from one engine to another, including any
     * pre-opening and lifecycle management for the engines involved.
     * @param newActiveEngine
     */
    private void switchActiveEngine(PlaybackEngineImpl newActiveEngine) throws ResourceUnavailableException {
        // indexOf gives -1 when activeEngine is null or not in the list; these indices are used
        // only in log messages.
        int oldIndex = playbackEngineImpls.indexOf(activeEngine);
        int newIndex = playbackEngineImpls.indexOf(newActiveEngine);
        LOG.log(Level.FINE, "ENGINE SWITCH: " + oldIndex + " TO " + newIndex);
        synchronized(playbackEngineImpls) {
            PlaybackEngineImpl previousActiveEngine = activeEngine;
            // The previous engine is closed only when the active engine actually changes, and that
            // close runs later on a MediaQueue task.
            if (newActiveEngine != activeEngine) {
                activeEngine = newActiveEngine;
                if (previousActiveEngine != null) {
                    if (previousActiveEngine.isOpen()) {
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.log(Level.FINEST, "activeEngine.close() " + oldIndex + "/" + newIndex);
                        }
                        closeEngine(previousActiveEngine);
                    }
                }
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, "activeEngine = " + (activeEngine == null ? "null" : newIndex) + "/" + getControllerID());
                }
                // Closes the prefetched engine if it did not become the new active engine.
                closeNextEngineIfNeeded();
                // Case - activeEngine == nextEngine -
                // Don't close
                // Else if nextEngine != null - Close.
            }
            // Runs even when the engine is unchanged, so an active engine that was closed is
            // reopened here.
            if (activeEngine != null && !activeEngine.isOpen()) {
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, "activeEngine.open() " + newIndex + "/" + getControllerID());
                }
                activeEngine.open();
            }
            // A newly opened engine has its own levels, so the master level and the per-track
            // settings are pushed to it after every switch.
            updateAudioLevels();
            updatePans();
        }
    }

    /**
     * Used by the translator context, and locks playbackEngineImpls so the list cannot change
     * during the lookup.
     */
    private long getPlayerEngineDuration(int index) {
        synchronized (playbackEngineImpls) {
            return playbackEngineImpls.get(index).getDuration();
        }
    }

    private void closeNextEngineIfNeeded() {

        if (activeEngine != nextEngine && nextEngine != null) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, "Close prefetch (next) engine." + nextEngine.getEngineID());
            }
            closeEngine(nextEngine);
        } else {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, "Prefetched engine is active engine.");
            }
        }
    }

    /**
     * Queues the close on a fresh MediaQueue and returns, so the engine may still be open when
     * this returns.
     */
    private void closeEngine(final PlaybackEngineImpl playbackEngine) {
        MediaQueue mediaQueue = new MediaQueue();
        mediaQueue.invokeLater(new MediaQueue.Task(MediaQueue.TaskType.OTHER) {

            @Override
            public void execute() throws Exception {
                playbackEngine.close();
            }
        });
    }

    /**
     * Prefetches the engine after the given index; nothing happens for a negative index or for the
     * last engine.
     */
    private void openNextEngine(int activePlaybackEngineIndex) {
        if (activePlaybackEngineIndex < 0) {
            return;
        }
        if (activePlaybackEngineIndex + 1 < playbackEngineImpls.size()) {
            final PlaybackEngineImpl nextPlaybackEngine = playbackEngineImpls.get(activePlaybackEngineIndex + 1);
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, "Open prefetch (next) engine");
            }
            if (nextPlaybackEngine != null) {
                nextEngine = nextPlaybackEngine;
                MediaQueue mediaQueue = new MediaQueue();
                mediaQueue.invokeLater(new MediaQueue.Task(MediaQueue.TaskType.OPEN) {

                    @Override
                    public void execute() throws Exception {
                        // Checked when the task runs, so a prefetch that a later call has
                        // replaced, or one that closeNextEngineIfNeeded has dropped, is skipped.
                        if (nextEngine == nextPlaybackEngine && !nextPlaybackEngine.isOpen()) {
                            nextPlaybackEngine.open();
                        }
                    }
                });
            }
        }
    }

    private void updateRenderContainer() {
        // Swing components are changed only on the event dispatch thread; from any other thread
        // this method posts itself there.
        if (SwingUtilities.isEventDispatchThread()) {
            if (playbackEngineImpls != null && !playbackEngineImpls.isEmpty()) {
                LOG.fine("Changing PlaybackEngineImpl Component to " + playbackEngineImpls.indexOf(activeEngine));
            }
            if (activeEngine != null && rendererContainer != null) {
                try {
                    int engineIndex = playbackEngineImpls.indexOf(activeEngine);
                    LOG.fine("-------- SWITCH renderer to index " + engineIndex);
                    // The panel shares the engine's index, so the panel list and the engine list
                    // must stay the same length.
                    Component component = playbackEnginePanels.get(engineIndex);
                    rendererContainer.removeAll();
                    rendererContainer.add(component);
                    component.invalidate();
                    rendererContainer.revalidate();
                } catch (IllegalStateException e) {
                }
            }
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                updateRenderContainer();
            }
        });
    }

    /**
     * Moves playback to the start of the next segment through start(), which maps that time to the
     * next engine index. The lock is re-entered here because the caller already holds it.
     */
    private void switchToNextSegment() throws ResourceUnavailableException {
        synchronized (playbackEngineImpls) {

            try {
                // Asks the translator where on the timeline the segment after the active one
                // begins.
                Time mediaTimeAtNextSegment = new Time(shotlistTimeTranslator.getTimeOffsetForNextPlaybackEngine(playbackEngineImpls.indexOf(activeEngine)));
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, "PECI.switchToNextSegment() " + (activeEngine == null ? "null" : activeEngine.getEngineID()) + "/" + getControllerID() + " ; mt = " + mediaTimeAtNextSegment.getNanoseconds());
                }
                start(mediaTimeAtNextSegment);
            } catch (ResourceUnavailableException e) {
                LOG.severe("Resource not available exception setting new media time at next segment.");
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Ensures that all audio levels are correct.
     */
    private void updateAudioLevels() {
        // The master level is applied first, and per-track values are then applied on top of it.
        if (activeEngine != null) {
            activeEngine.setAudioLevel(audioLevel);
        }

        // Applies the stored level for every track of the active engine that has one; the others
        // keep the engine's own.
        for (int track = 0; activeEngine != null && track < activeEngine.getAudioChannelCount(); track++) {
            if (perChannelAudioLevels.containsKey(track)) {
                activeEngine.setAudioLevel(track, perChannelAudioLevels.get(track));
            }
        }
    }

    /**
     * Reapplies stored pans only to tracks that the active engine has; other tracks keep their
     * current pan.
     */
    private void updatePans() {
        for (int track = 0; activeEngine != null && track < activeEngine.getAudioChannelCount(); track++) {
            if (perChannelPan.containsKey(track)) {
                activeEngine.setPan(track, perChannelPan.get(track));
            }
        }
    }

    /**
     * Gives -1 for an engine not in this controller and throws once the controller is closed.
     */
    int getEngineIndex(PlaybackEngineImpl playbackEngine) {
        if (closed) {
            throw new AssertionError("already closed");
        }

        return playbackEngineImpls.indexOf(playbackEngine);
    }

    TimeCodeTranslator getTimeCodeTranslator() {
        return timeCodeTranslator;
    }

    PlaybackEngineImpl getActiveEngine() {
        return activeEngine;
    }

}
