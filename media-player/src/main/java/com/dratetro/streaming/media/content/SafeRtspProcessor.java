package com.dratetro.streaming.media.content;

import com.dratetro.streaming.media.content.engine.PlayerOverlayInformationProvider;

import java.util.Date;
import java.util.logging.Level;

import javax.media.Buffer;

/**
 * {@link RtspProcessor} wrapper which checks state and thread binding before delegating to the wrapped processor.
 */
final class SafeRtspProcessor implements RtspProcessor {

    /**
     * open binds the calling thread and transfer rebinds it. Calls from any other thread only log
     * a warning.
     */
    private final RtspProcessor processor;
    private volatile boolean closed = false;
    private volatile Thread thread;
    private volatile boolean opened;

    SafeRtspProcessor(final RtspProcessor processor) {
        if(processor == null){
            throw new NullPointerException("processor");
        }

        this.processor = processor;
    }

    /**
     * Open rtsp connection
     * @param sourceDescriptor not null source descriptor
     * @return whether source is opened or not
     * @throws java.lang.IllegalStateException if processor is already open.
     */
    public boolean open(final SourceDescriptor sourceDescriptor) throws IllegalStateException {
        if(LOG.isLoggable(Level.FINE)){
            LOG.fine("SRP: Open "+sourceDescriptor);
        }
        // A second open without a close in between is rejected. close clears the binding so the
        // processor can be opened again.
        if(thread != null){
            throw new IllegalStateException("Processor is already open");
        }

        // Bound before checkState so that the thread check passes for the opener.
        thread = Thread.currentThread();
        opened = true;
        closed = false;
        checkState();
        // The binding stays even if open returns false, so callers must close before retrying, as
        // openWithRetries does.
        return processor.open(sourceDescriptor);
    }

    /**
     * Close processor and unbind it from its thread.
     *
     * @see #open(com.dratetro.streaming.media.content.SourceDescriptor)
     */
    public void close() {
        if(LOG.isLoggable(Level.FINE)){
            LOG.fine("SRP: Close - was closed: " + closed);
        }
        // Clears the binding. opened stays true, so later checked calls fail with
        // RtspProcessorAlreadyClosedException until the next open.
        if (!closed) {
            closed = true;
            processor.close();
            thread = null;
        }
    }

    /**
     * Called when processor should be refreshed/initialized.
     */
    public void refresh() throws IllegalStateException {
        if(LOG.isLoggable(Level.FINE)){
            LOG.fine("SRP: Refresh");
        }
        checkState();
        processor.refresh();
    }

    /**
     * Read timecodes from specified media.
     *
     * @param startTCs Array for start timecodes
     * @param endTCs Array for end timecodes
     * @throws IllegalStateException if the processor is in an invalid state
     */
    public void getTimeCodes(final String[] startTCs, final String[] endTCs) throws IllegalStateException {
        if(LOG.isLoggable(Level.FINE)){
            LOG.fine("SRP: GetTimeCodes");
        }
        checkState();
        processor.getTimeCodes(startTCs, endTCs);

        // The lists are joined only when FINE is enabled. Each entry is followed by a comma.
        if(LOG.isLoggable(Level.FINE) && (startTCs != null && endTCs != null)){
            String start = "";
            String end = "";
            for(String s : startTCs){
                start += s + ",";
            }
            for(String s : endTCs){
                end += s + ",";
            }

            LOG.fine("SRP: StartTCs: "+start+"  EndTCs: "+end);
        }
    }

    public void play() throws IllegalStateException {
        if(LOG.isLoggable(Level.FINE)){
            LOG.fine("SRP: Play");
        }
        checkState();
        processor.play();
    }

