package com.dratetro.streaming.media.content.cache;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lorrerel.common.Configuration;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Calculates required audio and video packet cache capacities based on a given video buffer cache capacity. Provides sane defaults.
 */
public class CacheCapacityCalculator {

	/* Static Constants */
	
	/* Configuration keys */

	/** If no @VideoBufferCacheFrameCapacity is given, this determines the strategy used to compute a value.*/		
	private static final String VIDEO_CACHE_CAPACITY_MODE_KEY = "com.dratetro.streaming.media.content.cache.CacheCapacityCalculator.VideoCacheCapacityMode"; 
	/** Configures video cache from outside. */
	private static final String VIDEO_CACHE_CAPACITY_IN_FRAMES_KEY = "com.dratetro.streaming.media.content.cache.CacheCapacityCalculator.VideoCacheCapacityInFrames";
	
	/* Our logger. */
	private static Logger logger = Logger.getLogger(CacheCapacityCalculator.class.getName());

	/**
	 * Minimum number of audio buffer blocks per track. Keep in mind 
	 * that one audio block spans 48 ms. 
	 */
	private static final int MIN_AUDIO_CACHE_TRACK_BLOCK_CAPACITY = 80;
	
	/**
	 * Minimum number of video buffer frames. Keep in mind that one video frame 
	 * spans about 33.33 ms @ 30 fps.
	 */
	private static final int MIN_VIDEO_CACHE_FRAME_CAPACITY = calcVideoFromAudio(MIN_AUDIO_CACHE_TRACK_BLOCK_CAPACITY);
		
	/**
	 * Maximum frames per second we expect as input.
	 */
	private static final long MAX_FPS = 30;
		
	/** The least amount of time a video frame is displayed. */
	private static final long MIN_VIDEO_FRAME_DURATION_NANOS = 33333333L;
	
	/** The amount of time one audio buffer spans. */
	private static final long AUDIO_BLOCK_DURATION_NANOS = 48000000L;
	    
	/* Instance Members */
	
	/** Number of audio blocks per track. */
	private int audioBlocks;
	
	/** Number of video frames. */
	private int videoFrames; 
	
	/* Constructors and Other Creational Methods */
	
	/**
	 * Constructor.
	 */
	public CacheCapacityCalculator() {
		// Defaults to 80 blocks and 1 + 80*48/33.333 = 1 + 115 = 116 frames, which equals the
		// minimum video capacity. That constant can be computed before the duration constants are
		// declared because they are compile-time constants.
		init(MIN_AUDIO_CACHE_TRACK_BLOCK_CAPACITY, calcVideoFromAudio(MIN_AUDIO_CACHE_TRACK_BLOCK_CAPACITY));		
	}		

	/**
	 * Actual constructor.
	 * 
	 * @param audioBlocks Number of audio blocks per track.
	 * @param videoFrames Number of video frames.
	 */
	private void init(int audioBlocks, int videoFrames) {
		// Audio must cover strictly less time than video. At the defaults, 80 blocks span 3840 ms
		// and 116 frames about 3867 ms.
		if (audioBlocks < MIN_AUDIO_CACHE_TRACK_BLOCK_CAPACITY) {
			throw new IllegalArgumentException(buildFailureMessageAudioCacheTooSmall(audioBlocks));
		} if (videoFrames < MIN_VIDEO_CACHE_FRAME_CAPACITY) {
			throw new IllegalArgumentException(buildFailureMessageVideoCacheTooSmall(videoFrames));
		} if (audioBlocksToNanos(audioBlocks) >= videoFramesToNanos(videoFrames)) {
			throw new IllegalArgumentException("Time covered by audio cache has to be less than time covered by video cache.");
		}
		this.audioBlocks = audioBlocks;
		this.videoFrames = videoFrames;
		if (logger.isLoggable(Level.INFO)) {
			logger.info("CacheCapcityCalculator intialized to " + toString());
		}
	}
	
	/**
	 * @return Failure message to be used.
	 */
	String buildFailureMessageVideoCacheTooSmall(int videoFrames) {
		return MessageFormat.format("Video cache capacity ({0}) is less than minimum capacity ({1}).", 
			Integer.valueOf(videoFrames), 
			Integer.valueOf(MIN_VIDEO_CACHE_FRAME_CAPACITY));
	}
	
