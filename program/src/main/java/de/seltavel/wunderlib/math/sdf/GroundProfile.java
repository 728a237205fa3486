package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * How built ground meets the natural ground: a platform of {@code flat} blocks at the platform
 * level, then a skirt that slopes to the natural height. The skirt runs {@code slope} blocks per
 * block of height difference, never less than {@code reach.min} and never more than
 * {@code reach.max}; {@code roughness} is how many blocks the noise moves its middle.
 */
public record GroundProfile(double flat, Reach reach, double slope, double roughness) {
    /** The shortest and the longest skirt, in blocks beyond the flat part. */
    public record Reach(double min, double max) {
        public static final Codec<Reach> CODEC = RecordCodecBuilder.<Reach>create(i -> i.group(
                Codec.doubleRange(0, 64).fieldOf("min").forGetter(Reach::min),
                Codec.doubleRange(0, 64).fieldOf("max").forGetter(Reach::max)
        ).apply(i, Reach::new)).validate(r -> r.min <= r.max ? DataResult.success(r)
                : DataResult.error(() -> "reach.min (" + r.min + ") is larger than reach.max (" + r.max + ")"));
    }

    public static final MapCodec<GroundProfile> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(0, 64).optionalFieldOf("flat", 2.0).forGetter(GroundProfile::flat),
            Reach.CODEC.optionalFieldOf("reach", new Reach(2.0, 8.0)).forGetter(GroundProfile::reach),
            Codec.doubleRange(0.25, 16).optionalFieldOf("slope", 2.0).forGetter(GroundProfile::slope),
            Codec.doubleRange(0, 8).optionalFieldOf("roughness", 1.0).forGetter(GroundProfile::roughness)
    ).apply(i, GroundProfile::new));

    public static final Codec<GroundProfile> CODEC = MAP_CODEC.codec();

    /** The farthest distance from the footprint that the ground is changed at. */
    public double maxReach() {
        return flat + reach.max;
    }

    /** How far from the footprint the skirt reaches to meet ground {@code height} blocks off. */
    public double reachFor(double height) {
        return flat + Math.clamp(Math.abs(height) * slope, reach.min, reach.max);
    }

    /** Where the skirt between {@code inner} and {@code outer} ends for that height difference. */
    private double end(int platform, double ground, double inner, double outer) {
        return Math.min(outer, inner + reachFor(ground - platform) - flat);
    }

    /**
     * The weight of the built ground at distance {@code d}: 1 up to {@code inner}, easing to 0
     * where the skirt ends.
     */
    public double fade(int platform, double ground, double d, double inner, double outer) {
        if (d <= inner) return 1.0;
        double end = end(platform, ground, inner, outer);
        if (d >= end) return 0.0;
        double t = (d - inner) / (end - inner);
        return 1.0 - t * t * (3.0 - 2.0 * t);
    }

    /**
     * The height of the skirt at distance {@code d}: the platform level up to {@code inner}, the
     * natural ground where the skirt ends, and a smooth slope between, moved by
     * {@code noise * roughness} in its middle.
     */
    public double surface(int platform, double ground, double d, double inner, double outer, double noise) {
        double w = fade(platform, ground, d, inner, outer);
        if (w <= 0.0 || w >= 1.0) return w >= 1.0 ? platform : ground;
        double h = ground + (platform - ground) * w + roughness * noise * 4.0 * w * (1.0 - w);
        return Math.clamp(h, Math.min(platform, ground), Math.max(platform, ground));
    }

    /** {@link #surface} as a whole block height, for a skirt that starts at the flat part. */
    public int surfaceY(int platform, int ground, double d, double extent, double noise) {
        return (int) Math.floor(surface(platform, ground, d, flat, extent, noise) + 1e-9);
    }
}
