package com.dratetro.streaming.media.content.audio;

import com.sun.media.sound.JDK13Services;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.spi.MixerProvider;

import net.lorrerel.common.job.Dispatchers;

/**
 * Caches whether any audio mixer exists. A background task refreshes the value every 5 seconds,
 * and callers compute it themselves until the task's first run has finished.
 */
final class AudioDeviceChecker {

    /**
     * A critical Thread pool used to poll the system occasionally for changes to support availability of audio devices.
     */
    private volatile ScheduledExecutorService service;
    
    /**
     * Indicates whether audio is available
     */
    private volatile boolean audioAvailable = true;
    
    /**
     * <code>true</code> if the background service for determining the state
     * of audio availability has already been started
     */
    private volatile boolean audioAvailableFlagBackgroundJobStarted = false;
    
    /**
     * <code>true</code> if the background service for determining the state of audio availability has at least executed once
     */
    private volatile boolean audioAvailableFlagBackgroundComputationValid = false;
    
    /**
     * Whether to use optimization setting for getting available mixers
     */
	private volatile boolean useAudioAvailableOptimization = true;

    /**
     * A lock used by start() for ensuring only a single background job
     * is started to check for audio availability.
     */
    private static final Object startupLock = new Object();
	
    
    /**
     * Returns whether or not the audioAvailableFlagBackgroundComputationValid flag is valid or not.  This should be 
     * used to determine whether the audioAvailable flag from isAudioAvailable() will be valid or not.
     * @return
     */
    boolean isAudioAvailableFlagBackgroundComputationValid() {
    	return this.audioAvailableFlagBackgroundComputationValid;
    }

    /**
     * Returns whether the audio background job has been started already or not.
     * @return
     */
    boolean isAudioAvailableFlagBackgroundJobStarted() {
    	return this.audioAvailableFlagBackgroundJobStarted;
    }

    /**
     * Returns whether audio is available or not.
     * @return
     */
    boolean isAudioAvailable() {
    	// If the computation flag was invalid, then we need to determine availability ourselves.
    	if( !this.audioAvailableFlagBackgroundComputationValid ) {
    		// Until the first background run completes, the state is queried on the caller's
    		// thread, so this call can block on the audio system.
    		this.updateState();
    	}
    	// Now that our flag should be valid either way, we can just return it.
    	return this.audioAvailable;
    }

    /**
     * Starts the audio device checker background job.  This should only be called once per instance.
     */
    void start() {
		// start the background job only once
        synchronized (startupLock) {
        	// startupLock is static, so starts across all instances are serialised, but the
        	// started flag is kept per instance.
        	if(!this.audioAvailableFlagBackgroundJobStarted) {
        		// Stops the polling executor and resets both flags when the JVM shuts down.
        		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

					@Override
					public void run() {
						AudioDeviceChecker.this.shutdown();
					}
					
				}));
        		
            	// Create a mixer service/thread to determine and cache the audio availability
                service = Executors.newScheduledThreadPool(1, Dispatchers.createDaemonThreadPool());
                // Runs immediately and then every 5 seconds at a fixed rate on one thread.
                service.scheduleAtFixedRate(new Runnable() {
        
                    @Override
                    public void run() {
                        AudioDeviceChecker.this.updateState();
                        // Marked valid only after a successful update. If updateState throws, the
                        // executor suppresses later runs, the flag stays false, and every
                        // isAudioAvailable call queries directly.
                        AudioDeviceChecker.this.audioAvailableFlagBackgroundComputationValid = true;
                    }
        
                }, 0, 5, TimeUnit.SECONDS);
                this.audioAvailableFlagBackgroundJobStarted = true;
        	}
        }
    }
    
    /**
     * Stops any background service running
     */
    private void shutdown() {
		if (service != null) {
			service.shutdownNow();
			service = null;
		}
		this.audioAvailableFlagBackgroundComputationValid = false;
		this.audioAvailableFlagBackgroundJobStarted = false;
	}

    /**
     * Updates the current state of the audio device checker.
     */
    private void updateState() {
		// Once the provider query has failed, this instance never tries it again.
		if (useAudioAvailableOptimization()) {
			try {
				// Query the installed mixer providers directly.
				this.audioAvailable = JDK13Services.getProviders(MixerProvider.class).size() > 0;
			}
			catch(Exception x) {
				// If querying the mixer providers fails, disable optimization
				// Fall back to getting all mixer info and seeing if there is any mixer
				useAudioAvailableOptimization = false;
				// Fallback: audio counts as available if the system lists at least one mixer.
				this.audioAvailable = AudioSystem.getMixerInfo().length != 0;
			}
		}
		else {
			this.audioAvailable = AudioSystem.getMixerInfo().length != 0;
		}
	}

    /**
     * Checks whether to use optimization setting for ONLY isAudioAvailable()
     * @return <code>true</code> if it is currently detected that this optimization can be used.
     * This is dynamic to this instance.
     */
	private boolean useAudioAvailableOptimization() {
		return this.useAudioAvailableOptimization;
	}
    
}
