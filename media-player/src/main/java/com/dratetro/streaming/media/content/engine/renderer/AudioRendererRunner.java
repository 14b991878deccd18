/*
 * Plays mixed audio on a fixed-rate scheduled task and derives a render time from the audio line
 * for sync. start opens a data line from the client mixer and schedules a tick that checks whether
 * video is buffered, moves in and out of the prefetching state by stopping and restarting the
 * line, and then writes one mixed buffer to the line. Each write records the buffer's media
 * timestamp with a nanosecond wall time in bufferMediaTimes; getRenderTimeFromAudioRenderer trims
 * that list as the line plays and combines the line's frame position with startTime. The line's
 * START event sets basicLineOffset and reports Started to the engine. cancel stops the task and
 * closes the line; close also shuts the executor down, so a later start can no longer schedule a
 * tick.
 */
package com.dratetro.streaming.media.content.engine.renderer;

import com.dratetro.streaming.media.content.audio.ClientMixer;
import com.dratetro.streaming.media.content.cache.AudioMixerCache;
import com.dratetro.streaming.media.content.engine.AbstractPlayerProcess;
import com.dratetro.streaming.media.content.engine.EngineRenderTime;
import com.dratetro.streaming.media.content.engine.EngineState;
import com.dratetro.streaming.media.content.engine.PlaybackEngineImpl;
import com.dratetro.streaming.media.content.engine.PlayerOverlayInformationProvider;
import com.dratetro.streaming.media.content.engine.TimingAnalyzer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;
import javax.swing.SwingUtilities;

import net.lorrerel.common.Configuration;
import net.lorrerel.common.Pair;
import net.lorrerel.common.job.Dispatchers;
import net.lorrerel.platform.PlatformManager;

public class AudioRendererRunner extends AbstractPlayerProcess implements LineListener {

	private static final boolean IS_MAC = PlatformManager.isMacOS();

	/**
	 * Limit on ticks that find the video buffer unfilled after playback has begun; failCount goes
	 * back to zero on any tick where the buffer is filled, and past this limit the engine is
	 * stopped for resync.
	 */
	private static final int MAXIMUM_FAIL_COUNT_BEFORE_RESEEK = 480 ; 
	private static final Logger LOG = Logger.getLogger(AudioRendererRunner.class.getName());

	/**
	 * Sample frames per render-time unit divisor: with the default 48.0, each played frame counts
	 * as (long)(1000000.0 / 48.0) = 20833 units in getRenderTimeFromAudioRenderer.
	 */
	private static final double AUDIO_PLAYOUT_SPEED = Configuration.getInstance().getDouble("com.dratetro.streaming.media.content.engine.AudioSyncHelper.audioPlayoutSpeed", 48.0);

	/**
	 * Sentinel with time -1, meaning no time has been recorded yet.
	 */
	private static final EngineRenderTime INVALID_RENDER_TIME = new EngineRenderTime(-1);

	/**
	 * Compared against a System.nanoTime difference after multiplying by 1,000,000, so the default
	 * is 8,000,000,000 ns.
	 */
	private static final long PREFETCH_TIMEOUT_IN_MILLISECONDS = 8000;
	
	private ScheduledFuture<?> scheduledFuture;
	private ScheduledExecutorService scheduleService = Executors
			.newSingleThreadScheduledExecutor(Dispatchers.createDaemonThreadPool());
	private final AudioMixerCache audioMixerCache;
	private final ClientMixer cMix = ClientMixer.getInstance();

	/**
	 * Engine render time at the first buffer written since start or cancel; lineStart subtracts it
	 * to form basicLineOffset.
	 */
	private volatile EngineRenderTime firstMediaTime = INVALID_RENDER_TIME;
	private volatile int audioWaits = 0;

	private volatile int failCount = 0;
	private volatile boolean hasPlayedBefore = false;
	private volatile boolean prefetching = false;

	private PlaybackEngineImpl playbackEngine;

	private volatile SourceDataLine line;
	/**
	 * -1 after reset makes getRenderTimeFromAudioRenderer return the invalid time until the line
	 * reports START.
	 */
	private volatile long basicLineOffset = 0;

