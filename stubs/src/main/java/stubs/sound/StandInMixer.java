/*
 * Stand-in for a sound device: a mixer offering any number of SourceDataLines for 16-bit signed
 * little-endian PCM at 48 kHz, mono or stereo, the formats the project opens. Nothing is played;
 * see StandInSourceDataLine.
 */
package stubs.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Only playback is offered: there are no capture lines, and synchronize throws as the Mixer
 * contract allows when syncing is unsupported; open only sets a flag, and getLine picks the first
 * requested format with a positive rate and frame size, since AudioFormat matching treats
 * AudioSystem.NOT_SPECIFIED as a wildcard.
 */
public final class StandInMixer extends StandInLine implements Mixer {

    static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "stand-in",
            "Consumes audio at the real rate without playing it", "1.0") {
    };

    private static final AudioFormat[] FORMATS = createFormats();
    private static final DataLine.Info SOURCE_INFO = new DataLine.Info(SourceDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    private static final Line.Info MIXER_INFO = new Line.Info(Mixer.class);

    private final List<StandInSourceDataLine> openLines = new CopyOnWriteArrayList<>();
    private volatile boolean open;

    private static AudioFormat[] createFormats() {
        return new AudioFormat[] {new AudioFormat(48000f, 16, 1, true, false), new AudioFormat(48000f, 16, 2, true, false)};
    }

    /** A format this mixer can play: supported and with a known rate, so it can be paced. */
    static boolean isPlayable(AudioFormat format) {
        return format != null && SOURCE_INFO.isFormatSupported(format) && format.getSampleRate() > 0
                && format.getFrameSize() > 0;
    }

    static DataLine.Info sourceInfo() {
        return SOURCE_INFO;
    }

    void lineOpened(StandInSourceDataLine line) {
        openLines.add(line);
    }

    void lineClosed(StandInSourceDataLine line) {
        openLines.remove(line);
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {SOURCE_INFO};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    /** Supported when the requested info matches the line this mixer offers. */
    @Override
    public boolean isLineSupported(Line.Info info) {
        return info != null && info.matches(SOURCE_INFO);
    }

    @Override
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        AudioFormat format = null;
        if (info instanceof DataLine.Info) {
            for (AudioFormat f : ((DataLine.Info) info).getFormats()) {
                if (isPlayable(f)) {
                    format = f;
                    break;
                }
            }
        }
        return new StandInSourceDataLine(this, format);
    }

    /** Any number of lines. */
    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        return openLines.toArray(new Line[0]);
    }

    @Override
    public Line[] getTargetLines() {
        return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return MIXER_INFO;
    }

    @Override
    public void open() {
        open = true;
    }

    /** Closes the mixer and every line open on it. */
    @Override
    public void close() {
        for (StandInSourceDataLine line : openLines) {
            line.close();
        }
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }
}
