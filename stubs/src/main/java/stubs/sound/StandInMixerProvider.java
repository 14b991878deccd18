/*
 * Stand-in for a sound device: the machines this project is built and tested on have no sound
 * card. This provider offers one mixer whose lines consume audio at the real rate of their format.
 */
package stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Listed in META-INF/services/javax.sound.sampled.spi.MixerProvider, so AudioSystem finds it.
 */
public final class StandInMixerProvider extends MixerProvider {

    private static final StandInMixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {StandInMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(StandInMixer.INFO)) {
            return MIXER;
        }
        throw new IllegalArgumentException("Mixer not supported by this provider: " + info);
    }
}
