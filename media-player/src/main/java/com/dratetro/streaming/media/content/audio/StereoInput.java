/*
 * Mixer input for an interleaved two-channel buffer. Each instance feeds one side, so
 * AudioMixerCache turns one stereo track into two inputs that share the same buffer.
 */
package com.dratetro.streaming.media.content.audio;

import javax.media.Buffer;

import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;

class StereoInput extends Input {

    private final AudioMixer.ChannelSelection side;

    public StereoInput(Buffer buffer, final AudioTrackSetting.Pan pan, final float level, final AudioMixer.ChannelSelection side) {
        super(buffer, pan, level);
        this.side = side;
    }

    @Override
    public AudioMixer.ChannelSelection getSide() {
        return side;
    }

    @Override
    public int getFramesCount() {
        if (getBuffer().getData() == null) {
            return -1;
        } else {
            // 4 bytes per stereo frame
            return getBuffer().getLength() / 4;
        }
    }

    @Override
    public boolean isStereo() {
        return true;
    }

}
