package com.dratetro.streaming.media.content.audio;

/**
 * Encapsulates a mixer cannot be found or reside on the system.
 *
 */
public class AudioUnavailableException extends Exception {

    /**
     * Changing this value breaks deserialising instances written with the current one.
     */
    private static final long serialVersionUID = -4940938107722134793L;

    /**
     * Ctor
     */
    public AudioUnavailableException() {
        super("No audio device is available");
    }
    
    /**
     * Ctor
     * @param msg
     */
    public AudioUnavailableException(String msg) {
        super(msg);
    }
    
}
