package com.dratetro.streaming.media.content.audio;

import com.dratetro.streaming.media.content.engine.PlayerOverlayInformationProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;

/**
 * Utility class that does the mixing of audio data with some minor control of volume.
 * It is very important to have volumes correct and most if not all plug-ins will use it regardless.
 */
public class AudioMixer {

    private static final Logger LOG = Logger.getLogger(AudioMixer.class.getName());

    /**
     * Selects which half of an interleaved stereo input readBuffer takes its sample from.
     */
    public enum ChannelSelection {
        LEFT, RIGHT;
    }

    /// our common mixer. lazily loaded up.
    private ClientMixer mixer = null;

    /// support for the debug overlay we can now log drop frames as they occur
    private int audioDropFrames = 0;
    
    /// need to have a common buffer size between all our engines to simplify mixing
    public static final int BUFFER_SIZE = 9216;
    
    public float getMasterVolume() {
        return masterVolume;
    }

    public void setMasterVolume(float masterVolume) {
        // Clamped to the range 0 to 1.
        masterVolume = limitLevel(masterVolume);
        this.masterVolume = masterVolume;
    }

    /// how to scale all inputs
    private float masterVolume = 0.75f;
    
    private final ArrayList<Input> leftBuffers = new ArrayList<Input>();
    private final ArrayList<Input> rightBuffers = new ArrayList<Input>();
    private final ArrayList<Input> centerBuffers = new ArrayList<Input>();

    /**
     * Two-byte scratch holding one 16-bit sample, reused for both reads and writes. It is shared,
     * so it is used only inside the synchronized block.
     */
    private final byte[] monoBuffer = new byte[2];

