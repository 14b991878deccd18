/*
 * Describes one playable media source: its frame rate and drop-frame flag, the span of the full
 * media and the span the proxy stream covers, the source URI, its tracks, an EWC flag, a default
 * aspect ratio and a time-code offset in frames. Every value is fixed once the main constructor
 * runs. That constructor copies the two spans, the URI and the track list, and the shorter
 * constructors call it with defaults: proxy span equal to media span, EWC false, aspect ratio -1
 * and offset 0. getProxyAvailableSpan measures the proxy span from the media start, and
 * getRTSPOffset maps positions in the RTSP feed to absolute ones.
 */
package com.dratetro.streaming.media.content.engine;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.lorrerel.GUI.media.Span;
import net.lorrerel.JXDK.Track;

public class PlayerSource
{
    private final float framerate;
    private final boolean isDropFrame;
    private final Span mediaSpan;
    private final Span proxySpan;
    private final URI uri;
    private final List<SourceTrack> tracks;
    private final boolean ewc;
    /**
     * Stays -1 when one of the shorter constructors without an aspect ratio is used.
     */
    private final float defaultAspectRatio;
    private final long timeCodeOffsetInFrames;

    public PlayerSource(float framerate, boolean isDropFrame, Span mediaSpan, Span proxySpan, URI uri, List<SourceTrack> tracks, final boolean isEWC,
            final float defaultAspectRatio, final long timeCodeOffsetInFrames)
    {
        this.framerate = framerate;
        this.isDropFrame = isDropFrame;
        // The spans are rebuilt from start and duration, so later changes to the caller's Span
        // objects do not reach this source; a null span fails here with NullPointerException
        // before the uri check below.
        this.mediaSpan = new Span(mediaSpan.getStart(), mediaSpan.getDuration());
        this.proxySpan = new Span(proxySpan.getStart(), proxySpan.getDuration());
        ewc = isEWC;
        this.defaultAspectRatio = defaultAspectRatio;
        this.timeCodeOffsetInFrames = timeCodeOffsetInFrames;
        if (uri == null)
        {
            throw new NullPointerException("uri");
        }
        try
        {
            // The URI is rebuilt from its own string form; since that string came from a valid
            // URI, the URISyntaxException branch is not expected to be taken.
            this.uri = new URI(uri.toString());
        }
        catch (final URISyntaxException e)
        {
            throw new RuntimeException("Error creating URI from URI.toString(), this should not happen");
        }
        // Copies the list so the caller's later additions or removals are not seen here; a null
        // list throws NullPointerException.
        this.tracks = new ArrayList<SourceTrack>(tracks);
    }

    public PlayerSource(final float framerate, final boolean isDropFrame, final Span mediaSpan, final URI uri, final List<SourceTrack> tracks)
    {
        this(framerate, isDropFrame, mediaSpan, mediaSpan, uri, tracks, false, -1f, 0);
    }

    public PlayerSource(float framerate, boolean isDropFrame, Span mediaSpan, Span proxySpan, URI uri, List<SourceTrack> tracks)
    {
        this(framerate, isDropFrame, mediaSpan, proxySpan, uri, tracks, false, -1f, 0);
    }

    public PlayerSource(final float framerate, final boolean isDropFrame, final Span mediaSpan, final URI uri, final List<SourceTrack> tracks, final boolean isEWC,
            final float defaultAspectRatio)
    {
        this(framerate, isDropFrame, mediaSpan, mediaSpan, uri, tracks, isEWC, defaultAspectRatio, 0L);
    }

    public float getFramerate()
    {
        return framerate;
    }

    public boolean isDropFrame()
    {
        return isDropFrame;
    }

    public Span getMediaSpan()
    {
        return mediaSpan;
    }

    public Span getProxySpan()
    {
        return proxySpan;
    }

    public float getDefaultAspectRatio()
    {
        return defaultAspectRatio;
    }

    /**
     * Clips the proxy span to positions measured from the media start. Example: media start 100,
     * proxy start 80 and duration 100 give startDelta -20, so start 0 and duration 80; proxy start
     * 150 and duration 200 give Span(50, 200). A proxy that ends before the media start yields a
     * negative duration, which is clamped to 0.
     */
    public Span getProxyAvailableSpan()
    {
        int startDelta = proxySpan.getStart() - mediaSpan.getStart();
        long start = proxySpan.getStart() > mediaSpan.getStart() ? startDelta : 0;
        long duration = proxySpan.getDuration() + (startDelta < 0 ? startDelta : 0);
        return new Span((int) start, (int) (duration < 0 ? 0 : duration));
    }

    public int getRTSPOffset()
    {
        // (0 - PlayerSource.getProxySpan().getStart()) converts a relative position to the RTSP feed (0-based)
        // to an absolute position in the context of the complete media feed
        return 0 - proxySpan.getStart();
    }

    public URI getUri()
    {
        return uri;
    }

    /**
     * Returns the list copied at construction itself, so changes made through it are visible to
     * this source.
     */
    public List<SourceTrack> getTracks()
    {
        return tracks;
    }

    public boolean isEwc()
    {
        return ewc;
    }

    public long getTimeCodeOffsetInFrames()
    {
        return timeCodeOffsetInFrames;
    }

    public static class SourceTrack
    {
        private final Track track;
        private final int channelCount;

        public SourceTrack(Track track, int channelCount)
        {
            this.track = track;
            this.channelCount = channelCount;
        }

        public Track getTrack()
        {
            return track;
        }

        public Track.Type getType()
        {
            return track.getType();
        }

        public int getChannelCount()
        {
            return channelCount;
        }

    }

    public String toString()
    {
        StringBuffer b = new StringBuffer();
        b.append("Start: ").append(mediaSpan.getStart()).append(" Duration: ").append(mediaSpan.getDuration());
        b.append(" ProxyStart: ").append(proxySpan.getStart()).append(" ProxyDuration: ").append(proxySpan.getDuration());
        b.append(" RTSPStart: ").append(getRTSPOffset());
        b.append(" defaultAspectRatio: ").append(getDefaultAspectRatio());
        return b.toString();
    }

}
