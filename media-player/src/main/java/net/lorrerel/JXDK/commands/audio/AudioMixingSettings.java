/*
 * Keeps one shared, ordered list of audio track settings, read and changed through the single
 * instance.
 */
package net.lorrerel.JXDK.commands.audio;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio mixing settings per track, the first setting for track 1. Tracks without a setting
 * play centred.
 */
public class AudioMixingSettings {

    private static final AudioMixingSettings INSTANCE = new AudioMixingSettings();

    private final List<AudioTrackSetting> trackSettings = new ArrayList<AudioTrackSetting>();

    public static AudioMixingSettings getAudioMixingSettings() {
        return INSTANCE;
    }

    public List<AudioTrackSetting> getTrackSettings() {
        // Returns the shared list itself, so every change is seen by all callers; index 0 holds
        // track 1.
        return trackSettings;
    }
}
