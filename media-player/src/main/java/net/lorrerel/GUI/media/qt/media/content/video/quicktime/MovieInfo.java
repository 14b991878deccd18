package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import com.dratetro.streaming.media.content.engine.PlayerSource;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lorrerel.GUI.media.VideoConstants;
import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;
import net.lorrerel.common.AttributeMissingException;
import net.lorrerel.common.ToStringHelper;
import net.lorrerel.common.XMLHelper;

import quicktime.QTException;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.AudioMediaHandler;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MediaHandler;
import quicktime.std.movies.media.SampleDescription;
import quicktime.std.movies.media.UserData;
import quicktime.std.qtcomponents.TimeCodeDef;
import quicktime.std.qtcomponents.TimeCodeInfo;
import quicktime.std.qtcomponents.TimeCoder;
import quicktime.util.QTUtils;

/**
 * The Class MovieInfo provides information about a movie.
 * 
 */
class MovieInfo {

    /** The Constant LOG. */
    private static final Logger LOG =
    	Logger.getLogger(MovieInfo.class.getName());

    /** The user data type of the annotation holding the frame rate information. */
    private static final int INFORMATION_ANNOTATION_TYPE = 0xA9696E66;
    
    /** The container for all audio tracks of the movie. */
    private final AudioTrackContainer audioTracks =
        new AudioTrackContainer();

    /** The video track of the movie. */
    private Track videoTrack = null;

    /** The time coder of the movie. */
    private TimeCoder timeCoder = null;

    /** The duration of one frame. */
    private final double movieTimePerFrame;

    /** The frame rate of the movie. */
    private final float frameRate;

    /** The amount of time units per seconds. */
    private final int movieTimePerSecond;

    /** Represents whether the movie / SMIL is drop frame or not */
    private final boolean dropFrame;

    /** The container for the video codec */
    private final Integer codecType;
    
    /**
     * Instantiates a new movie info for a movie and its type.
     * 
     * @param movie
     *            the movie
     * @param movieType
     *            the movie type
     * @param uri
     *            the uri
     * @param videoSource
     *            the video source
     * @throws QTException
     *             the qT exception
     */
    public MovieInfo(final QTMovieWrapper movie,
            final MovieType movieType, final URI uri,
            final PlayerSource videoSource) throws QTException {
        // The time scale is set first because the sample-count and first-ten-frames lookups below
        // divide by or multiply with it.
        movieTimePerSecond = movie.getTimeScale();
        final FrameRate rate;
        switch (movieType) {
            case LocalMovie:
                FrameRate nonFinalRate;
                if (videoSource != null) {
                    // Use real framerate information from videoSource.
                    nonFinalRate = getInfoFromVideoSource(movie, videoSource);
                } else {
                    // Precedence here: timecode track, then the frame rate annotation, then sample
                    // count, then stepping through frames. With no video track this returns the -1
                    // sentinel.
                    nonFinalRate = getInfoFromLocalMovie(movie);
                    // This also catches the -1 sentinel from a missing video track or from a zero
                    // frame span. The streaming lookup then falls back to 25 fps when the track
                    // has no annotation.
                    if (nonFinalRate.rate <= 0) {
                        // get framerate from user data if nothing has
                        // been found in the track 
                        nonFinalRate = getInfoFromStreamingMovie(movie);
                    }
                }
                rate = nonFinalRate;
                break;
            case StreamingMovie:
                rate = getInfoFromStreamingMovie(movie);
                break;
            case LocalSMIL:
                rate = getInfoFromLocalSMIL(movie, uri);
                break;
            default:
                // -1 means the frame rate is unknown.
                rate = new FrameRate(-1f, false);
                break;
        }

        frameRate = rate.rate;
        dropFrame = rate.dropFrame;
        // Only the exact -1 sentinel maps to 0.0. Example: a time scale of 600 at 25 fps gives 24
        // movie time units per frame.
        movieTimePerFrame =
                (frameRate == -1f) ? 0.0 : movieTimePerSecond / frameRate;
        // This must follow the frame rate lookups, because they are what assign videoTrack. Sample
        // description indices start at 1. codecType stays null with no video track or a non-image
        // description.
        final SampleDescription sd;
        if (videoTrack != null
                && (sd = videoTrack.getMedia().getSampleDescription(1)) instanceof ImageDescription) {
            codecType = ((ImageDescription) sd).getCType();
        } else {
            codecType = null;
        }

        LOG.fine("Frame rate=" + frameRate);
        LOG.fine("Movie time per second: " + movieTimePerSecond);
        LOG.fine("Movie time per frame: " + movieTimePerFrame);
    }