    /**
     * This creates a mixed stream of value merging the wave form streams
     * into a single stereo output.
     * @param target the buffer to fill with new data
     *
     * @param input
     *            the streams of audio to mix
     * @return an input stream with the mixed output
     */
    public Buffer getMixedStreamForStreams(final Buffer target, final Input... input) throws IOException {

        // Serialises mixes because the three lists and monoBuffer are instance state shared by
        // every call.
        synchronized (this.centerBuffers) {
        
            if (this.mixer == null) {
                this.mixer = ClientMixer.getInstance();
            }

            // make sure we only give fully counted buffers.
            for (Input i : input) {
                // A frame count of -1 marks an input whose frames have not been counted.
                if (i.getFramesCount() == -1) {
                    throw new IllegalArgumentException("Input without data provided");
                }
            }

            long now = System.nanoTime();

            // ensure we have enough room for each input otherwise sound will be corrupted!
            if (input.length > 16) {
                throw new IllegalArgumentException("Does not support more than 16 channels");
            }

            int frameCount = 0;
            long startTime = 0;
            
            // no inputs: produce a default sized buffer of silence
            if (input.length == 0) {
                LOG.fine("Mixing zero channels!");
                if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED) {
                    PlayerOverlayInformationProvider.getInstance().addInfoToMap("Audio Drops", ++this.audioDropFrames);
                }
                // 4 bytes per 16 bit stereo frame
                frameCount = BUFFER_SIZE / 4;
                startTime = 0;
            } else {
                // The first input fixes the frame count and timestamp, and every other input must
                // match the count.
                frameCount = input[0].getFramesCount();
                startTime = input[0].getBuffer().getTimeStamp();
            }
            
            this.leftBuffers.ensureCapacity(input.length);
            this.leftBuffers.clear();
            this.rightBuffers.ensureCapacity(input.length);
            this.rightBuffers.clear();
            this.centerBuffers.ensureCapacity(input.length);
            this.centerBuffers.clear();

            AudioFormat outputFormat = null;

            byte[] outBuffer = (byte[]) target.getData();
            // Output is 16-bit stereo at 4 bytes per frame, for example 2304 frames to 9216 bytes.
            // The target's array is reused only when it is exactly that size.
            if (outBuffer == null || outBuffer.length != frameCount * 2 * 2) {
                outBuffer = new byte[frameCount * 2 * 2]; 
                target.setLength(frameCount * 2 * 2); // This is not the same thing as setData();
            }

            boolean iseom = false;

            // verify frame count and data content!
            for (Input inputItem : input) {
                if (inputItem.getFramesCount()  != frameCount ) {
                    throw new IllegalArgumentException("unbalanced buffer frame count for mix input");
                }
                if (inputItem.getBuffer().getData() == null) {
                    throw new IllegalArgumentException("Input contains Buffer without Data!");
                }
                if (inputItem.getBuffer().isEOM()){
                    iseom = true;
                }
            }

            for (int i = 0; i < input.length; i++) {

                final Buffer currentItem = input[i].getBuffer();

                final Format format = currentItem.getFormat();

                final javax.sound.sampled.AudioFormat sampleFormat = AudioFormatConverter.convertMediaFormatToSoundFormat(format);

                // channels actually sent. our client source will set
                // the channels to two but only transmit one if it is really mono!
                if (sampleFormat.getChannels() > 2) {
                    throw new IllegalArgumentException("Audio has more than the supported stereo channels");
                }
                if (sampleFormat.getChannels() == 2 && !input[i].isStereo() ) {
                    throw new IllegalArgumentException("Audio has 2 channels, but a non-stereo input information was used");
                }
                if (sampleFormat.getChannels() < 1) {
                    throw new IllegalArgumentException("Audio has no channels");
                }
                
                if (sampleFormat.isBigEndian()) {
                    /*
                     * the code below is very Little Endian way of reading the
                     * bytes into a short.
                     */
                    throw new IllegalArgumentException("Channel " + i + " is not Little Endian!");
                }

                final float sampleRate = sampleFormat.getSampleRate();

                // The first input fixes the output rate and sample size; later inputs with a
                // different rate or size throw.
                if (outputFormat == null) {
                    // set it up from input to output as each stream is the same.
                    outputFormat = new AudioFormat( AudioFormat.LINEAR, sampleRate, sampleFormat.getSampleSizeInBits(), 2, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED );
                } else if (outputFormat.getSampleRate() != sampleRate
                        || outputFormat.getSampleSizeInBits() != sampleFormat.getSampleSizeInBits()) {
                    throw new IllegalArgumentException("Channel " + i
                            + " does not have the same sample rate or bit size as the previous channels");
                }

                // we always mix stereo :)
                switch (input[i].getPan()) {
                case LEFT:
                    this.leftBuffers.add(input[i]);
                    break;
                case RIGHT:
                    this.rightBuffers.add(input[i]);
                    break;
                case CENTER:
                    this.centerBuffers.add(input[i]);
                    break;
                default:
                    throw new IllegalStateException("Unknown enum value for panning");
                }
            }

            Input[] leftArray = this.leftBuffers.toArray(new Input[this.leftBuffers.size()]);
            Input[] rightArray = this.rightBuffers.toArray(new Input[this.rightBuffers.size()]);
            Input[] centerArray = this.centerBuffers.toArray(new Input[this.centerBuffers.size()]);

            int firstInputIndex = 0;
            int firstOutputIndex = 0;

            int leftIndex;
            int rightIndex;

            // clean out our buffer it might have residual data.
            Arrays.fill( this.monoBuffer, (byte) 0 );

            for (int frameIndex = firstInputIndex; frameIndex < frameCount; frameIndex++) {

                // move to next frame; right sample follows the left one
                leftIndex = ( firstOutputIndex + frameIndex * 2 * 2 );
                rightIndex = leftIndex + 2;

                int left = 0;
                int right = 0;
                
                for (int i = 0; i < leftArray.length; i++) {
                    final Input channel = leftArray[i];
                    // The return value is ignored. Past the input's length, monoBuffer keeps the
                    // previous sample and that sample is mixed again.
                    readBuffer( this.monoBuffer, channel, frameIndex );  
                    
                    final int currentLeft = bytesToInt( this.monoBuffer );
                    // The compound assignment truncates each float term to int. Example: 1000 *
                    // 0.5 * 0.75 adds 375.
                    left += ( currentLeft * channel.getLevel() * this.masterVolume); 
                }

                for (int i = 0; i < rightArray.length; i++) {
                    final Input channel = rightArray[i];
                    readBuffer( this.monoBuffer, channel, frameIndex );                    

                    final int currentRight = bytesToInt( this.monoBuffer );
                    right += ( currentRight * channel.getLevel() * this.masterVolume );
                } 

                for (int i = 0; i < centerArray.length; i++) {
                    final Input channel = centerArray[i];
                    readBuffer( this.monoBuffer , channel, frameIndex );
                    
                    final int currentMono = bytesToInt( this.monoBuffer );
                    right += ( currentMono * channel.getLevel() * this.masterVolume);
                    left += ( currentMono * channel.getLevel() * this.masterVolume);
                }

                // assign the 16 bit short to two bytes of the buffer.
                byte[] toBytesTarget = this.monoBuffer;
                // Each side is averaged over the inputs feeding it, with centre inputs counted on
                // both sides. Example: left 1000 and centre 2000 at level 1 and master 0.75 give
                // (750 + 1500) / 2 = 1125.
                int divisor = leftArray.length + centerArray.length;
                if (divisor == 0) {
                    // just to make sure we can't accidentially give a /0 error later!
                    divisor = 1;
                }
                left /= divisor;
                // toBytes keeps only the low 16 bits, so a sum outside the short range wraps.
                toBytesTarget = toBytes(left, toBytesTarget);
                outBuffer[leftIndex++] = toBytesTarget[0];
                outBuffer[leftIndex++] = toBytesTarget[1];
                
                divisor = rightArray.length + centerArray.length; 
                if (divisor == 0) {
                    // just to make sure we can't accidentially give a /0 error later!
                    divisor = 1;
                }
                right /= divisor;
                toBytesTarget = toBytes(right, toBytesTarget);
                outBuffer[rightIndex++] = toBytesTarget[0];
                outBuffer[rightIndex++] = toBytesTarget[1];

            }

            LOG.fine("Mixer Duration: "+(System.nanoTime()-now));

            // have to be set again. Or otherwise resetting via source stream lose the event flags!
            if (iseom) {
                // Replaces all flags, so any other flags on the target are cleared.
                target.setFlags(javax.media.Buffer.FLAG_EOM);
            } else {
                target.setFlags(0);
            }
            target.setFormat(outputFormat);
            target.setData(outBuffer);
            target.setTimeStamp(startTime);
            target.setLength(outBuffer.length);

            // Clearing drops the references to this call's inputs.
            this.leftBuffers.clear();
            this.rightBuffers.clear();
            this.centerBuffers.clear();                
        }

