/*
 * Builds mixer inputs for callers outside this package, where MonoInput and StereoInput are not
 * visible. Overloads without a level pass 1.0f, and stereo inputs also carry which channel of the
 * interleaved buffer they feed.
 */
package com.dratetro.streaming.media.content.audio;

import javax.media.Buffer;

import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;

public final class InputFactory {

    private InputFactory() {

    }

    public static Input createMonoInput(Buffer buffer, final AudioTrackSetting.Pan pan, final float level){
        return new MonoInput(buffer, pan, level);
    }

    public static Input createMonoInput(Buffer buffer, final AudioTrackSetting.Pan pan){
        // 1.0f is the top of the 0..1 range that AudioMixerCache clamps levels to.
        return createMonoInput(buffer, pan, 1.0f);
    }

    public static Input createStereoInput(Buffer buffer, final AudioTrackSetting.Pan pan, final float level,
                                          final AudioMixer.ChannelSelection side){
        return new StereoInput(buffer, pan, level, side);
    }

    public static Input createStereoInput(Buffer buffer, final AudioTrackSetting.Pan pan, final AudioMixer.ChannelSelection side){
        return createStereoInput(buffer, pan, 1.0f, side);
    }
}
