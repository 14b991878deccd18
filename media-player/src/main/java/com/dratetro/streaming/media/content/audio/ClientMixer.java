package com.dratetro.streaming.media.content.audio;

import com.dratetro.streaming.media.content.engine.renderer.MacSourceDataLine;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import net.lorrerel.platform.PlatformManager;

/**
 * The mixer used to playback audio in a consumable form from the wave form streams returned
 * from the mixer. 
 * 
 * This is a singleton.
 */
public final class ClientMixer {

    /**
     * 48 kHz, 16-bit, signed, little-endian.
     */
    private static final AudioFormat DEFAULT_MONO_FORMAT = new AudioFormat(48000, 16, 1, true, false);
    private static final AudioFormat DEFAULT_STEREO_FORMAT = new AudioFormat(48000, 16, 2, true, false);
    
    /** 
     * The buffer size used when opening a data line on non-Mac platforms.
     */ 
    private static final int BUFFER_SIZE = 48000 * 2;

	private final AudioDeviceChecker audioChecker;
    
    private volatile boolean isInitialized = false;
    
    private boolean hasMixer;

    /**
     * The instance is created on the first getInstance call, and the JVM's class initialisation
     * makes that thread-safe.
     */
    private static class Holder {
        
        private static final ClientMixer INSTANCE = new ClientMixer();

    }

    public static ClientMixer getInstance() {
        return Holder.INSTANCE;
    }
    
    /**
     * Ctor
     */
    private ClientMixer() {
    	this.audioChecker = new AudioDeviceChecker();
        // Constructing the singleton starts the background availability polling.
        init();
    }
    
    /**
     * This returns a data line after confirming it may be used.
     * @param inAudioFormat The format object defining the sample format
     * @return a channel on which data may be output on the given audio adapter
     * @throws LineUnavailableException If the format is not supported by any current mixers on the system as verified by the AudioSystem
     * @throws AudioUnavailableException 
     */
    public SourceDataLine getDataLine( AudioFormat inAudioFormat ) throws LineUnavailableException, AudioUnavailableException {
        
        // Check if audio is available at all
        if (!audioChecker.isAudioAvailable()) {
        	throw new AudioUnavailableException();
        }
        
		SourceDataLine dataLine;
		
		// Mac uses its own source data line
		if( PlatformManager.getGenericOSFlavor().equals( "mac" ) ) {
			// Only the non-Mac branch opens the line; the Mac line is returned as constructed.
			dataLine = new MacSourceDataLine( inAudioFormat );
		} else {
			javax.sound.sampled.DataLine.Info wantedInfo = new DataLine.Info( SourceDataLine.class, inAudioFormat );
	
			// AudioSystem.getLine throws if no installed mixer supports the requested format.
			dataLine = (SourceDataLine) AudioSystem.getLine( wantedInfo );                        
	    	
	        // open it with the larger buffer size
	        dataLine.open( inAudioFormat, BUFFER_SIZE );
		}
        return dataLine;
    }

    /**
     * This returns a data line for the default stereo format after confirming it may be used.
     *
     * @return a channel on which data may be output on the given audio adapter
     * @throws LineUnavailableException If the format is not supported by any current mixers on the system as verified by the AudioSystem
     */
    public SourceDataLine getDataLine() throws LineUnavailableException, AudioUnavailableException {
        return this.getDataLine(DEFAULT_STEREO_FORMAT);
    }
    
    /**
     * @return if this has a mixer, informational we assume all mixers can support any format
     */
    public boolean hasMixer( ) {       
        return this.hasMixer;
    }


    public boolean isAudioAvailable() {
    	// Combines live availability with hasMixer, which is set once at init.
    	return audioChecker.isAudioAvailable() && this.hasMixer;
    }
    
    /**
     * @return the default mono format
     */
    public static AudioFormat getMonoFormat() {  
        return DEFAULT_MONO_FORMAT;
    }
    
    /**
     * @return the default stereo format
     */
    public static AudioFormat getStereoFormat() {
        return DEFAULT_STEREO_FORMAT;
    }
    
    /**
     * Starts the audio device checker and detects whether a mixer is present.
     */
    private void init() {
    	synchronized( this ) {
	    	// hasMixer is decided only here, so mixers added or removed later do not change it.
	    	if (!this.isInitialized) {
	    		audioChecker.start();
	    		Mixer.Info[] infos = AudioSystem.getMixerInfo();
                if (infos.length > 0) {
                	Mixer mixer = AudioSystem.getMixer(infos[0]);
                	// The result is discarded; the call only probes the first mixer.
                	mixer.getLineInfo();
                    this.hasMixer = true;
                }
                this.isInitialized = true;
	    	}
    	}
    }
}
