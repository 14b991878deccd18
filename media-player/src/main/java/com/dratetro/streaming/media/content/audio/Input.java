/*
 * Holds one audio source for the mixer: a media buffer with its pan and level, all fixed at
 * construction. Subclasses report whether the samples are mono or stereo, which stereo channel is
 * used and how many frames the buffer holds.
 */
package com.dratetro.streaming.media.content.audio;

import javax.media.Buffer;

import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;

public abstract class Input {

    private final Buffer buffer;
    private final AudioTrackSetting.Pan pan;
    private final float level;


    public Input(Buffer buffer, final AudioTrackSetting.Pan pan, final float level){
        // A buffer without data is refused here, so every Input starts out with a data array in
        // place.
        if(buffer == null || buffer.getData() == null){
            throw new IllegalArgumentException("Buffer and buffer data must not be null");
        }
        
        
        this.buffer = buffer;
        this.pan = pan;
        this.level = level;
    }


    public Buffer getBuffer() {
        return buffer;
    }


    public AudioTrackSetting.Pan getPan() {
        return pan;
    }


    public float getLevel() {
        return level;
    }

    public abstract AudioMixer.ChannelSelection getSide();
    public abstract int getFramesCount();
    public abstract boolean isStereo();
}
