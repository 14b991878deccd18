/*
 * Drives video output for a playback engine. A single-thread scheduler runs a render task ten
 * times per frame period, and each run finds the cached Buffer for the engine's current render
 * time and passes a copy of it to the engine's VideoRenderer. start cancels any earlier schedule,
 * obtains the renderer through cancel, and enters prefetch when no audio is available;
 * checkPrefetching then holds frames back until the video cache is filled. stop cancels the
 * schedule without resetting the renderer and renders the one frame at a given time, while
 * renderBuffer renders a buffer supplied by the caller. Missing buffers are counted toward a
 * resync, and rendered timestamps feed a dropped-frame counter for the debug overlay.
 */
package com.dratetro.streaming.media.content.engine.renderer;

import com.dratetro.streaming.media.content.TimeCodeTranslator;
import com.dratetro.streaming.media.content.cache.BufferCache;
import com.dratetro.streaming.media.content.engine.AbstractPlayerProcess;
import com.dratetro.streaming.media.content.engine.EngineRenderTime;
import com.dratetro.streaming.media.content.engine.EngineState;
import com.dratetro.streaming.media.content.engine.PlaybackEngineImpl;
import com.dratetro.streaming.media.content.engine.PlayerOverlayInformationProvider;
import com.dratetro.streaming.media.content.engine.TimingAnalyzer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Buffer;
import javax.media.Renderer;
import javax.media.renderer.VideoRenderer;

import net.lorrerel.common.job.Dispatchers;
import net.lorrerel.wghelpers.timecode.TimeCode;

/**
 * Renderer instance. Renders the Buffer in the video cache according to the engine's render time
 */
public final class VideoRendererRunner extends AbstractPlayerProcess
{   
	private static final Logger LOG = Logger.getLogger(VideoRendererRunner.class.getName());

	/**
	 * Handle of the repeating render task; it is replaced on each start and cancelled in cancel.
	 */
	private ScheduledFuture<?> scheduledFuture;
	/**
	 * A single thread, so two runs of the render task never overlap; start, stop and renderBuffer
	 * run on the callers' threads and can run at the same time as a task.
	 */
	private ScheduledExecutorService scheduleService = Executors.newSingleThreadScheduledExecutor(Dispatchers.createDaemonThreadPool());

	private PlaybackEngineImpl playbackEngine;
	/**
	 * Shared cache: every lookup and copy in this class happens while holding its monitor.
	 */
	private final BufferCache videoBuffer;
	
	private VideoRenderer videoRenderer;
	/**
	 * Used by processRenderBufferDirect and renderBuffer. processRenderBuffer works on a local
	 * variable of the same name, so the scheduled task never writes this field.
	 */
	private Buffer lastRenderBuffer;

	private long previouslyRenderedTime = Long.MIN_VALUE;
	
	/**
	 * At 25 fps the task runs every 4 ms, so 1001 consecutive misses, about 4 seconds, lead to a
	 * resync.
	 */
	private static final int MAX_BUFFER_NOT_FOUND_UNTIL_RESTART = 1000;

	// Error conditions fields - if condition does not arrise/fix appropriately 
	// call a stop with appropriate message.
	private volatile int bufferNotFoundCount;
	private volatile int droppedFrames;

	private TimingAnalyzer timingAnalyzer;

	public VideoRendererRunner(PlaybackEngineImpl playbackEngine, BufferCache videoBufferCache)
	{
		assert videoBufferCache != null;

		this.playbackEngine = playbackEngine;
		this.videoBuffer = videoBufferCache;				

		// -1 is the "nothing rendered yet" value that the drop counting checks; it replaces the
		// field's initial Long.MIN_VALUE.
		previouslyRenderedTime = -1;

		bufferNotFoundCount = 0;
		droppedFrames = 0;

		// Created here as well, so timingAnalyzer is not null when analysis is enabled, even
		// before start.
		if (TimingAnalyzer.ENABLED)
		{
			timingAnalyzer = new TimingAnalyzer(VideoRendererRunner.class);
		}
	}