	/**
	 * Only ever moves forward, so callers never see the audio clock go back within one run.
	 */
	private volatile EngineRenderTime lastRenderTime = INVALID_RENDER_TIME;

	/**
	 * Byte length of the last written buffer; it stays zero until the first playOut and is the
	 * divisor that turns queued line bytes into a buffer count.
	 */
	private volatile int bufferSize;

	/**
	 * Pairs of media timestamp and System.nanoTime at write, oldest first; the list also serves as
	 * the lock for swapping or clearing the line.
	 */
	private final List<Pair<Long, Long>> bufferMediaTimes;

	private volatile long playedSamples = 0;
	private volatile int playedSamplesFromCurrentBuffer;
	private long prefetchStartTime = -1;
	private TimingAnalyzer timingAnalyzer;
	private long startTime;
	
	/**
	 * Static, so each new instance overwrites it for all. Example: frame length 40000 times the
	 * default -1.2 gives -48000, which, being subtracted later, adds 48000 to the render position.
	 */
	private static long AUDIO_SYNC_SHIFT = 0;

	public AudioRendererRunner(PlaybackEngineImpl playbackEngine, AudioMixerCache audioMixerCache) {
		assert playbackEngine != null;
		AUDIO_SYNC_SHIFT = (long) (
				playbackEngine.getFrameLength() * 
				Configuration.getInstance().getFloat("com.dratetro.streaming.media.content.engine.renderer.AudioRendererRunner.audioSyncShiftFrames", -1.2f));
		bufferMediaTimes = Collections.synchronizedList(new LinkedList<Pair<Long, Long>>());
		this.playbackEngine = playbackEngine;
		this.audioMixerCache = audioMixerCache;
		if(TimingAnalyzer.ENABLED) {
			timingAnalyzer = new TimingAnalyzer(getClass());
		}
	}

	@Override
	public void update(LineEvent event) {
		if(LOG.isLoggable(Level.FINE)) {
			LOG.log(Level.FINE, "Audio line event: " + event.getType());
		}
		
		if(LineEvent.Type.START.equals(event.getType())) {
			lineStart(playbackEngine.getRenderTime());
		}
	}

	/**
	 * The offset uses the engine's current render time, not the argument: engine at 1,000,000 with
	 * firstMediaTime 900,000 gives 100,000; the argument only stamps the Started event.
	 */
	private void lineStart(EngineRenderTime renderTime) {
		basicLineOffset = playbackEngine.getRenderTime().getTime() - firstMediaTime.getTime();
		playbackEngine.fireEngineStateChanged(renderTime, EngineState.Started);
	}
	
	/**
	 * Synchronized so ticks never interleave writes. Without an audio device the first buffer
	 * stands in for the line's START event and the line is dropped, so render-time queries then
	 * return the invalid time; the result is always true.
	 */
	public synchronized Boolean playOut(Buffer data) throws Exception {
		if (cMix.isAudioAvailable()) {
			bufferSize = data.getLength();

			if(firstMediaTime.getTime() == -1) { 
				firstMediaTime = playbackEngine.getRenderTime();
			}
			
			setLastBufferInfo(data.getTimeStamp());
			
			if (line != null) {
				int dataWritten = line.write((byte[]) data.getData(), 0, data.getLength());
				LOG.fine("Wrote " + dataWritten + " bytes to audio device");
			}
		} else {
			boolean first = (firstMediaTime.getTime() == -1);
			if(first) {
				firstMediaTime = playbackEngine.getRenderTime();
			}
			setLastBufferInfo(data.getTimeStamp());
			if(first) {
				lineStart(new EngineRenderTime(data.getTimeStamp()));
			}
			line = null;
		}
		return true;
	}
	
