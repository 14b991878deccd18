/*
 * Defines an RTSP stream source: opening a SourceDescriptor, transport control (play, pause, seek,
 * refresh, keepAlive), queries on tracks, duration and media info, and pulling decoded data or
 * single frames into Buffer arrays. NativeRtspProcessor implements it through JNI and
 * NoAudioRtspProcessor wraps another implementation.
 */
package com.dratetro.streaming.media.content;

import java.util.logging.Logger;

import javax.media.Buffer;

public interface RtspProcessor {
	
	/**
	 * Interface fields are implicitly static and final, so all implementations share this single
	 * logger.
	 */
	public static final Logger LOG = Logger.getLogger(RtspProcessor.class.getName());

    public boolean open(SourceDescriptor sourceDescriptor) throws IllegalStateException;

    public void close();

    public void refresh() throws IllegalStateException;

    public void getTimeCodes(String[] start, String[] end) throws IllegalStateException;

    void play() throws IllegalStateException;

    public void pause() throws IllegalStateException;

    public void seek(long desiredMediaTime) throws IllegalStateException;

    public int getVideoTrackCount() throws IllegalStateException;

    public int getAudioTrackCount() throws IllegalStateException;

    public int getDecodedBuffers(Buffer[] outBuffers, int size) throws IllegalStateException;

    void keepAlive() throws IllegalStateException;

    public boolean isDirectStreaming() throws IllegalStateException;

    public boolean isEwcCapable() throws IllegalStateException;

    long getDurationInNanoseconds() throws IllegalStateException;

    public void readMediaInfo(MediaInfo mediaInfo) throws IllegalStateException;

    public void grabFrame(long desiredMediaTime, Buffer[] outBuffer) throws IllegalStateException;

    void getStreamMetadata(MediaInfo mediaInfo);
}