	/**
	 * Start the video rendering.
	 * Schedules the render task at ten times the frame rate.
	 * 
	 * This method is called from the outside, so it is synchronized.
	 */
	public synchronized void start() 
	{
		// Besides stopping any earlier schedule, this fetches the VideoRenderer from the engine on
		// first use; the next line needs it to be non-null.
		cancel(true);
		
		videoRenderer.start();

		// Without audio, playback starts in prefetch, so the render task holds frames back until
		// checkPrefetching finds the video cache filled.
		if (!playbackEngine.isAudioAvailable())
		{
			playbackEngine.setPrefetch(true);
			playbackEngine.fireEngineStateChanged(playbackEngine.getRenderTime(), EngineState.Prefetching);
		}

		bufferNotFoundCount = 0;
		Runnable rendererRunner = createRenderTask();
		 
		if (TimingAnalyzer.ENABLED)
		{
			// Each start gets a fresh analyzer, because cancel calls TimingAnalyzer.finishAll.
			timingAnalyzer = new TimingAnalyzer(getClass());
		}

		// The period is 1e9 / (fps * 10) nanoseconds; at 25 fps that is 1,000,000,000 / 250 =
		// 4,000,000 ns, so each frame is looked for about ten times.
		long period = (long)(1000000000f / (playbackEngine.getTimeCodeConverter().getFps() * 10));
		try
		{  	
			// A scheduling failure is only logged and leaves no render task running.
			scheduledFuture = scheduleService.scheduleAtFixedRate(rendererRunner, 0, period, TimeUnit.NANOSECONDS);	
		}
		catch (Exception e)
		{
			LOG.log(Level.SEVERE, "Failed to schedule videoRendererRunner", e);
		}
		LOG.fine("VideoRenderRunner scheduler started for period:" + period);
	}