	/**
	 * @return Failure message to be used.
	 */
	String buildFailureMessageAudioCacheTooSmall(int audioBlocks) {
		return MessageFormat.format("Audio cache capacity per track ({0}) is less than minimum capacity ({1}).", 
			Integer.valueOf(audioBlocks), 
			Integer.valueOf(MIN_AUDIO_CACHE_TRACK_BLOCK_CAPACITY));
	}
	
	/* Access */
	
	/**
	 * @return Minimum audio block capacity per track.
	 */
	public int getMinAudioBlockTrackCapacity() {
		return MIN_AUDIO_CACHE_TRACK_BLOCK_CAPACITY;
	}
	
	/**
	 * @return Minimum video capacity per track.
	 */
	public int getMinVideoBufferCacheFrameCapacity() {
		return MIN_VIDEO_CACHE_FRAME_CAPACITY;
	}
	
	/**
	 * @return Current audio block capacity per track.
	 */
	public int getAudioBlockTrackCapacity() {
		return audioBlocks;
	}
	
	/**
	 * @return Current video buffer cache frame capacity.
	 */
	public int getVideoBufferCacheFrameCapacity() {
		return videoFrames;
	}
		
	/**
	 * Derives suited video cache size in frames from audio capacity in blocks.
	 * 
	 * @param audioBlocks Audio cache capacity in blocks.
	 * @return Video cache capacity in frames.
	 */
	private static int calcVideoFromAudio(int audioBlocks) {

		// calculate some cache capacities
		// ...just to make sure a video packet for each audio packet is cached		
		return 1 + (int) (audioBlocks * AUDIO_BLOCK_DURATION_NANOS / MIN_VIDEO_FRAME_DURATION_NANOS);		
	}
	
	/**
	 * Derives suited audio cache size in blocks from video capacity in frames.
	 * 
	 * @param videoFrames Video cache capacity in frames.
	 * @return Audio cache capacity in blocks.
	 */
	private static int calcAudioFromVideo(int videoFrames) {
		
		// naive inverse to 'calcVideoFromAudio'
		return (int)(0.5 + videoFrames * (1f * MIN_VIDEO_FRAME_DURATION_NANOS) / AUDIO_BLOCK_DURATION_NANOS) - 1;		
	}
	
	/**
	 * Sets the number of video frames buffered. The number of audio block caches is adjusted accordingly.
	 * Clients must not assume that all blocks will be cached though. This is intended as a manual override. Please
	 * consider <code>setAutoCapacity</code> as an alternative dynamic mechansim.
	 * Values smaller than the minimum capacity are raised to the minimum.
	 */
	public void setVideoBufferCacheFrameCapacity(int videoFrames) {
		// Raising to the minimum keeps init from rejecting small values.
		if (videoFrames < MIN_VIDEO_CACHE_FRAME_CAPACITY) {
			videoFrames = MIN_VIDEO_CACHE_FRAME_CAPACITY;
		}
		// The inverse rounds to nearest, then subtracts one, so audio stays below video time. 116
		// frames give (int)(0.5 + 80.56) - 1 = 80 blocks. 200 frames give 138 blocks, 6624 ms
		// against about 6667 ms.
		init(calcAudioFromVideo(videoFrames), videoFrames);
	}
	
	/**
	 * Sets the number of audio blocks per audio track. The number of video frames cached is adjusted accordingly.
	 * Clients must not assume that all blocks will be cached though. This is intended as a manual override. Please
	 * consider <code>setAutoCapacity</code> as an alternative dynamic mechansim.
	 * Values smaller than the minimum capacity are raised to the minimum.
	 */
	public void setAudioBlockTrackCapacity(int audioBlocks) {
		if (audioBlocks < MIN_AUDIO_CACHE_TRACK_BLOCK_CAPACITY) {
			audioBlocks = MIN_AUDIO_CACHE_TRACK_BLOCK_CAPACITY;
		}
		// The added frame makes video time (1 + floor(x)) * 33.333 ms strictly exceed audio time,
		// so init's time check always passes here.
		init(audioBlocks, calcVideoFromAudio(audioBlocks));
	}
	