	/**
	 * Pulls and writes one mixed buffer per call. It returns false on mixer timeout, on a null or
	 * negative-timestamp buffer, or on any other exception, which is logged;
	 * ResourceUnavailableException is passed to the caller.
	 */
	public boolean processRenderBuffer() throws ResourceUnavailableException {
		if (SwingUtilities.isEventDispatchThread()) {
			throw new AssertionError("Should not be executed in UI Thread");
		}
		try {
			LOG.fine("Process Audio Render Buffer");
			Buffer mixedAudio = audioMixerCache.getNextOutputBuffer();
			
			// A timeout ends playback through the normal EOM path at the current position instead
			// of waiting for more audio.
			if (audioMixerCache.isTimeout()) {
				LOG.warning("audioMixerCache timeout... trigger EOM to stop gracefully");
				playbackEngine.handleEOM(playbackEngine.convertRenderTimeToPlayerTime(playbackEngine.getRenderTime()));
				
				return false;
			}

			if (mixedAudio == null || mixedAudio.getTimeStamp() < 0){
				return false;
			}

			if (LOG.isLoggable(Level.FINER)) {
				LOG.info("++++++++++++ AUDIO RenderTime before playout: " + mixedAudio.getTimeStamp() + " TC: " + playbackEngine.toTimeCode(mixedAudio.getTimeStamp()));
			}
			/*
			 * Actually write the buffer to the audio device
			 */
			playOut(mixedAudio);
			
			/*
			 * Fire EOM
			 */
			if (mixedAudio.isEOM()) {
				// Before reporting EOM it polls every 10 ms until the line stops running or its
				// frame position stops advancing, so the tail of the audio is heard; an interrupt
				// restores the flag and skips the EOM report.
				try {
					if(line != null) {
						boolean positionIsAlive = true;
						long lastLongFramePosition = line.getLongFramePosition();
						while(line.isRunning() && positionIsAlive) {
							Thread.sleep(10);
							positionIsAlive = line.getLongFramePosition() > lastLongFramePosition;
							lastLongFramePosition = line.getLongFramePosition();
						}
					}
					playbackEngine.handleEOM(playbackEngine.convertRenderTimeToPlayerTime(playbackEngine.getRenderTime()));
				} catch (InterruptedException x) {
					Thread.currentThread().interrupt();
				}
			}
			return true;
		} catch (ResourceUnavailableException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			LOG.log(Level.SEVERE, "", e);
			return false;
		}
	}
	
	/**
	 * Resets the per-run counters and sync bookkeeping, opens and starts a fresh line, then
	 * schedules the tick; prefetch stays on until video is buffered or the prefetch timeout fires.
	 */
	public void start(EngineRenderTime renderTime) {
		audioWaits = 0;
		hasPlayedBefore = false;
		failCount = 0;
		startTime = renderTime.getTime();

		if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED) {
			PlayerOverlayInformationProvider.getInstance().addInfoToMap("Audio waits", audioWaits);
		}
		
		LOG.fine("AudioRenderRunner start at: " + playbackEngine.toTimeCode(renderTime) + " this: " + this);
		
		firstMediaTime = INVALID_RENDER_TIME;
		reset();
		playbackEngine.setPrefetch(true);
		
		double fps = playbackEngine.getMediaInfo().getVideoFps();
		
		if (line != null) {
			throw new AssertionError("already started?");
		}

		// Any failure to get or start the line becomes IllegalStateException, and no tick is
		// scheduled.
		try {
			line = cMix.getDataLine(ClientMixer.getStereoFormat());
			line.addLineListener(this);
			line.start();
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Failed to open audio device " + e);
			throw new IllegalStateException("Unable to create an audio device");
		}

