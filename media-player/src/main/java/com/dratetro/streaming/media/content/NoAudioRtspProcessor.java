/*
 * Wraps another RtspProcessor and hides its audio: it reports zero audio tracks, replaces the
 * audio arrays of every MediaInfo it fills with a single zero, and decodes only into the caller's
 * first buffer. All other calls go straight to the delegate, which the package-private constructor
 * receives and keeps.
 */
package com.dratetro.streaming.media.content;

import javax.media.Buffer;

public class NoAudioRtspProcessor implements RtspProcessor {
    
    private RtspProcessor delegate;

    NoAudioRtspProcessor(RtspProcessor audioAndVideoProcessor) {
        delegate = audioAndVideoProcessor;
    }
    
    public RtspProcessor getDelegate() {
        return delegate;
    }

    @Override
    public void close() {
        getDelegate().close();
    }

    @Override
    public void refresh() throws IllegalStateException {
        getDelegate().refresh();
    }

    @Override
    public void getTimeCodes(String[] start, String[] end)
            throws IllegalStateException {
        getDelegate().getTimeCodes(start, end);                
    }

    @Override
    public int getAudioTrackCount() throws IllegalStateException {
        // Fixed at zero whatever the delegate has; getDecodedBuffers still asks the delegate for
        // its real count.
        return 0;
    }

    @Override
    public int getDecodedBuffers(Buffer[] outBuffers, int videoWidth) throws IllegalStateException {
        
        // the caller's buffer takes the last slot, all other tracks decode into throwaway buffers
        final Buffer buffers[] = new Buffer[getDelegate().getVideoTrackCount() + getDelegate().getAudioTrackCount()];
        buffers[buffers.length - 1] = outBuffers[0];
        for (int i = 0; i < buffers.length - 1; i++) {
            buffers[i] = new Buffer();
        }
        // The second argument passes through unchanged; data decoded into the temporary Buffers is
        // dropped when the call returns.
        return getDelegate().getDecodedBuffers(buffers, videoWidth);
    }

    @Override
    public long getDurationInNanoseconds() throws IllegalStateException {
        return getDelegate().getDurationInNanoseconds();
    }

    @Override
    public int getVideoTrackCount() throws IllegalStateException {
        return getDelegate().getVideoTrackCount();
    }

    @Override
    public void grabFrame(long offset, Buffer[] outBuffer)
            throws IllegalStateException {
        getDelegate().grabFrame(offset, outBuffer);
    }

    @Override
    public void keepAlive() throws IllegalStateException {
        getDelegate().keepAlive();
    }

    @Override
    public boolean isDirectStreaming() throws IllegalStateException {
        return getDelegate().isDirectStreaming();
    }

    @Override
    public boolean isEwcCapable() throws IllegalStateException {
        return getDelegate().isEwcCapable();
    }

    @Override
    public boolean open(SourceDescriptor sourceDescriptor) throws IllegalStateException {
        return getDelegate().open(sourceDescriptor);
    }

    @Override
    public void pause() throws IllegalStateException {
        getDelegate().pause();
    }

    @Override
    public void play() throws IllegalStateException {
        getDelegate().play();        
    }

    @Override
    public void readMediaInfo(MediaInfo mediaInfo) throws IllegalStateException {
        getDelegate().readMediaInfo(mediaInfo);
        // Must run after the delegate call, which could otherwise overwrite these; a one-element
        // array holding 0 is used rather than null, so reading index 0 works.
        mediaInfo.setNumChannels(new int[]{0});
        mediaInfo.setAudioSampleRates(new int[]{0});
    }

    @Override
    public void getStreamMetadata(MediaInfo mediaInfo) {
        getDelegate().getStreamMetadata(mediaInfo);
        mediaInfo.setNumChannels(new int[]{0});
        mediaInfo.setAudioSampleRates(new int[]{0});
    }

    @Override
    public void seek(long desiredMediaTime) throws IllegalStateException {
        getDelegate().seek(desiredMediaTime);
    }
    
}
