/*
 * Holds one configurable noise pattern, decoded from data with defaults, and builds its
 * NoiseSource through a resolve context, so the seed comes from that context's path.
 */
package de.seltavel.wover.structure.api.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.NoiseSource;

/**
 * A noise pattern a rule can ask for: its kind, what it returns, its feature
 * size and its amplitude.
 */
public record MaterialNoise(
        NoiseSource.Kind kind,
        NoiseSource.Return returns,
        double scale,
        double amplitude
) {
    /**
     * When a key is missing, its default applies: simplex, F1 return, scale 8 and amplitude 1. A
     * scale outside 0.01 to 4096, or an amplitude outside 0 to 1000, fails decoding.
     */
    public static final Codec<MaterialNoise> CODEC = RecordCodecBuilder.create(i -> i.group(
            NoiseSource.Kind.CODEC.optionalFieldOf("type", NoiseSource.Kind.SIMPLEX).forGetter(MaterialNoise::kind),
            NoiseSource.Return.CODEC.optionalFieldOf("return", NoiseSource.Return.F1).forGetter(MaterialNoise::returns),
            Codec.doubleRange(0.01, MaterialFields.MAX_NOISE_SCALE).optionalFieldOf("scale", 8.0).forGetter(MaterialNoise::scale),
            Codec.doubleRange(0.0, 1000.0).optionalFieldOf("amplitude", 1.0).forGetter(MaterialNoise::amplitude)
    ).apply(i, MaterialNoise::new));

    /**
     * Only kind, returns and scale reach the source, and the salt comes from the context's path,
     * so identical settings under two branches give different patterns.
     */
    NoiseSource source(MaterialResolveContext ctx) {
        return ctx.noise(kind, returns, scale);
    }
}