		Runnable rendererRunner = new Runnable() {
			
			// One tick: gate on video buffering, then write one audio buffer.
			public void run() {
				try {
					boolean audioOnly = !playbackEngine.videoEnabled();

					// Audio-only playback never waits for buffering; Prefetched is reported once
					// per run, on the first tick.
					if(audioOnly) {
						if(!hasPlayedBefore) {
							hasPlayedBefore = true;

							playbackEngine.fireEngineStateChanged(playbackEngine.getRenderTime(), EngineState.Prefetched);
						}
					} else {

						// Video not buffered: audio is held back this tick and nothing is written.
						if (playbackEngine.isVideoBufferFilled(playbackEngine.getRenderTime()) == false) {
							if(hasPlayedBefore) {
								if(PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED){
									PlayerOverlayInformationProvider.getInstance().addInfoToMap("Audio waits", ++audioWaits);
								}
								failCount++;
								if(failCount > MAXIMUM_FAIL_COUNT_BEFORE_RESEEK) {
									playbackEngine.stopEngineForResync("Cache not filled after " + MAXIMUM_FAIL_COUNT_BEFORE_RESEEK + " frame waits");
								}
							}
							
							// The first unfilled tick enters prefetching: the line is stopped and
							// Prefetching is reported; later unfilled ticks only check the
							// timeout.
							if(prefetching == false) {
								prefetchStartTime = System.nanoTime();
								prefetching = true;
								line.stop();
								playbackEngine.fireEngineStateChanged(playbackEngine.getRenderTime(), EngineState.Prefetching);
								return;
							}
							// After 8 s of prefetching, prefetch is cleared and a timeout fired;
							// prefetching is false again, so the next unfilled tick re-enters
							// prefetching and restarts the clock.
							if(prefetchStartTime != -1 && System.nanoTime() - prefetchStartTime > PREFETCH_TIMEOUT_IN_MILLISECONDS * 1000000) {
								prefetchStartTime = -1;
								playbackEngine.setPrefetch(false);
								prefetching = false;
								fireTimeout();
							}
							return;
						}
						hasPlayedBefore = true;
						failCount = 0;
						playbackEngine.setPrefetch(false);

						// Leaving prefetch restarts the stopped line, on macOS after replacing it
						// with a new one, and reports Prefetched.
						if(prefetching) {
							prefetching = false;
							if(PlatformManager.isMacOS()) {
								recreateLine();
							}
							if(LOG.isLoggable(Level.FINEST)) {
								LOG.finest("++++++++++++++++++++ before line.start and fire prefetched!");
							}
							line.start();
							playbackEngine.fireEngineStateChanged(playbackEngine.getRenderTime(), EngineState.Prefetched);
						}
					}
					if(audioOnly) {
						playbackEngine.checkEOM();
					}
					processRenderBuffer();
				} catch (ResourceUnavailableException e) {
					playbackEngine.handleException(e, null, Level.WARNING);
				} catch (Throwable e) {
					LOG.log(Level.SEVERE, "", e);
					throw new RuntimeException(e);
				}
			}
		};

