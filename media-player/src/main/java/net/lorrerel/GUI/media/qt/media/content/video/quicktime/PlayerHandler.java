package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import javax.media.ControllerListener;
import javax.media.Player;

import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;

/**
 * A player that also listens to controller events.
 */
public interface PlayerHandler extends Player, ControllerListener {

    /**
     * Return the number of available audio tracks from the video movie
     */
    public abstract int getNumberOfAudioTracks();

    /**
     * Set the audio level for all audio tracks
     * 
     * @param gain
     *            A float representing the level of the gain.
     */
    public abstract float setLevel(float gain);

    /**
     * Set the audio level for one audio track
     * 
     * @param track
     * @param gain
     *            A float representing the level of the gain.
     */
    public abstract float setLevel(int track,float gain);

    /**
     * Returns the current audio level for all audio tracks of the movie.
     * 
     * @return A float representing the level of the gain.
     */
    public abstract float getLevel();
    
    /**
     * Returns the current audio level for the given audio tack of the movie.
     * 
     * @param track
     * @return A float representing the level of the gain.
     */
    public abstract float getLevel(int track);

    /**
     * Set the pan for an audio track.
     * 
     * @param track
     * @param pan
     *            Pan enum (-1:left to 1:right)
     */
    public abstract AudioTrackSetting.Pan setPan(int track, AudioTrackSetting.Pan pan);

    /**
     * Get the pan for an audio track.
     * 
     * @return Pan enum (-1:left to 1:right)
     */
    public abstract AudioTrackSetting.Pan getPan(int track);

}
