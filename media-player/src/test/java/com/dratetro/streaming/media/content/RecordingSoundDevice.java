/*
 * Acts as a sound device provider that hands out the mixers of StandInMixerProvider wrapped in
 * proxies, so every byte the program writes to a line from those mixers is also copied into a
 * shared buffer. Mixer info is passed straight through, getMixer wraps the mixer, and the mixer's
 * proxy wraps every line it returns from getLine. A test first calls record, which empties the
 * buffer and turns copying on, and later reads the copy with written; all three share the class
 * lock, so a write never lands halfway through a reset or a read.
 */
package com.dratetro.streaming.media.content;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

import stubs.sound.StandInMixerProvider;

/**
 * The stand-in sound device, keeping a copy of what the program writes to its lines. Listed in the
 * tests' META-INF/services; a test that observes the audio makes it the default provider of lines
 * (system property javax.sound.sampled.SourceDataLine).
 */
public final class RecordingSoundDevice extends MixerProvider {

    /**
     * The device every call is forwarded to; this class only adds the copying.
     */
    private static final MixerProvider DEVICE = new StandInMixerProvider();
    private static final ByteArrayOutputStream WRITTEN = new ByteArrayOutputStream();
    /**
     * False until the first record call, so writes made before any test asks for audio are
     * dropped.
     */
    private static boolean recording;

    @Override
    public Mixer.Info[] getMixerInfo() {
        return DEVICE.getMixerInfo();
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) recorder(Mixer.class, DEVICE.getMixer(info));
    }

    /** Wraps the mixer, or a line it hands out, so that what is written to a line is kept. */
    private static Object recorder(Class<?> type, Object target) {
        // A dynamic proxy implementing exactly the one interface given, so a wrapped object can be
        // used only as a Mixer or a SourceDataLine.
        return Proxy.newProxyInstance(RecordingSoundDevice.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    Object result;
                    try {
                        result = method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the cause so callers see the delegate's own exception, not the
                        // reflection wrapper.
                        throw e.getCause();
                    }
                    if (method.getName().equals("getLine")) {
                        // Each line handed out is wrapped in turn, which is how writes to it reach
                        // keep.
                        return recorder(SourceDataLine.class, result);
                    }
                    if (method.getName().equals("write")) {
                        // The arguments of write are data, offset and length, and its result is
                        // the number of bytes the line took, so only the bytes actually accepted
                        // are copied.
                        keep((byte[]) args[0], (Integer) args[1], (Integer) result);
                    }
                    return result;
                });
    }

    /**
     * Synchronized with record and written so a copy cannot interleave with a reset or a read of
     * the buffer.
     */
    private static synchronized void keep(byte[] data, int offset, int length) {
        if (recording) {
            WRITTEN.write(data, offset, length);
        }
    }

    /** Forgets what was kept, and keeps what is written from now on. */
    static synchronized void record() {
        // Reset before recording is switched on, so the buffer holds only writes made after this
        // call.
        WRITTEN.reset();
        recording = true;
    }

    /** What was written to the lines since {@link #record()}. */
    static synchronized byte[] written() {
        return WRITTEN.toByteArray();
    }
}