        return target;
        
    }

    private static int readBuffer(byte[] monoBuffer, Input sndInput, int frameIndex) throws IOException {
        boolean interleaved = sndInput.isStereo();
        // A mono input uses 2 bytes per frame. A stereo input uses 4, with the right sample at
        // offset 2.
        int byteIndex = frameIndex * 2;
        
        if (interleaved) {
            byteIndex = frameIndex * 4;
            if (sndInput.getSide() == ChannelSelection.RIGHT) {
                byteIndex +=2;
            }
        }
        
        // get data 
        byte[] data = ((byte[])sndInput.getBuffer().getData());
        // Checked against the buffer's declared length, not the array length. Out of range, the
        // method returns -1 and leaves monoBuffer untouched.
        if (byteIndex+1 < sndInput.getBuffer().getLength()) {
            monoBuffer[0] = data[byteIndex];
            monoBuffer[1] = data[byteIndex+1];
            return 2;
        } else {
            return -1;
        }
    }

    /**
     * Converts 2 bytes in Little Endian format, representing a 16bit short, to an integer.
     * @param b the 2 bytes to convert
     * @return the integer value of the 16bit short
     */
    protected static int bytesToInt(byte b[]) {
        // The high byte is sign-extended and the low byte is masked. Example: {0x00, 0xFF} gives
        // -256.
        return b[1] << 8 | b[0] & 0xFF;
    }

    /**
     * Will turn a 16bit short value into a little endian 2 byte array
     * @param n the int value to convert into 2 bytes
     * @return a byte array
     */
    protected static byte[] toBytes(int n,byte[] toByteTarget) {
      // Example: -256 becomes {0x00, 0xFF}; bits above 16 are dropped.
      byte b1=(byte)(n&0xff);
      byte b2=(byte)(n>>8);
      assert(toByteTarget.length==2);
      toByteTarget[0]=b1;
      toByteTarget[1]=b2;
      return toByteTarget;
    }
    
    /**
     * Microphones that are too loud or other odd cases can cause the volume to be set higher than 
     * the limit causing the loss of quality.
     * 
     * @param audioLevel
     * @return audioLevel restricted to 0-1 range
     */
    public static float limitLevel(float audioLevel) {
        // NaN fails both comparisons and is returned unchanged.
        if (audioLevel < 0) {
            audioLevel = 0;
        }
        if (audioLevel > 1) {
            audioLevel = 1;
        }
        return audioLevel;
    }

}