    public void pause() throws IllegalStateException {
        if(LOG.isLoggable(Level.FINE)){
            LOG.fine("SRP: Pause");
        }
        // The pause time is recorded before the state check, so it is recorded even when the check
        // throws.
        if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED) {
            PlayerOverlayInformationProvider.getInstance().addInfoToMap("lastRTSPstopCommand: ", new Date());
        }
        checkState();
        processor.pause();
    }

    /**
     * Return count of video tracks
     *
     * @return number of video tracks
     */
    public int getVideoTrackCount() throws IllegalStateException {
        checkState();
        return processor.getVideoTrackCount();
    }

    /**
     * Return count of audio tracks
     *
     * @return number of audio tracks
     */
    public int getAudioTrackCount() throws IllegalStateException {
        checkState();
        return processor.getAudioTrackCount();
    }

    public int getDecodedBuffers(final Buffer[] buffers, final int videoWidth) throws IllegalStateException {
        checkState();
        return processor.getDecodedBuffers(buffers, videoWidth);
    }

    public void keepAlive() throws IllegalStateException {
        checkState();
        processor.keepAlive();
    }

    /**
     * These two skip checkState, so they work before open and from any thread.
     */
    @Override
    public boolean isDirectStreaming() throws IllegalStateException {
        return processor.isDirectStreaming();
    }

    @Override
    public boolean isEwcCapable() throws IllegalStateException {
        return processor.isEwcCapable();
    }

    public long getDurationInNanoseconds() throws IllegalStateException {
        checkState();
        return processor.getDurationInNanoseconds();
    }

    public void readMediaInfo(final MediaInfo mediaInfo) throws IllegalStateException {
        checkState();
        processor.readMediaInfo(mediaInfo);
        if(LOG.isLoggable(Level.FINE)){
            LOG.fine("SRP: readMediaInfo: " + mediaInfo);
        }
    }

    /**
     * Retrieve stream metadata information for specified media
     * @param mediaInfo instance of <code>MediaInfo</code> object
     */
    @Override
    public void getStreamMetadata(final MediaInfo mediaInfo) {
        checkState();
        processor.getStreamMetadata(mediaInfo);
        if(LOG.isLoggable(Level.FINE)){
            LOG.fine("SRP: getStreamMetadata: "+mediaInfo);
        }
    }

    public void seek(long time) throws IllegalStateException {
        if(LOG.isLoggable(Level.FINE)){
            LOG.fine("SRP: Seek to " + time);
        }
        checkState();
        processor.seek(time);
    }

    public void grabFrame(final long mediaTime, final Buffer[] buffer) throws IllegalStateException {
        checkState();
        processor.grabFrame(mediaTime, buffer);
    }

    /**
     * Check order: open called, not closed, thread bound, thread match (warning only), not
     * interrupted. The interrupt flag is read but not cleared.
     */
    private void checkState() throws RtspProcessorAlreadyClosedException {
        if(!opened){
            throw new AssertionError("Thread check called before open");
        }
        if(closed){
            throw new RtspProcessorAlreadyClosedException();
        }
        if(thread == null){
            throw new IllegalStateException("Thread should not be null");
        }
        checkThread();
        if (Thread.currentThread().isInterrupted()) {
            throw new RtspProcessorInterruptException("Interrupted Exception");
        }
    }

    // Only warns when called from a thread other than the bound one
    private void checkThread(){
        if (thread != Thread.currentThread()){
            String bindTo = "<unbound>";
            String current = Thread.currentThread().getName();
            if(thread != null){
                bindTo = thread.getName();
            }
            LOG.warning("SafeRtspProcessor is not bind to current thread. Bind to"
                    + bindTo + " Current: " + current);
        }
    }

    /**
     * The lock only orders transfers among themselves; other methods read the volatile field
     * without it. Throws when no thread is bound, that is, before open or after close.
     */
    public synchronized void transfer(){
        if(thread != null){
            LOG.finest("Thread transfer from: "+thread.getName()+" to: "+Thread.currentThread().getName());
            thread = Thread.currentThread();
        }else{
            throw new IllegalStateException("Thread should not be null");
        }
    }
}
