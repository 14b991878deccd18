/*
 * Immutable pair of an on or off flag and a left, centre or right pan for one audio track.
 */
package net.lorrerel.JXDK.commands.audio;

/**
 * Whether an audio track plays, and where it is panned.
 */
public class AudioTrackSetting {

    public enum Pan {
        LEFT, CENTER, RIGHT
    }

    private final boolean enabled;
    private final Pan pan;

    public AudioTrackSetting(boolean enabled, Pan pan) {
        this.enabled = enabled;
        this.pan = pan;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Pan getPan() {
        return pan;
    }
}
