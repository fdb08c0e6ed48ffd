package soundstub;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in sound device for machines without a sound card (not part of the product).
 * Registered through META-INF/services; it offers one mixer whose source data line consumes PCM
 * at the rate of its format instead of sending it to speakers.
 */
public class StubMixerProvider extends MixerProvider {

    private static final StubMixer MIXER = new StubMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {StubMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == StubMixer.INFO) return MIXER;
        throw new IllegalArgumentException("Unknown mixer: " + info);
    }
}
