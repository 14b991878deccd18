/*
 * Mixer input for a one-channel buffer: it has no channel side and counts frames at 2 bytes each.
 */
package com.dratetro.streaming.media.content.audio;

import javax.media.Buffer;

import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;

class MonoInput extends Input {

    public MonoInput(Buffer buffer, final AudioTrackSetting.Pan pan, final float level) {
        super(buffer, pan, level);
    }
    
    @Override
    public int getFramesCount() {
        if (getBuffer().getData() == null) {
            return -1;
        }
        else {
            // 2 bytes per mono frame
            return getBuffer().getLength()/ 2;
        }
    }

    @Override
    public AudioMixer.ChannelSelection getSide() {
        return null;
    }

    @Override
    public boolean isStereo() {
        return false;
    }
}