		// Half a video frame in nanoseconds, so two ticks per frame: at 25 fps, 500000000 / 25 =
		// 20,000,000 ns.
		long period = (long) (500000000 / fps);
		try {
			scheduleTask(rendererRunner, period);
		} catch(RejectedExecutionException e) {
			// A rejection after close has shut the executor down is expected and not logged.
			if(!scheduleService.isShutdown()) {
				LOG.log(Level.SEVERE, "Couldn't schedule AudioRendererRunner task: ", e);
			}
		} catch(Exception e) {
			LOG.log(Level.SEVERE, "", e);
		}
		LOG.fine("AudioRenderRunner scheduler started for period:" + period);
	}

	/**
	 * Done under the list lock so render-time reads never see the closed line; the new line is not
	 * started here.
	 */
	protected void recreateLine() {
		synchronized(bufferMediaTimes) {
			line.close();
			line.removeLineListener(this);
			try {
				line = cMix.getDataLine(ClientMixer.getStereoFormat());
				line.addLineListener(this);
			} catch (Exception e) {
				LOG.log(Level.SEVERE, "Failed to open audio device " + e);
				throw new IllegalStateException("Unable to create an audio device");
			}
		}
	}

	/**
	 * Drops the line reference without closing it and clears all position bookkeeping.
	 */
	public void reset() {
		synchronized(bufferMediaTimes) {
			line = null;
			basicLineOffset = INVALID_RENDER_TIME.getTime();
			lastRenderTime = INVALID_RENDER_TIME;
			bufferMediaTimes.clear();
			playedSamples = 0;
			playedSamplesFromCurrentBuffer = 0;
		}
	}
	
	private void scheduleTask(Runnable rendererRunner, long period){
		scheduledFuture = scheduleService.scheduleAtFixedRate(rendererRunner, 0, period, TimeUnit.NANOSECONDS);
	}

	public void stop() {
		cancel();
	}

	/**
	 * cancel(true) interrupts a running tick, for example one sleeping in the EOM drain wait. The
	 * line is detached, stopped, flushed and closed, but unlike reset the recorded buffer times
	 * are kept.
	 */
	public void cancel() {
		if (scheduledFuture != null) {
			if(!scheduledFuture.cancel(true)) {
				// Check to see if it was completely cancelled
				if (!scheduledFuture.isCancelled()) {
					LOG.warning("Unable to cancel audio renderer runner or audio runner already stopped");
				}
			}
		}
		audioWaits = 0;
		hasPlayedBefore = false; 
		failCount = 0;
		firstMediaTime = INVALID_RENDER_TIME;

		synchronized(bufferMediaTimes){
			if(line != null) {
				line.removeLineListener(this);
				line.stop();
				line.flush();
				line.close();
				line = null;
			}
		}

		if(playbackEngine != null) {
			playbackEngine.resetSync();
		}
	}

	/**
	 * Terminal: after the executor shuts down, no new tick can be scheduled.
	 */
	public void close() {		
		cancel();
		scheduleService.shutdown();
	}

	public void setLastBufferInfo(long mediaTime) {
		synchronized(bufferMediaTimes) {
			bufferMediaTimes.add(Pair.valueOf(mediaTime, System.nanoTime()));
		}
	}

	/**
	 * Bytes still queued in the line, divided by bufferSize, give how many written buffers are
	 * unplayed; older entries are trimmed. Example: buffer 8192, available 2048, bufferSize 2048
	 * gives 3 queued; with 5 entries, index 1, so one entry is removed.
	 */
	public EngineRenderTime getRenderTimeFromAudioRenderer() {
		synchronized(bufferMediaTimes) {
			if (line == null || basicLineOffset == -1 || bufferSize == 0) {
				return PlaybackEngineImpl.RENDER_TIME_INVALID;
			}

			int audioBufferFilledBytes = line.getBufferSize() - line.available();
			int audioBufferFilledCount = audioBufferFilledBytes / bufferSize;

			int size = bufferMediaTimes.size();

			int playingBufferIdx = size - audioBufferFilledCount - 1; 
			playedSamples = line.getLongFramePosition();

			// A zero or negative index removes nothing.
			for(int idx = 0; idx < playingBufferIdx; idx++) {
				bufferMediaTimes.remove(0);
			}
			
			final long offset = AUDIO_SYNC_SHIFT;
			long sampleLength = (long) (1000000.0 / AUDIO_PLAYOUT_SPEED);
			// Example: 48000 played frames times 20833 is 999,984,000; minus a shift of -48000
			// gives 1,000,032,000, clamped at 0, then startTime and drop compensation are added.
			long relativeFrameRenderPosition = playedSamples * sampleLength - offset;
			relativeFrameRenderPosition = relativeFrameRenderPosition < 0 ? 0 : relativeFrameRenderPosition;
			long renderPosition = startTime + relativeFrameRenderPosition + playbackEngine.getAudioDropCompensation();

			if(renderPosition >= lastRenderTime.getTime()){
				lastRenderTime = new EngineRenderTime(renderPosition);
			}

			if(TimingAnalyzer.ENABLED) {
				timingAnalyzer.addEntry(startTime, playedSamples, lastRenderTime.getTime(), playbackEngine.toTimeCode(lastRenderTime.getTime()).toString());
			}

			if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED) {
				PlayerOverlayInformationProvider.getInstance().addInfoToMap("->audioBufferFilledCount/audioDropCompensation", audioBufferFilledCount + "/" + playbackEngine.getAudioDropCompensation());
			}
		}
		return lastRenderTime;
	}
}
