/*
 * Mixes several timestamped audio input tracks into one output stream. Producers fill per-track
 * circular caches through getWriteToBuffer and then bufferWritten or cancelBufferWrite. Each
 * commit and each pull by getNextOutputBuffer submits a mixing pass to a single-thread executor,
 * so passes run one at a time. A pass holds the output cache's lock and picks, for every track,
 * the buffer closest to expectedBufferTime. It then resolves size and timing mismatches, builds
 * one Input per channel with that channel slot's pan and level, and writes the mix to the output
 * cache, keeping at most three mixed buffers ahead. initialize sets the start time and clears all
 * caches and counters.
 */
package com.dratetro.streaming.media.content.cache;

import com.dratetro.streaming.media.content.audio.AudioMixer;
import com.dratetro.streaming.media.content.audio.Input;
import com.dratetro.streaming.media.content.audio.InputFactory;
import com.dratetro.streaming.media.content.engine.EngineRenderTime;
import com.dratetro.streaming.media.content.engine.PlayerOverlayInformationProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

import net.lorrerel.JXDK.commands.audio.AudioTrackSetting;
import net.lorrerel.common.Configuration;
import net.lorrerel.common.DebugUtilities;

public class AudioMixerCache {
    
    private static final Logger LOG = Logger.getLogger(AudioMixerCache.class.getName());
    /**
     * Mixing stops once the output cache holds this many written-ahead buffers; the limit is
     * checked both before a pass is submitted and again inside the pass.
     */
    private static final int MAX_MIXED_BUFFERS = 3;
    public static final int TRACK_CACHE_SIZE = 80;

    /**
     * Largest gap, in nanoseconds, between a track's buffer and the expected time that still
     * counts as in sync: 40 * 650000 = 26,000,000 ns. A buffer 20 ms off is mixed normally, while
     * one 30 ms off triggers a resync or a drop.
     */
    static final long JITTER_TOLERANCE = 40*650000; //26 ms
    /**
     * Milliseconds without an output pull before isTimeout reports true; the value is read once
     * under this class's name plus .timeoutWaitMs, with 2000 as the fallback passed to
     * Configuration.
     */
    private static final int TIMEOUT_WAIT_MS = Configuration.getInstance().getInt(AudioMixerCache.class.getName() + ".timeoutWaitMs", 2000); // 2 seconds
    /**
     * One worker thread, so mixing passes never overlap and run in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One input cache per track, indexed by the track id that producers pass in.
     */
    private final CircularCache[] caches;
    private final CircularCache output;

    private AudioMixer mixer = new AudioMixer();

    /**
     * Scratch array that each pass fills with every track's chosen buffer; a null slot means that
     * track sits out this mix.
     */
    private Buffer[] buffersForMixing;

    /**
     * Timestamp the next mixed buffer should start at; it advances by each mixed buffer's duration
     * and moves when a resync happens.
     */
    private long expectedBufferTime; //in nanoseconds

    /**
     * False until the first mix after initialize; until then a late track shifts the start time
     * instead of being dropped.
     */
    private boolean wasPlaying;
    /**
     * Mixed buffers not yet pulled; changed under the output lock and read without it for the
     * quick checks.
     */
    private volatile int mixedBuffers;

    private int inputAudioDrops = 0;
    private volatile int audioJumps = 0;

    /**
     * Zero means there has been no pull since initialize, which keeps isTimeout false.
     */
    private long lastOutputBufferGotAt = 0; // the absolute time in millis when the last buffer got pull with getNextOutputBuffer()
    private int audioCacheCapacity;

    // Initialize array with proper settings so not giver out null audio levels
    private AudioTrackSetting.Pan pans[];
    /**
     * Per-channel-slot levels in 0..1, with sixteen slots like pans; createMixerInputs gives each
     * mono track one slot and each stereo track two.
     */
    private float audioLevels[];
    