    /**
     * Fetches the tracks from the given movie.
     * 
     * @param movie
     *            the movie
     * @throws QTException
     *             the qT exception
     */
    private void getTracksFromMovie(final QTMovieWrapper movie)
            throws QTException {
        final int trackCount = movie.getTrackCount();

        LOG.fine(trackCount + " track(s) found.");

        int audioTrackCount = 0;
        // QuickTime track indices are 1-based, so the loop runs from 1 through trackCount
        // inclusive.
        for (int i = 1; i <= trackCount; i++) {
            final Track track = movie.getIndTrack(i);
            final Media media = track.getMedia();
            final int qtType = media.getHandlerDescription().subType;
            final TrackType mediaType = TrackType.valueOf(qtType);

            LOG.fine(mediaType + " track found at movie track " + i
                    + " Track Layer: " + track.getLayer());

            // When several tracks match, the last video track or timecode track found wins.
            switch (mediaType) {
                case Video:
                    videoTrack = track;
                    break;
                case Audio:
                    addAudioTrack(audioTrackCount++, track);
                    break;
                case Timecode:
                    timeCoder = (TimeCoder) media.getHandler();
                    break;
                case Streaming:
                    // Layer 0 holds video when the track has a width and audio when it has none.
                    // Layers of 10 and above name the audio slot directly, so layer 12 goes to
                    // index 2. Layers 1 to 9 and negative layers are not used.
                    final int layer = track.getLayer();
                    if (layer == 0) {
                        if (track.getSize().getWidth() > 0) {
                            videoTrack = track;
                        } else {
                            addAudioTrack(audioTrackCount++, track);
                        }
                    } else if (layer >= VideoConstants.AUDIO_TRACK_LAYER_OFFSET) {
                        addAudioTrack(layer - VideoConstants.AUDIO_TRACK_LAYER_OFFSET, track);
                    }
                    break;
                case MPEG:
                case Movie:
                    // An MPEG or movie track with zero width is treated as audio.
                    if (track.getSize().getWidth() > 0) {
                        videoTrack = track;
                    } else {
                        addAudioTrack(audioTrackCount++, track);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Adds the given track as an audio track.  This is a convenience method.
     * 
     * @param index
     * 	the index the track should be added at
     * @param track
     * 	the track
     */
    private void addAudioTrack(final int index, final Track track)
    		{
    	audioTracks.addTrack(index, track);
    }

    /**
     * Gets the info from a local movie.
     * 
     * @param movie
     *            the movie
     * @return the info from the local movie
     * @throws QTException
     *             the qT exception
     */
    private FrameRate getInfoFromLocalMovie(
            final QTMovieWrapper movie) throws QTException {
        getTracksFromMovie(movie);
        
        final FrameRate rate;
        if (videoTrack != null) {
            if (timeCoder != null) {
                LOG.fine("Frame rate based on TimeCode track");
                rate = getFrameRateFromTimeCodeTrack(timeCoder);
            } else if (hasFrameRateUserData(videoTrack)) {
                LOG.fine("Frame rate based on user data");
                rate = getFrameRateFromUserData(videoTrack);
                
            } else if (videoTrack.getMedia().getSampleCount() > 1) {
                LOG.fine("Frame rate based on sample count");
                rate = getFrameRateFromSampleCount();
                
            } else {
                LOG.fine("Frame rate based on first 10 frames");
                rate = getFrameRateFromFirstTenFrames();
            }
        } else {
            rate = new FrameRate(-1f, false);
        }
        return rate;
    }

    /**
     * Returns the info from the specified video source.
     * 
     * @param movie
     * 	the movie
     * @param videoSource
     *          the video source
     * @return
     *      the info from the video source
     */
    private FrameRate getInfoFromVideoSource(final QTMovieWrapper movie,
    		final PlayerSource videoSource) throws QTException {
    	// Tracks are collected here as well, because the video source supplies only the frame rate
    	// and drop frame flag.
    	getTracksFromMovie(movie);
    	
    	if (videoSource == null) {
    		throw new NullPointerException("videoSource");
    	}
    	
    	return new FrameRate(videoSource.getFramerate(), videoSource.isDropFrame());
    }
    
    /**
     * Gets the info from a streaming movie.
     * 
     * @param movie
     *            the movie
     * @return the info from the streaming movie
     * @throws QTException
     *             the qT exception
     */
    private FrameRate getInfoFromStreamingMovie(final QTMovieWrapper movie) throws QTException {
        getTracksFromMovie(movie);
        
        FrameRate frameRate;
        
        // Without an annotation on the video track the rate defaults to 25 fps, non-drop frame.
        if (videoTrack != null && hasFrameRateUserData(videoTrack)) {
            LOG.fine("Frame rate based on user data");
            frameRate = getFrameRateFromUserData(videoTrack);
        } else {
            // Set to 25 FPS in case no frame rate information is present.
            frameRate = new FrameRate(25f, false);
        }
        return frameRate;
    }

    /**
     * Gets the info from a local SMIL file.
     * 
     * @param movie
     *            the movie
     * @param uri
     *            the uri
     * @return the info from a local SMIL file
     * @throws QTException
     *             the qT exception
     */
    private FrameRate getInfoFromLocalSMIL(
            final QTMovieWrapper movie, final URI uri)
            throws QTException {

        getTracksFromLocalSMIL(movie, uri);
        return getFrameRateFromLocalSMIL(uri);
    }

    /**
     * Retrieves the tracks of the SMIL file, which corresponds to the movie.
     * 
     * @param movie
     *            the movie
     * @param uri
     *            the uri of the SMIL file
     */
    private void getTracksFromLocalSMIL(final QTMovieWrapper movie,
            final URI uri) {

        try {
            XMLHelper node =
                    XMLHelper.getDocumentRoot(new File(uri));

            // The track list comes from body/par when present. Otherwise it comes from the deepest
            // of root and body that exists.
            if (node.hasChild("body")) {
                node = node.getChildByTagName("body");
                if (node.hasChild("par")) {
                    node = node.getChildByTagName("par");
                }
            }
            
            final XMLHelper[] tracks = node.getChildren();
            int movieTrackCounter = 1;
            int audioTrackCount = 0;
            final int movieTracks = movie.getTrackCount();
            LOG.fine(tracks.length + " track(s) found in SMIL ("
                    + movieTracks + " tracks in QT movie).");

            // SMIL elements are matched in order to QT tracks whose handler subtype is Movie.
            // Tracks of other types are skipped for good, because movieTrackCounter is never
            // rewound.
            for (int i = 0; i < tracks.length; i++) {
                final XMLHelper child = tracks[i];
                final boolean isAudioTrack;
                
                // Elements other than video and audio do not consume a QT track.
                if (child.getTagName().equals("video")) {
                    /*
                     * The <tt>video</tt> tag is sometimes also used for audio
                     * tracks. An <tt>id</tt> attribute starting with "A"
                     * indicates an audio track.
                     */
                    if (child.hasAttribute("id")) {
                        isAudioTrack = child.getAttribute("id").startsWith("A");
                    } else {
                        isAudioTrack = false;
                    }
                } else if (child.getTagName().equals("audio")) {
                    isAudioTrack = true;
                } else {
                    continue;
                }

                Track t;
                
                for (; movieTrackCounter <= movieTracks; movieTrackCounter++) {
                    t = movie.getIndTrack(movieTrackCounter);
                    final Media media = t.getMedia();
                    final int qtType =
                            media.getHandlerDescription().subType;

                    final MediaHandler handler = media.getHandler();
                    if (handler instanceof AudioMediaHandler) {
                        LOG.fine("AudioTrack has a AudioMediaHander");
                    }

                    if (TrackType.valueOf(qtType) == TrackType.Movie) {
                        if (!isAudioTrack) {
                            videoTrack = t;
                        } else {
                            audioTracks.addTrack(audioTrackCount++, t);
                        }

                        LOG.fine((isAudioTrack ? "Audio" : "Video") + " track found at SMIL track "
                                        + (i + 1) + " (QT movie track "
                                        + movieTrackCounter + ").");
                        // The break skips the for-update, so the counter is advanced here. Without
                        // it, the next SMIL element would claim the same QT track.
                        movieTrackCounter++;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is only logged. Tracks assigned before it are kept.
            LOG.log(Level.SEVERE, "Tracks could not be retrieved from the SMIL file", e);
        }
    }

    /**
     * Fetches the frame rate from a local SMIL file.
     * 
     * @param uri
     *            the uri of the SMIL file
     * @return the frame rate
     */
    private FrameRate getFrameRateFromLocalSMIL(final URI uri) {
        LOG.fine("Frame rate based on local SMIL");

        float frameRate = -1f;
        boolean dropFrame = false;
        
        try {
            XMLHelper node =
                    XMLHelper.getDocumentRoot(new File(uri));

            // Without a head element the rate is the -1 sentinel and the flag is non-drop.
            if (!node.hasChild("head")) {
                return new FrameRate(-1f, false);
            }
            
            node = node.getChildByTagName("head");
            final XMLHelper[] metaData = node.getChildrenByTagName("meta");
            // When a name appears more than once, the last meta element wins. A framerate that
            // fails to parse ends the scan with the values read so far.
            for (final XMLHelper child : metaData) {
                try{
                    if (child.getAttribute("name").equals("framerate")) {
                        frameRate = Float.parseFloat(child.getAttribute("content"));
                    } else if (child.getAttribute("name").equals("dropframe")) {
                        // Only "true", in any letter case, gives drop frame.
                        dropFrame = Boolean.parseBoolean(child.getAttribute("content"));
                    }
                }
                catch(AttributeMissingException e) {
                    // ignore meta elements without the required attributes
                }
            }

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Frame rate could not be retrieved from the SMIL file", e);
        } finally {
            // Returning from finally discards any exception, so this always yields a FrameRate,
            // with -1 when no rate was read.
            return new FrameRate(frameRate, dropFrame);
        }
    }

    /**
     * Disposes the acquired resources of a movie info.
     */
    public void dispose() {
        // Only references are dropped. The frame rate, time scale and codec values remain
        // readable.
        audioTracks.dispose();
        videoTrack = null;
        timeCoder = null;
    }

    /**
     * The Class FrameRate retrieves information about the frame rate.
     */
    private static class FrameRate {

        /** The frame rate. */
        public final float rate;

        /** The drop frame flag */
        public final boolean dropFrame;
        
        /**
         * Instantiates a new frame rate.
         * 
         * @param rate
         *            the frame rate
         * @param dropFrame
         *            the dropFrame flag
         */
        public FrameRate(final float rate, final boolean dropFrame) {
            // rate is -1 when unknown. It can also be 0 or negative when the source gives no
            // usable value.
            this.rate = rate;
            this.dropFrame = dropFrame;
        }
    }

    /**
     * Checks if the user data of the track contains a frame rate annotation.
     * 
     * @param videoTrack
     * 	the track to be checked
     * @return
     * 	whether the track contains a frame rate annotation
     * @throws QTException
     * 	if the 'udta' couldn't be accessed
     */
    private boolean hasFrameRateUserData(final Track videoTrack) throws QTException {
    	final UserData data = videoTrack.getUserData();
    	// Any number of annotations of this type other than zero counts as present.
    	return data.countType(INFORMATION_ANNOTATION_TYPE) != 0;
    }
    
    /**
     * Gets the frame rate from the user data annotation
     * (space separated name=value pairs, e.g. editRate=X/Y and dropframe=1).
     * 
     * @param videoTrack
     *            the video track
     * @return the frame rate from the user data
     * @throws QTException
     *             the qT exception
     */
    private FrameRate getFrameRateFromUserData(final Track videoTrack) throws QTException {
    	final UserData data = videoTrack.getUserData();
    	final String annotation = data.getTextAsString(INFORMATION_ANNOTATION_TYPE, 1, 0x7FFF);
    	
    	LOG.log(Level.FINEST, "Frame rate annotation is {0}", annotation);
    	
    	// Example: "editRate=30000/1001 dropframe=1" gives 29.97 fps with drop frame. Tokens
    	// without '=' are ignored, and for a repeated name the last value wins.
    	final String[] tokens = annotation.split(" ");
    	final Map<String,String> info = new HashMap<String,String>(tokens.length);

    	for (final String token : tokens) {
    		final int eqIndex = token.indexOf('=');
    		if (eqIndex != -1) {
    			final String name = token.substring(0, eqIndex);
    			final String value = token.substring(eqIndex+1);
    			info.put(name, value);
    		}
    	}

    	// Only the exact value "1" marks drop frame.
    	final boolean dropFrame = "1".equals(info.get("dropframe"));
    	final String fps = info.get("editRate");
    	// A missing editRate or a missing '/' throws an unchecked exception, which propagates out
    	// of the constructor.
    	if (fps == null) { throw new IllegalArgumentException("Invalid annotation " + annotation); }
    	
    	final String[] fpsElements = fps.split("/");
    	if (fpsElements.length < 2) { throw new IllegalArgumentException("Invalid fps specification " + fps); }
    	final int frames = Integer.parseInt(fpsElements[0]);
    	final int seconds = Integer.parseInt(fpsElements[1]);
    	
    	// The float cast avoids integer division. Parts after a second '/' are ignored, and a
    	// denominator of 0 yields infinity.
    	return new FrameRate((float) frames / seconds, dropFrame);
    }
    
    /**
     * Gets the frame rate from the time code track.
     * 
     * @param timeCoder
     *            the time coder
     * @return the frame rate from a time code track
     * @throws QTException
     *             the qT exception
     */
    private FrameRate getFrameRateFromTimeCodeTrack(
            final TimeCoder timeCoder) throws QTException {
        // Get the start time
        final TimeCodeInfo timeCodeInfo = 
        	timeCoder.getAtTime(0);
        
        // The definition is taken from the timecode at movie time 0.
        LOG.fine("Starting time code: frame=" + timeCodeInfo.frameNumber
                + ", time=" + timeCodeInfo.time.toString());

        final TimeCodeDef timeCodeDef =
            timeCodeInfo.definition;

        // bit 0 of the time code flags marks drop frame
        final boolean dropFrame = (timeCodeDef.getFlags() & 1) != 0;
        // Example: a time scale of 30000 with a frame duration of 1001 gives 29.97 fps.
        final float rate = (float) timeCodeDef.getTimeScale() /
        									timeCodeDef.getFrameDuration();
        return new FrameRate(rate, dropFrame);
    }

    /**
     * Gets the frame rate from the sample count.
     * 
     * @return the frame rate from a sample count
     * @throws QTException
     *             the qT exception
     */
    private FrameRate getFrameRateFromSampleCount()
            throws QTException {
        // The count is scaled by the movie time scale. Example: 250 samples at a scale of 600 over
        // a duration of 6000 gives 25 fps.
        return new FrameRate((float) ((long) videoTrack.getMedia()
                .getSampleCount() * movieTimePerSecond)
                / videoTrack.getDuration(), false);
    }

    /**
     * Gets the frame rate from the first 10 frames.
     * 
     * @return the frame rate from the first 10 frames
     * @throws QTException
     *             the qT exception
     */
    private FrameRate getFrameRateFromFirstTenFrames()
            throws QTException {
        int oldTime;
        // Stepping starts at the first media sample at or after time 0. Up to 10 further steps are
        // taken.
        int startTime = videoTrack.getNextInterestingTime(
                StdQTConstants.nextTimeMediaSample
                        | StdQTConstants.nextTimeEdgeOK, 0, 1f).time;
        int currentTime = startTime;

        int cnt = 0;
        for (; cnt < 10; cnt++) {
            oldTime = currentTime;
            currentTime = videoTrack.getNextInterestingTime(
                    StdQTConstants.nextTimeStep, oldTime, 1f).time;
            // A negative time means there is no further sample, so stepping stops early, with cnt
            // holding the steps taken.
            if (currentTime < 0) {
                currentTime = oldTime;
                break;
            }
        }

        // Example: with a scale of 600, a span of 240 over 10 steps gives 24 units per frame,
        // which is 25 fps.
        final float frameLength =
                ((float) (currentTime - startTime)) / Math.max(cnt, 1);
        // A zero span, meaning no step could be taken, yields the -1 sentinel.
        return new FrameRate(
                frameLength != 0 ? movieTimePerSecond / frameLength : -1f,
                false);
    }

    
    
    /**
     * Gets the movie time per frame.
     * 
     * @return the movie time per frame
     */
    public double getMovieTimePerFrame() {
        return movieTimePerFrame;
    }

    /**
     * Gets the frame rate.
     * 
     * @return the frame rate
     */
    public float getFrameRate() {
        return frameRate;
    }

    /**
     * Gets the movie time per second.
     * 
     * @return the movie time per second
     */
    public int getMovieTimePerSecond() {
        return movieTimePerSecond;
    }

    /**
     * Returns whether the movie / SMIL is drop frame or not
     * 
     * @return true, if the movie is drop frame
     */
    public boolean isDropFrame() {
        return dropFrame;
    }

    /**
     * Gets the audio tracks.
     * 
     * @return the audio tracks
     */
    public AudioTrackContainer getAudioTracks() {
        return audioTracks;
    }

    /**
     * Checks for video track.
     * 
     * @return true, if successful
     */
    public boolean hasVideoTrack() {
        return videoTrack != null;
    }

    /**
     * Gets the video track.
     * 
     * @return the video track
     */
    public Track getVideoTrack() {
        return videoTrack;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return new ToStringHelper(this).appendProperties(this).toString();
    }

    /**
     * Get a string representation of the video format (QuickTime OSType fourCC of the codec)
     * 
     * @return the codec fourCC, or an empty string if unknown
     */
    public String getVideoFormat() {
        // Returns an empty string when no image sample description was found.
        return (codecType != null) ? QTUtils.fromOSType(codecType) : "";
    }

    /**
     * Returns whether the video format of the movie is supported
     * 
     * @return true, if a decompressor for the codec is available or the codec is unknown
     */
    public boolean isVideoFormatSupported() {
    	if (codecType != null) {
    		// Supported means at least one decompressor component is registered for the codec
    		// type.
    		final ComponentDescription cd = new ComponentDescription(StdQTConstants.decompressor, codecType, 0, 0, 0);
    		return cd.count() > 0;
    	} else {
    		// An unknown codec counts as supported.
    		return true;
    	}
    }
    
    /**
     * The container for all audio tracks in the movie.
     */
    public static final class AudioTrackContainer {

        /** The audio tracks per track index. */
        private final Map<Integer,Collection<Track>> map =
            new HashMap<Integer,Collection<Track>>();

        /**
         * Adds an audio track.
         * 
         * @param index
         *            the index of the audio track
         * @param track
         *            the track that has to be added
         */
        void addTrack(int index, final Track track) {
        	// Indices 16 and above are dropped with only a warning. One index can hold several QT
        	// tracks, for example repeated streaming layers.
        	if (index >= 16) {
        		LOG.warning("Tried to add more than AvConstants.MAX_AVAILABLE_AUDIO_TRACKS audio tracks!");
        		return;
        	}

        	if (map.get(index) == null) {
        		map.put(index, new ArrayList<Track>());
        	}
        	
        	map.get(index).add(track);
        }

        /**
         * Gets the volume of the given track.
         * 
         * @param track
         *            the index
         * @return the volume
         * @throws StdQTException
         *             the std qt exception
         */
        public float getVolume(final int track) throws StdQTException {
            // The index must be present (see hasTrack). The volume is read from the first track at
            // that index only.
            return map.get(track).iterator().next().getVolume();
        }

        /**
         * Checks if it has a track of the given track index.
         * 
         * @param track
         *            the index
         * @return true, if it has a track
         */
        public boolean hasTrack(final int track) {
            return map.containsKey(track);
        }

        /**
         * Gets the size of the container (= number of audio tracks).
         * 
         * @return number of audio tracks
         */
        public int size() {
            // This counts distinct indices, not QT tracks.
            return map.size();
        }

        /**
         * Sets the enabled.
         * 
         * @param index
         *            the index
         * @param enabled
         *            the enabled flag
         * @throws StdQTException
         *             the std qt exception
         */
        public void setEnabled(final int index, final boolean enabled)
                throws StdQTException {
        	for (final Track track : map.get(index)) {
        		// Only tracks whose state differs are changed.
        		if (track.getEnabled() != enabled) {
        			track.setEnabled(enabled);
        		}
        	}
        }

        /**
         * Sets the volume of the given track index.
         * 
         * @param index
         *            the index
         * @param level
         *            the level
         * @return the volume after the set operation
         * @throws StdQTException
         *             the std qt exception
         */
        public float setVolume(final int index, final float level)
                throws StdQTException {
        	for (final Track track : map.get(index)) {
        		track.setVolume(level);
        	}
            
            // The value returned is read back from the first track, not the requested level.
            return getVolume(index);
        }

        /**
         * Gets the pan of the given track index.
         * 
         * @param track
         *            the index
         * @return the pan
         * @throws QTException
         *             the qT exception
         */
        public AudioTrackSetting.Pan getPan(
                final int track) throws QTException {
            final AudioMediaHandler audioHandler =
                    getAudioMediaHandler(map.get(track).iterator().next());

            // A first track without an audio handler has no balance and reports CENTER. Only an
            // exact -1 or 1 maps to LEFT or RIGHT, and any other balance reports CENTER.
            final float balance = audioHandler != null ? audioHandler.getBalance() : 0f;
            return balance == -1f
                    ? AudioTrackSetting.Pan.LEFT :
                    		balance == 1f
                    		? AudioTrackSetting.Pan.RIGHT
                    				: AudioTrackSetting.Pan.CENTER;
        }

        /**
         * Sets the pan of the given track index.
         * 
         * @param index
         *            the index
         * @param pan
         *            the pan
         * @return the pan after the set operation
         * @throws QTException
         *             the qT exception
         */
        public AudioTrackSetting.Pan setPan(final int index,
                final AudioTrackSetting.Pan pan) throws QTException {
        	// The balance is applied to every track at the index that has an audio handler. The
        	// result is read back from the first track.
        	for (final Track track : map.get(index)) {
        		final AudioMediaHandler audioHandler =
        			getAudioMediaHandler(track);
        		if (audioHandler == null) {
        			continue;
        		}
        		switch (pan) {
        		case LEFT:
        			audioHandler.setBalance(-1f);
        			break;
        		case CENTER:
        			audioHandler.setBalance(0f);
        			break;
        		case RIGHT:
        			audioHandler.setBalance(1f);
        			break;
        		default:
        			break;
        		}
        	}
            
            return getPan(index);
        }

        /**
         * Returns the audio handler of an audio track.
         * 
         * @param track
         *            the track
         * @return the audio media handler, or null if the track is not an audio track
         * @throws QTException
         *             the qT exception
         */
        private AudioMediaHandler getAudioMediaHandler(
                final Track track) throws QTException {
            try {
                return (AudioMediaHandler) track.getMedia().getHandler();
            } catch (ClassCastException e) {
                // A non-audio track is logged and reported as null rather than thrown.
                LOG.log(Level.SEVERE, "Track is not an audio track!!!", e);
            }
            return null;
        }
        
        /**
         * Frees all acquired resources of the above.
         */
        public void dispose() {
        	// Only the map is cleared. The tracks themselves are not touched.
        	map.clear();
        }
    }
}
