package net.lorrerel.GUI.media;

/**
 * Holds constants only, and the private constructor prevents instances.
 */
public class VideoConstants {

	/**
	 * Controls whether audio tracks are rendered above or below visual tracks.
	 * This should allow all audio tracks to be lower in the Z order than
	 * visual tracks.
	 */
	public static final int AUDIO_TRACK_LAYER_OFFSET = 10;

	/** Player hints */
	public static final int MOVIE_CREATION_PLAYER_HINTS = 262145;

	/**
	 * Same value as the creation hints, but each use reads its own constant.
	 */
	public static final int MOVIE_PLAYBACK_PLAYER_HINTS = 262145;

	private VideoConstants () {
	}
}
