/*
 * Implements RtspProcessor almost entirely through native methods from the RtspProcessor library,
 * which is loaded once when the class initializes. A failed load prints the stack trace and throws
 * AssertionError, so class initialization fails and later uses get NoClassDefFoundError. The Java
 * side only reads the TCP preference from Configuration at construction and supplies it through
 * the one-argument open. The static natives (shutdownAllInstances, getServerType and the logger
 * pair) need no instance, and calling one before anything else triggers the library load.
 */
package com.dratetro.streaming.media.content;

import javax.media.Buffer;

import net.lorrerel.common.Configuration;

public final class NativeRtspProcessor implements RtspProcessor {
    
	static {
        boolean loaded = false;
		try {
            System.loadLibrary("RtspProcessor");
            loaded = true;
		}
		catch (Throwable e) {
			e.printStackTrace();
            throw new AssertionError(e);
		}
        libraryLoaded = loaded;
	}
	
	/**
	 * The static block above assigns this before the declaration is reached; the declaration has
	 * no initializer, so that value stays. Adding = false here would reset it to false afterwards,
	 * because static initializers run in textual order.
	 */
	private static boolean libraryLoaded;

    public static native void shutdownAllInstances();

    private long nativeRtspProcInstance;

    private boolean useTCP;
	
	public NativeRtspProcessor() throws NativeRtspProcessorException {
		if (!libraryLoaded) {
			throw new NativeRtspProcessorException("native library not loaded.");
		}
		
		// Read once per instance with default false, so changing the setting later leaves existing
		// instances unaffected; open(SourceDescriptor) passes this value on.
		useTCP = Configuration.getInstance().getBoolean("com.dratetro.streaming.media.content.RtspProcessor.useTCP", false);
	}
	
	public boolean open(SourceDescriptor sourceDescriptor) throws IllegalStateException {
		return open(sourceDescriptor, useTCP);
	}
	
	public native boolean open(SourceDescriptor sourceDescriptor, boolean isTcp) 
        throws IllegalStateException;
	
	/* (non-Javadoc)
	 * @see com.dratetro.streaming.media.content.RtspProcessor#close()
	 */
	public native void close();
	
	/* (non-Javadoc)
	 * @see com.dratetro.streaming.media.content.RtspProcessor#refresh()
	 */
	public native void refresh() throws IllegalStateException;
	
	public native void getTimeCodes(String[] start, String[] end) throws IllegalStateException;

	@Override
	native public long getDurationInNanoseconds() throws IllegalStateException;
	
	/**
	 * Only this native is synchronized, so it excludes concurrent readMediaInfo calls on the same
	 * instance but not calls to the other natives.
	 */
	synchronized public native void readMediaInfo(MediaInfo mediaInfo) throws IllegalStateException;
	
	/* (non-Javadoc)
	 * @see com.dratetro.streaming.media.content.RtspProcessor#seek(long)
	 */
	public native void seek(long desiredMediaTime) throws IllegalStateException;
	
	/* (non-Javadoc)
	 * @see com.dratetro.streaming.media.content.RtspProcessor#play()
	 */
	public native void play() throws IllegalStateException;
	
	/* (non-Javadoc)
	 * @see com.dratetro.streaming.media.content.RtspProcessor#pause()
	 */
	public native void pause() throws IllegalStateException;
	
	/* (non-Javadoc)
	 * @see com.dratetro.streaming.media.content.RtspProcessor#getVideoTrackCount()
	 */
	public native int getVideoTrackCount() throws IllegalStateException;
	
	/* (non-Javadoc)
	 * @see com.dratetro.streaming.media.content.RtspProcessor#getAudioTrackCount()
	 */
	public native int getAudioTrackCount() throws IllegalStateException;
	
	public native int getDecodedBuffers(Buffer[] outBuffer, int size) throws IllegalStateException;
	
	public native void keepAlive() throws IllegalStateException;
	
	/* (non-Javadoc)
	 * @see com.dratetro.streaming.media.content.RtspProcessor#isDirectStreaming()
	 */
	public native boolean isDirectStreaming() throws IllegalStateException;
	
	/* (non-Javadoc)
	 * @see com.dratetro.streaming.media.content.RtspProcessor#isEwcCapable()
	 */
	public native boolean isEwcCapable() throws IllegalStateException;
	
	public native static int getServerType(String url) throws IllegalStateException;

    public native void grabFrame(long offset, Buffer[] outBuffer) throws IllegalStateException;

    @Override
    native public void getStreamMetadata(MediaInfo mediaInfo);

    native public static void createNativeLogger();

    native public static void destroyNativeLogger();

}