    /**
     * Every track cache and the output cache share audioCacheCapacity, which getFilledBufferCount
     * also uses as its modulus.
     */
    public AudioMixerCache(int trackCount, int audioCacheCapacity) {
        if(LOG.isLoggable(Level.FINE)) LOG.fine("Initialize cache with " + trackCount + " tracks");
        this.audioCacheCapacity = audioCacheCapacity;
        caches = new CircularCache[trackCount];
        for (int idx = 0; idx < trackCount; idx++) {
        	caches[idx] = new CircularCache(audioCacheCapacity);
        }

        output = new CircularCache(audioCacheCapacity, true);
        buffersForMixing = new Buffer[trackCount];
        pans = new AudioTrackSetting.Pan[16];
        Arrays.fill(pans, AudioTrackSetting.Pan.CENTER);
        audioLevels = new float[16];
        Arrays.fill(audioLevels, 1.0f);

        expectedBufferTime = 0;
        wasPlaying = false;
        lastOutputBufferGotAt = 0;
    }

    public int getAvailableOutputBufferCount() {
        return mixedBuffers;
    }

    public Buffer getNextOutputBuffer(){
        // Unlocked read of the volatile count; zero means no mixed buffer is ready, so the caller
        // gets null at once.
        if (mixedBuffers <= 0) {
            return null;
        } else {
            if(LOG.isLoggable(Level.FINE)) LOG.fine("Return next mixed buffer");
            // Same lock as the mixing pass that increments it, so neither update is lost.
            synchronized (output) {
                mixedBuffers--;
            }
            // A pull frees an output slot, so a new pass is queued to refill it.
            enqueueMixer();
            try {
            	lastOutputBufferGotAt = System.currentTimeMillis();
                // If interrupted, the interrupt flag is set again and null is returned.
                return output.getNextReadBuffer();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    public int getAudioJumps() {
        return audioJumps;
    }

    public boolean isTimeout() {
    	// True only after at least one pull: with the 2000 ms fallback, a last pull 2500 ms ago
    	// gives true.
    	return lastOutputBufferGotAt > 0 && System.currentTimeMillis() - lastOutputBufferGotAt > TIMEOUT_WAIT_MS;
    }
    
    /** Returns the number of buffers ahead that are available for a particular input track. */
    public long getFilledBufferCount(int trackIdx) {
    	CircularCache c = caches[trackIdx];
		// Distance from the read position to the write position, wrapped around: with capacity 80,
		// write 2 and read 78 give (2 + 80 - 78) % 80 = 4.
		return (c.getWritePosition() + audioCacheCapacity - c.getReadPosition()) % audioCacheCapacity;
	}
    
    public void close(){
        // Shutting down first makes enqueueMixer stop queueing passes while the caches close.
        executor.shutdown();
        output.close();
        int count = 0;
        for (CircularCache cache: caches) {
            cache.close();
            // Debug keys are numbered in the same order that logStatistics uses, so the matching
            // entries are removed.
            if(PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED){                
                PlayerOverlayInformationProvider.getInstance().removeInfoFromMap("AudioCache Input" + count + "Ahead");
                ++count;
            }            
        } 
        if(PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED){
            PlayerOverlayInformationProvider.getInstance().removeInfoFromMap("AudioCache OutputAhead");
        }
    }

    public void initialize(final EngineRenderTime expectedBufferTime){
        // Held on the output lock so the reset cannot interleave with a mixing pass that is
        // already running.
        synchronized (output) {
            if(LOG.isLoggable(Level.FINE)) LOG.fine("Initializing audio cache");
            this.expectedBufferTime = expectedBufferTime.getTime();
            lastOutputBufferGotAt = 0;
            wasPlaying = false;
            mixedBuffers = 0;
            inputAudioDrops = 0;
            audioJumps = 0;
            resetBuffers();
            if(PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED){
            	if (expectedBufferTime.getTime() > 0) {
            		PlayerOverlayInformationProvider.getInstance().removeInfoFromMap("Audio startup skip (ms)");
            	}
            }
        }
    }
    
    public Buffer getWriteToBuffer(final int trackId) throws InterruptedException {
        if(LOG.isLoggable(Level.FINER)) LOG.finer("Getting write to buffer for track " + trackId);
        // First producer step: the caller fills the returned buffer, then calls bufferWritten or
        // cancelBufferWrite with the same track id.
        return caches[trackId].getNextWriteBuffer();
    }

    public void bufferWritten(final int trackId) {
        if(LOG.isLoggable(Level.FINE)) LOG.fine("Buffer written for track " + trackId);
        // The commit happens first so that the pass queued next can see the new buffer, which may
        // complete a set across all tracks.
        caches[trackId].commitWrite();
        enqueueMixer();
    }

    private void resetBuffers(){        
        for(CircularCache cache : caches){
            cache.reset();
        }
        output.reset();
    }

    private void enqueueMixer() {
        // Unlocked early exit. It is checked again under the lock, so a stale read only costs a
        // no-op task. After close the executor takes no more passes.
        if (output.getWriteAheadCount() >= MAX_MIXED_BUFFERS || executor.isShutdown()) { // pessimistic
            return;
        }

        executor.submit(new Callable<Void>() {
            public Void call() throws InterruptedException {
                try {
                    logStatistics();
                    checkIfQueueNeedsMixing();
                } catch (RuntimeException | Error e) {
                    // Nothing reads the Future from submit, so a failed pass is logged here.
                    LOG.log(Level.SEVERE, "", e);
                }
                return null;
            }
        });
    }

    /**
     * Runs one mixing pass on the executor thread. Every early return leaves the chosen buffers
     * unread so a later pass retries, except the size-mismatch case, which moves mismatched tracks
     * past their buffers.
     */
    @SuppressWarnings("null")
    private void checkIfQueueNeedsMixing() throws InterruptedException {
        synchronized (output) {
            DebugUtilities.assertIsNotGuiThread();
            // Checked again under the lock, since passes queued earlier may have filled the output
            // after enqueueMixer looked.
            if (output.getWriteAheadCount() >= MAX_MIXED_BUFFERS) {
                return;
            }

            //check if all tracks have a buffer at the right time.
            long bestDiff = Long.MAX_VALUE;
            long worstDiff = 0;
            long bestTime = 0;
            int maxBufferSize = 0;
            boolean skipBuffer = false;
            boolean unbalancedBufferSize = false;

            // One track without a candidate stops the whole pass, because a mix needs a buffer
            // from every track at the same time.
            boolean readyToRead = true;
            for (int trackIndex = 0; trackIndex < caches.length; trackIndex++) {
                Buffer bestMatch = caches[trackIndex].findBestMatchingReadBuffer(expectedBufferTime);
                if (bestMatch == null) {
                    readyToRead = false;
                    break;
                }
                buffersForMixing[trackIndex] = bestMatch;

                int bufferLength = bestMatch.getLength();
                // The first track sets the reference length; any other length flags the set and
                // the largest wins. For example, lengths 3840, 1920 and 3840 flag the set with
                // 3840.
                if (maxBufferSize == 0) {
                    maxBufferSize = bufferLength;
                } else if (maxBufferSize != bufferLength) {
                    unbalancedBufferSize = true;
                    if (maxBufferSize < bufferLength) {
                        maxBufferSize = bufferLength;
                    }
                }

                // bestTime becomes the timestamp of the track closest to expectedBufferTime;
                // worstDiff keeps the largest in-tolerance gap for the jitter display.
                long diff = Math.abs(bestMatch.getTimeStamp() - expectedBufferTime);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestTime = bestMatch.getTimeStamp();
                }

                if (diff > JITTER_TOLERANCE) {
                    skipBuffer = true;
                } else if (diff > worstDiff) {
                    worstDiff = diff;
                }
            }

            if (!readyToRead) {
                return;
            }

          //discard the buffers whose size differs from the largest one.
            if (unbalancedBufferSize) {
                // Only the shorter buffers are handed to setLastReadBuffer, moving those tracks
                // past them, while the longest buffers stay for the next pass.
                for (int trackIndex = 0; trackIndex < caches.length; trackIndex++) {
                    Buffer bestMatch = buffersForMixing[trackIndex];
                    if (bestMatch == null) {
                        throw new AssertionError("cannot happen; right?");
                    }

                    if (bestMatch.getLength() != maxBufferSize) {
                        caches[trackIndex].setLastReadBuffer(bestMatch);
                    }
                }
                return; //try again later.
            }

            //if even the best buffer is off by more than the jitter tolerance, count a jump.
            if (bestDiff > JITTER_TOLERANCE) {
                audioJumps++;
            }

            if (skipBuffer) {
                // Resync on the closest track. Its own gap becomes zero, so at least one buffer
                // survives the loop below and playableBuffer is never null afterwards.
                expectedBufferTime = bestTime;

                for (int trackIndex = 0; trackIndex < caches.length; trackIndex++) {
                    Buffer bestMatch = buffersForMixing[trackIndex];
                    if (bestMatch == null) {
                        throw new AssertionError("cannot happen; right?");
                    }

                    if (Math.abs(bestMatch.getTimeStamp() - expectedBufferTime) > JITTER_TOLERANCE) {
                        if (!wasPlaying) {
                            // Before playback starts, the start time moves to one tolerance before
                            // this late track, and the pass then waits. For example, with the
                            // expected time at 100 ms and a track at 140 ms, the expected time
                            // becomes 114 ms.
                            expectedBufferTime = bestMatch.getTimeStamp() - JITTER_TOLERANCE;
                            if(PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED){
                                // The distance of this track from bestTime, the expected time
                                // before this resync.
                                double inputAudioSkips = (bestMatch.getTimeStamp() - bestTime) / 1000000f;
                                PlayerOverlayInformationProvider.getInstance().addInfoToMap("Audio startup skip (ms)", inputAudioSkips);
                            }    
                            return; //just wait for next set of buffers.
                        } else {
                            //skip this buffer and try again to mix next time around.
                            buffersForMixing[trackIndex] = null;
                            // Once playing, a late track is left out of this mix instead of
                            // shifting the others; its slot stays null, and createMixerInputs
                            // skips it.
                            inputAudioDrops++;
                        }
                    }
                }
            }

            if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED) {
                PlayerOverlayInformationProvider.getInstance().addInfoToMap("Audio jumps (#)/drops (#)/jitter (ms)", ""+audioJumps+"/"+inputAudioDrops+"/" + (worstDiff/1000000));
            }            

            // From here on, late tracks are dropped rather than moving the start time.
            wasPlaying = true;

            Buffer playableBuffer = null;
            for (int trackIndex = 0; trackIndex < caches.length; trackIndex++) {
                Buffer buffer = buffersForMixing[trackIndex];
                if (buffer != null) {
                    // Only buffers that are actually mixed are marked read; dropped tracks keep
                    // theirs for a later pass.
                    caches[trackIndex].setLastReadBuffer(buffer);
                    playableBuffer = buffer;
                }
            }

            
            // Bytes per frame come from the last kept buffer's channel count: 4 for stereo, 2
            // otherwise.
            int sampleSize = getChannelCount(playableBuffer) == 2 ? 4 : 2;
            // frames * 1e6 / 48 kHz gives the buffer duration in nanoseconds
            expectedBufferTime += (playableBuffer.getLength() / sampleSize) * 1000000L / 48L;

            final List<Input> inputs = createMixerInputs();
            // Inputs are built before the write slot is taken, so a failure while building them
            // leaves the output cache untouched.
            writeOutputBuffer(inputs);
        }
    }

    private List<Input> createMixerInputs() throws InterruptedException {
        if(LOG.isLoggable(Level.FINE)) LOG.finer("Mixing buffer");
        final List<Input> inputs = new LinkedList<Input>();
        // Channel slot counter for pans and audioLevels: a mono track takes one slot and a stereo
        // track two, so tracks [stereo, mono, stereo] use slots 0-1, 2 and 3-4.
        int currentMixerTrackNum = -1; // used only for pan and level
        for (int idx = 0; idx < caches.length; ++idx) {
            Buffer buffer = buffersForMixing[idx];
            if (buffer != null) {
                if(getChannelCount(buffer) == 2){
                    //stereo
                    // left
                    ++currentMixerTrackNum;
                    // Both sides share the same buffer; the left side takes the lower slot and the
                    // right side the next one.
                    final Input leftInput = InputFactory.createStereoInput(buffer, getPan(currentMixerTrackNum),
                            getAudioLevel(currentMixerTrackNum), AudioMixer.ChannelSelection.LEFT);
                    inputs.add(leftInput);
                    
                    //right
                    ++currentMixerTrackNum;                    
                    final Input rightInput = InputFactory.createStereoInput(buffer, getPan(currentMixerTrackNum),
                            getAudioLevel(currentMixerTrackNum), AudioMixer.ChannelSelection.RIGHT);
                    inputs.add(rightInput);                    
                } else{
                    //mono                    
                    ++currentMixerTrackNum;
                    inputs.add(InputFactory.createMonoInput(buffer, getPan(currentMixerTrackNum), getAudioLevel(currentMixerTrackNum)));                    
                }
            } else {
                // not ready
                ++currentMixerTrackNum;
                if(getChannelCount(caches[idx].peekNextReadBuffer()) == 2){
                    ++currentMixerTrackNum;
                }
            }
        }        
        return inputs;
    }

    private void writeOutputBuffer(final List<Input> inputs) throws InterruptedException {
        boolean committed = false;
        try {
            // The finally block returns this slot through cancelWrite whenever the commit is not
            // reached.
            Buffer writeTo = output.getNextWriteBuffer();
            mixer.getMixedStreamForStreams(writeTo, inputs.toArray(new Input[inputs.size()]));
            if(LOG.isLoggable(Level.FINE)) LOG.fine("Mixed buffer: " + writeTo.getTimeStamp());
            output.commitWrite();
            mixedBuffers++;
            committed = true;
        } catch (IOException e) {
            // An I/O failure in the mixer is logged and the pass ends quietly; the slot is
            // cancelled below and nothing is counted.
            LOG.log(Level.SEVERE, "", e);
        } catch (Exception e) {
            // Other failures end the pass with an Error carrying only the message, which the task
            // logs.
            throw new IllegalAccessError(e.getMessage());
        } finally {
            if (!committed) {
                if(LOG.isLoggable(Level.FINE)) LOG.finer("Audio write was cancelled");
                output.cancelWrite();
            }
        }
    }
    
    private static int getChannelCount(Buffer buffer){
        // Returns -1 when the buffer has no format, which the callers treat as not stereo because
        // they compare against 2.
        return buffer.getFormat() == null ? -1 : ((AudioFormat) buffer.getFormat()).getChannels();
    }
    
    /**
     * Returns the current audio level used on the output mixing.
     * @return
     */
    public float getAudioLevel(){
        // The master volume lives in the mixer, separate from the per-slot levels applied to each
        // input.
        return mixer.getMasterVolume();
    }    
    
    public float getAudioLevel(final int track){
        checkTrackID(track);
        return audioLevels[track];
    }
    
    /**
     * Levels are clamped to 0..1 before they are stored: 1.5 stores and returns 1.0, and -0.2
     * stores 0.0. The new value applies from the next mix.
     */
    public float setLevel(final int track, float audioLevel){
        checkTrackID(track);
        audioLevel = limitLevel(audioLevel);
        audioLevels[track] = audioLevel;
        return audioLevel;
    }    
    
    public AudioTrackSetting.Pan setPan(final int track, final AudioTrackSetting.Pan pan){
        checkTrackID(track);
        // Takes effect from the next mixing pass, which reads pans while building its inputs.
        pans[track] = pan;
        return pan;
    }
    
    public AudioTrackSetting.Pan getPan(final int track){
        checkTrackID(track);
        return pans[track];
    }

    private void checkTrackID(final int track) {
        // Slots 0 to 15 are valid, matching the sixteen-entry pan and level arrays.
        if((track >= 16) || (track < 0)){
            throw new IllegalArgumentException("Track index must be between 0 and 16, provided was " + track);
        }
    }
    
    
    private float limitLevel(float audioLevel){
        if(audioLevel < 0.0f){
            return 0.0f;
        }
        return (audioLevel > 1.0f ? 1.0f : audioLevel);
    }
    
    /**
     * Sets the current audio level for the output mixing.
     * @param audioLevel
     * @return
     */
    public float setAudioLevel( float audioLevel){        
        // Returns what the mixer reports after the set, not the argument, so any limiting inside
        // the mixer is visible to the caller.
        mixer.setMasterVolume(audioLevel);
        return mixer.getMasterVolume();
    }
    
    public void cancelBufferWrite(int track){
        if(LOG.isLoggable(Level.FINER)) LOG.finer("Cancel writing for track " + track);
        // Abandons the slot taken by getWriteToBuffer; no pass is queued because nothing new was
        // added.
        caches[track].cancelWrite();
    }
    
    private void logStatistics(){
        // Runs at the start of each queued pass and posts how far each cache's writes are ahead of
        // its reads.
        if(PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED){
            int count = 0;
            for(CircularCache c : caches){
                PlayerOverlayInformationProvider.getInstance().addInfoToMap("AudioCache Input" + count + "Ahead", c.getWriteAheadCount());
                count++;
            }
            PlayerOverlayInformationProvider.getInstance().addInfoToMap("AudioCache OutputAhead", output.getWriteAheadCount());

        }
    }
    
    void setAudioMixer(final AudioMixer mixer){
        // The next mixing pass uses whichever mixer is set here.
        this.mixer = mixer;
    }
    
    

    
}