	/**
	 * Sets suited capacities for the cache buffer based on determined default capacities and available heap size,
	 * but never more than 10* <code>MIN_AUDIO_CACHE_TRACK_BLOCK_CAPACITY</code>. <strong>Be</strong> aware that more memory can and will be
	 * consumed after the initial allocation
	 */
	public void setAutoCapacity() {
		
		// scale default capacities
		double maxMemInFactorsOf512M = determineMaxMemInFactorsOf512M();
		// The heap factor is clamped to [1, 10], so audio lands between 80 and 800 blocks. For
		// example, a 2048 MB heap gives 4, hence 320 blocks and 1 + 460 = 461 frames.
		maxMemInFactorsOf512M = Math.min(10, Math.max(maxMemInFactorsOf512M, 1));
		// The cast truncates, so a factor of 1.5 gives 120 blocks.
		int autoAudioBlocks = (int) (MIN_AUDIO_CACHE_TRACK_BLOCK_CAPACITY * maxMemInFactorsOf512M);
		init(autoAudioBlocks, calcVideoFromAudio(autoAudioBlocks));	
	}
	
	/**
	 * Determines the number JVM heap size units of 512 MB.
	 * 
	 * @return Heap size divided by 512.
	 */
	double determineMaxMemInFactorsOf512M() {
		
		// compute current heap size
		long maxMem = Runtime.getRuntime().maxMemory();
		// Without a heap limit, maxMemory reports Long.MAX_VALUE. The clamp in setAutoCapacity
		// then caps the factor at 10.
		return ((double) maxMem / (1024d*1024d)) / 512d;
	}			
	
	/**
	 * Computes timespan covered represented by an audio capacity in blocks.
	 * 
	 * @param audioBlocks Audio cache capacity in blocks.
	 * @return Time covered in nanoseconds.
	 */
	long audioBlocksToNanos(int audioBlocks) {
		// The int is widened to long, so 800 blocks give 38,400,000,000 ns without overflow.
		return audioBlocks * AUDIO_BLOCK_DURATION_NANOS;
	}
	
	/**
	 * Computes timespan covered represented by a video frame capacity.
	 * 
	 * @param videoFrames Video cache capacity in frames.
	 * @return Time covered in nanoseconds.
	 */
	long videoFramesToNanos(int videoFrames) {
		return videoFrames * MIN_VIDEO_FRAME_DURATION_NANOS;
	}
	
	/** @see Object#toString() */
	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("audioBlocks", audioBlocks);
		builder.append("videoFrames", videoFrames);
		builder.append("audioBlocksToNanos", audioBlocksToNanos(audioBlocks));
		builder.append("videoFramesToNanos", videoFramesToNanos(videoFrames));
		return builder.toString();
	}
	
	/**
	 * Factory method to create new instances.
	 * 
	 * @param configuration Configuration that possibly defines buffer capacities.
	 * @return New instance. Never <code>null</code>.
	 * @throws IllegalArgumentException If <code>configuration</code> is <code>null</code>.
	 */
	public static CacheCapacityCalculator buildFrom(Configuration configuration) {
		if (configuration == null) {
			throw new IllegalArgumentException("configuration is null.");
		}
		// An explicit frame capacity wins over the mode. Any mode other than AUTO, in any case,
		// falls back to the minimum, the same as no setting at all.
		Integer videoCapacity = (Integer) configuration.get(Integer.class, VIDEO_CACHE_CAPACITY_IN_FRAMES_KEY);
		String capacityMode = (String) configuration.get(String.class, VIDEO_CACHE_CAPACITY_MODE_KEY);
		CacheCapacityCalculator cacheCapacityCalculator = new CacheCapacityCalculator();
		if (videoCapacity != null) {
			// Configured values below the minimum are raised rather than rejected.
			cacheCapacityCalculator.setVideoBufferCacheFrameCapacity(videoCapacity);
		} else if (capacityMode != null) {
			if ("AUTO".equalsIgnoreCase(capacityMode)) {
				cacheCapacityCalculator.setAutoCapacity();
			} else {
				cacheCapacityCalculator.setVideoBufferCacheFrameCapacity(MIN_VIDEO_CACHE_FRAME_CAPACITY);
			}
		} else {
			cacheCapacityCalculator.setVideoBufferCacheFrameCapacity(MIN_VIDEO_CACHE_FRAME_CAPACITY);			
		}
		return cacheCapacityCalculator;
	}

}