	private Runnable createRenderTask()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The end-of-media check runs before every render attempt.
					playbackEngine.checkEOM();
					processRenderBuffer();
				}
				catch (Throwable e)
				{
					// Catching Throwable keeps the fixed-rate schedule alive, because an exception
					// escaping run would stop all later runs.
					LOG.log(Level.SEVERE, "Failed to process render buffer", e);
				}
			}
		};
	}

	/**
	 * Stop the video rendering and render the frame at the given render time.
	 * 
	 * This method is called from the outside, so it is synchronized.
	 */
	public synchronized void stop(EngineRenderTime renderTime)
	{
		// false keeps the renderer running so that the frame below can still be processed.
		cancel(false);

		processRenderBufferDirect(renderTime);
	}

	/**
	 * Stop the rendering. Stops the render task and resets the video renderer.
	 */
	public void cancel()
	{
		cancel(true);         
	}

	/**
	 * Stop the rendering. Stops the renderThread and the existing video renderer
	 * if required.
	 * 
	 * @param resetVideoRenderer if <code>true</code> the video renderer will be reset too.
	 */
	private synchronized void cancel(boolean resetVideoRenderer) 
	{    		
		if (resetVideoRenderer)
		{
			if (videoRenderer == null)
			{
				// The field is assigned only here, lazily, on the first cancel that resets the
				// renderer.
				videoRenderer = playbackEngine.getVideoRenderer();
			}
			
			videoRenderer.stop();
			videoRenderer.reset();
		}

		previouslyRenderedTime = -1;
		droppedFrames = 0;

		if ( scheduledFuture != null )
		{
			// cancel(true) may interrupt a run in progress; a warning is logged only when the
			// future can neither be cancelled nor is already cancelled.
			if (!scheduledFuture.cancel(true))
			{
				if (!scheduledFuture.isCancelled()) 
				{
					LOG.log(Level.WARNING, "Unable to stop video renderer thread!");
				}
			}
		}

		bufferNotFoundCount = 0;

		if (TimingAnalyzer.ENABLED)
		{
			TimingAnalyzer.finishAll();
		}
	}

	private boolean processRenderBufferDirect(EngineRenderTime renderTime)
	{
		try
		{					
			Buffer buffer;
			synchronized (videoBuffer)
			{
				// Looks up the frame for the requested time, not the engine's current time, and
				// copies it under the cache lock; rendering happens after the lock is released.
				buffer = videoBuffer.getBuffer(renderTime.getTime());
				if (lastRenderBuffer == null)
				{
					lastRenderBuffer = new Buffer();
				}

				if (buffer != null) 
				{
					lastRenderBuffer.copy(buffer, false);
					if (MovieRenderer.WRITE_IMAGE_BUFFER_ENABLED)
					{
						// Dumps from this path go to images/VideoRendererRunner_seekFromCache.
						MovieRenderer.writeBufferImageAsync ("images/" + this.getClass().getSimpleName() + "_seekFromCache", buffer, this.playbackEngine.toTimeCode ( buffer.getTimeStamp() ));
					}					
				}
			}

			if (buffer == null)
			{           	
				if (LOG.isLoggable(Level.FINER))
					LOG.log(Level.FINER,"VideoRendererRunner.processRenderBufferDirect: invalid buffer, nothing to render");

				return false;
			}		
			
			// Unlike the scheduled path, buffers with null data are not filtered here; only a
			// negative timestamp blocks rendering.
			if (lastRenderBuffer.getTimeStamp() >= 0)
			{
				if (LOG.isLoggable(Level.FINER))
				{
					LOG.log(Level.FINER,"VideoRendererRunner[" + playbackEngine.getEngineID() + "].processRenderBufferDirect at "
							+ this.playbackEngine.toTimeCode(lastRenderBuffer.getTimeStamp())+" " + lastRenderBuffer.getTimeStamp());
				
					LOG.finest("-+-+-+-+-+-+-+-+-+-+Before rendering direct   "+this.playbackEngine.toTimeCode(lastRenderBuffer.getTimeStamp())+" Buffer.data:" + lastRenderBuffer.getData().hashCode());
				}
				
				// A result other than OK is only logged, and true is still returned because the
				// frame was handed to the renderer.
				int ret = videoRenderer.process(lastRenderBuffer);

				if (ret != Renderer.BUFFER_PROCESSED_OK)
				{
					if (LOG.isLoggable(Level.FINER))
						LOG.log(Level.FINER, "VideoRendererRunner.processRenderBufferDirect: videoRenderer.process() returned: " + ret);
				}

				return true;
			}
			else 
			{          	
				if (LOG.isLoggable(Level.FINER))
					LOG.log(Level.FINER, "VideoRendererRunner.processRenderBufferDirect: negative buffer timestamp, no rendering");

				return false; 
			}
		}			
		catch(Exception e)
		{
			e.printStackTrace();
			// Any exception becomes an AssertionError, which propagates out of stop to its caller.
			throw new AssertionError(e);
		}
	}

	private boolean processRenderBuffer()
	{     
		// Render the video buffer that matches the engine's current render time.
		if (playbackEngine.isEOM())
		{          	
			return false;        
		}
		else         	
		{
			try
			{
				Buffer lastRenderBuffer = new Buffer();

				EngineRenderTime renderTime = playbackEngine.getRenderTime();
				// Long.MIN_VALUE marks a render time that is not valid yet; nothing is rendered
				// and no miss is counted.
				if (renderTime.getTime() == Long.MIN_VALUE)
				{
					if (LOG.isLoggable(Level.FINER)) 
						LOG.log(Level.FINER, "VideoRendererRunner.processRenderBuffer: Invalid RenderTime, audio clock not started yet!");  
					
					return false;
				}
				
				// true means this tick is skipped; when prefetch ends the method returns false, so
				// the same tick goes on to render.
				if (checkPrefetching(renderTime))
				{
					return false;
				}	
				
				Buffer buffer;
				synchronized (videoBuffer)
				{
					// The copy into the local Buffer is made while the cache's monitor is still
					// held.
					buffer = videoBuffer.getBuffer(renderTime.getTime());

					// Buffers with negative timestamps and buffers without data are skipped without
					// rendering. Missing buffers are counted below.
					if ((buffer != null) && ((buffer.getTimeStamp() < 0) || (buffer.getData() == null)))
					{
						return false;
					}					
					if (buffer != null)
					{
						lastRenderBuffer.copy(buffer, false);
					}
				}
	            
				if (buffer == null)
				{           	
					if (LOG.isLoggable(Level.FINER)) 
						LOG.log(Level.FINER,"VideoRendererRunner.processRenderBuffer: invalid buffer, nothing to render");  

					// Count missing buffers to trigger a resync
					bufferNotFoundCount++;

					// Once the count is over the limit, each further miss calls
					// stopEngineForResync again, until a buffer is found or start or cancel resets
					// the count.
					if (bufferNotFoundCount > MAX_BUFFER_NOT_FOUND_UNTIL_RESTART)
					{
						playbackEngine.stopEngineForResync("Video buffer not available after 100 frames wait");
					}

					return false;
				}    
				
				// A found buffer resets the count, so only consecutive misses lead to a resync.
				bufferNotFoundCount = 0;

				if (LOG.isLoggable(Level.FINER))
					LOG.finer("VideoRendererRunner.processRenderBuffer: getBuffer at: " + this.playbackEngine.toTimeCode(lastRenderBuffer.getTimeStamp()));
				
				if (lastRenderBuffer.getTimeStamp() < 0 && lastRenderBuffer.getData() == null)
				{
					if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED)
					{
						PlayerOverlayInformationProvider.getInstance().addInfoToMap("Video Drop Frames", ++droppedFrames);
					}
					return false;
				}
				else if(playbackEngine.isEOM())
				{
					// After getting a buffer, later checks might determine end of media is reached, do not render this buffer 
					// if we have reached EOM
					EngineRenderTime engineTime = new EngineRenderTime(lastRenderBuffer.getTimeStamp());
					// End of media may have been reached since the check at the start of this
					// method, so the fetched buffer is not rendered and its own timestamp is
					// reported as the end position.
					playbackEngine.handleEOM(playbackEngine.convertRenderTimeToPlayerTime(engineTime));
					return false;
				}
				else 
				{
					// Proceed to render the buffer!
					if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED)
					{
						PlayerOverlayInformationProvider.getInstance().addInfoToMap("VideoRenderTC", this.playbackEngine.toTimeCode(lastRenderBuffer.getTimeStamp()));
					}

					if (LOG.isLoggable(Level.FINER))
					{
						LOG.log(Level.FINER,"VideoRendererRunner[" + playbackEngine.getEngineID() + "].processRenderBuffer at "
								+ this.playbackEngine.toTimeCode(lastRenderBuffer.getTimeStamp())+" " + lastRenderBuffer.getTimeStamp());
					
						LOG.finest("-+-+-+-+-+-+-+-+-+-+Before rendering1111___    "+this.playbackEngine.toTimeCode(lastRenderBuffer.getTimeStamp())+" Buffer.data:" + lastRenderBuffer.getData().hashCode());
					}

					TimeCode timeCode = null;
					final long pre = System.nanoTime();
					// Timing covers only this call; the entry holds the time code of the render
					// time, the buffer timestamp, a key-frame marker and the hash of the data.
					int ret = videoRenderer.process(lastRenderBuffer);

					if (TimingAnalyzer.ENABLED)
					{
						timeCode = this.playbackEngine.toTimeCode(renderTime);
						if ((lastRenderBuffer != null) && (lastRenderBuffer.getData() != null))
						{ 
							timingAnalyzer.addEntry(
									pre, 
									System.nanoTime(), 
									lastRenderBuffer.getTimeStamp(), 
									timeCode.toString() + ( ( lastRenderBuffer.getFlags() & Buffer.FLAG_KEY_FRAME ) != 0 ? " key frame " : " " ) + lastRenderBuffer.getData().hashCode());
						}
					}
					
					if(LOG.isLoggable (Level.FINER) && lastRenderBuffer != null & lastRenderBuffer.getData() != null)
						LOG.finest("-+-+-+-+-+-+-+-+-+-+Before rendering222    "+this.playbackEngine.toTimeCode(lastRenderBuffer.getTimeStamp())+" Buffer.data:" + lastRenderBuffer.getData().hashCode());

					if (ret != Renderer.BUFFER_PROCESSED_OK)
					{
						if (LOG.isLoggable(Level.FINER))
							LOG.log(Level.FINER, "VideoRendererRunner.processRenderBuffer: videoRenderer.process() returned: " + ret);
					}
					else
					{						
						if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED)
						{
							long timestamp = lastRenderBuffer.getTimeStamp();

							// A frame counts as dropped when it arrives more than 1 ms after the
							// predicted time. At 25 fps deltaTime is 40,000,000 ns. With a
							// previous time of 1,000,000,000 and a timestamp of 1,080,000,000, the
							// delta is 40,000,000, so one drop is counted. The first frame after a
							// start or stop (previous time -1) has nothing to be compared with.
							long nanoResolution = 1000000;
							long deltaTime = this.playbackEngine.getTimeCodeConverter().toTimeCodeFromFrames(1).toTimeUnit().toNanoseconds();
							long predictedTimeStamp = deltaTime + previouslyRenderedTime;
							long frameTimeDelta = timestamp - predictedTimeStamp;

							if (previouslyRenderedTime != -1 && frameTimeDelta > nanoResolution)
							{
								droppedFrames++;

								PlayerOverlayInformationProvider.getInstance().addInfoToMap("Video Drop Frames", "Count: " + droppedFrames + " LastDelta: " + frameTimeDelta);
							}
						}
						
						// Updated only when the renderer accepts the frame, so rejected frames do
						// not move the drop prediction.
						previouslyRenderedTime = lastRenderBuffer.getTimeStamp();
					}

					if (LOG.isLoggable(Level.FINE))
						LOG.fine("VideoRendererRunner.processRenderBuffer: Rendering timestamp " + this.playbackEngine.toTimeCode(previouslyRenderedTime));	                   

					return true;
				}			
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new AssertionError(e);
			}
		}
	}
	
	/**
	 * Returns true when the current tick must not render.
	 */
	private boolean checkPrefetching(EngineRenderTime renderTime)
	{
		if (playbackEngine.isPrefetching())
		{               
			// With audio enabled, every tick during prefetch is skipped, and this method never
			// ends prefetch in that case.
			if ( playbackEngine.audioEnabled() )
			{

				// Prefetch phase with audio, don't render a single video frame!!
				if (LOG.isLoggable(Level.FINEST)) 
					LOG.log(Level.FINEST, "VideoRendererRunner.checkPrefetching: Prefetch phase, don't render any frames"); 

				return true;
			}
			else
			{
				// Without audio, the engine reports whether enough video is cached for renderTime,
				// and ticks are skipped until it does.
				if (!playbackEngine.isVideoBufferFilled(renderTime))
				{
					if (LOG.isLoggable(Level.FINER))
						LOG.log(Level.FINER, "VideoRendererRunner.checkPrefetching: Prebuffering, video buffer is not filled yet");

					if (!playbackEngine.isPrefetching())
					{
						playbackEngine.setPrefetch(true);
						playbackEngine.fireEngineStateChanged(playbackEngine.getRenderTime(), EngineState.Prefetching);
					}

					return true;
				}
				else  // prefetch is complete, render it!!  
				{
					if (LOG.isLoggable(Level.FINER)) 
						LOG.log(Level.FINER, "VideoRendererRunner.checkPrefetching: Prebuffering finished");

					// Prefetch is cleared before Prefetched and then Started are fired, so these
					// two events fire once per prefetch phase and in this order.
					if (playbackEngine.isPrefetching())
					{
						playbackEngine.setPrefetch(false);

						playbackEngine.fireEngineStateChanged(playbackEngine.getRenderTime(), EngineState.Prefetched);

						playbackEngine.fireEngineStateChanged(playbackEngine.getRenderTime(), EngineState.Started);
					}

					firePrefetched();

					return false;
				}
			}
		}
		else
		{
			return false;
		}
	}

	public void close()
	{
		// Cancelling first stops the repeating task, so shutdown only has to wait for a run that
		// is already in progress.
		cancel(true);

		try
		{
			scheduleService.shutdown();
			// Waits at most one second for a running render task. An interruption ends the wait
			// and is kept on the thread.
			scheduleService.awaitTermination(1, TimeUnit.SECONDS);
		}
		catch (InterruptedException ie){Thread.currentThread().interrupt();}

		if (lastRenderBuffer != null)
		{
			lastRenderBuffer = null;
		}
	}

	public void renderBuffer(Buffer buffer)
	{		
		// On first use, the buffer gets the engine's video input format before the incoming buffer
		// is copied into it.
		if ( lastRenderBuffer == null )
		{
			lastRenderBuffer = new Buffer();
			lastRenderBuffer.setFormat( playbackEngine.getVideoInputFormat() );
		}

		lastRenderBuffer.copy(buffer, false);
		if (LOG.isLoggable(Level.FINER))
		{
			TimeCodeTranslator timeCodeTranslator = this.playbackEngine.getTimeCodeConverter();
			LOG.log(Level.FINER, "VideoRendererRunner[" + playbackEngine.getEngineID() + "].renderBuffer at "
					+ timeCodeTranslator.toTimeCodeFromNanoWithRounding(buffer.getTimeStamp())+" " + buffer.getTimeStamp());
		}

		int ret = videoRenderer.process(lastRenderBuffer); 

		if (ret != Renderer.BUFFER_PROCESSED_OK)
		{
			if (LOG.isLoggable(Level.FINER))
				LOG.log(Level.FINER, "VideoRendererRunner.renderBuffer: videoRenderer.process() returned: " + ret);
		}

		// The key-frame check reads the flags of the copied buffer.
		if (PlaybackEngineImpl.KEY_FRAME_LOGGING_ENABLED && ( ( lastRenderBuffer.getFlags() & Buffer.FLAG_KEY_FRAME ) != 0 ) )
		{
			LOG.log(Level.INFO, "Key Frame rendered at: " + this.playbackEngine.toTimeCode(lastRenderBuffer.getTimeStamp()));
		}
	}
}
