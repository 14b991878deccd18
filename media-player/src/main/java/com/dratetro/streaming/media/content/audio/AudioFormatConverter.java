/*
 * Converts audio format descriptions both ways between JMF's format class and the Java Sound
 * format class, using two static methods on a class that cannot be instantiated; sample rate,
 * sample size, channel count and byte order are carried across.
 */
package com.dratetro.streaming.media.content.audio;

import javax.media.Format;
import javax.sound.sampled.AudioFormat;

/**
 * Container of utilities for converter AudioFormats.
 */
public final class AudioFormatConverter {

    /**
     * Will convert JMF AudioFormat to JDK Sampled AudioFormat
     * @param mediaFormat
     * @return
     */
    public static AudioFormat convertMediaFormatToSoundFormat(Format mediaFormat) {
        // A null argument also fails this instanceof test, so it is rejected here too.
        if (!(mediaFormat instanceof javax.media.format.AudioFormat)) {
            throw new IllegalArgumentException("Not an AudioFormat");
        }
        javax.media.format.AudioFormat audioFormat = (javax.media.format.AudioFormat) mediaFormat;
        float sampleRate = (float) audioFormat.getSampleRate();
        int sampleSizeInBits = audioFormat.getSampleSizeInBits();
        int channels = audioFormat.getChannels();
        // Any signedness other than SIGNED, including an unspecified one, becomes unsigned;
        // likewise any byte order other than BIG_ENDIAN becomes little-endian.
        boolean isSigned = audioFormat.getSigned() == javax.media.format.AudioFormat.SIGNED;
        boolean isBigEndian = audioFormat.getEndian() == javax.media.format.AudioFormat.BIG_ENDIAN;

        return new AudioFormat(sampleRate, sampleSizeInBits, channels, isSigned, isBigEndian);
    }
    
    /**
     * Will convert JDK Sampled AudioFormat to JMF AudioFormat
     */
    public static javax.media.format.AudioFormat convertSoundFormatToMediaFormat(AudioFormat format) {
        if (format == null) {
            throw new IllegalArgumentException("Not an AudioFormat");
        }
        // The encoding is always set to LINEAR and the signedness always to SIGNED, whatever the
        // source format states.
        String encoding = javax.media.format.AudioFormat.LINEAR;
        double rate = format.getSampleRate();
        int sampleSizeInBits = format.getSampleSizeInBits();
        int channels = format.getChannels();
        int endian = format.isBigEndian() ? javax.media.format.AudioFormat.BIG_ENDIAN : javax.media.format.AudioFormat.LITTLE_ENDIAN;
        int signed = javax.media.format.AudioFormat.SIGNED;

        return new javax.media.format.AudioFormat(encoding, rate, sampleSizeInBits, channels, endian, signed);
    }
    
    /**
     * Ctor
     */
    private AudioFormatConverter() {
        // Disabled
    }
    
}
