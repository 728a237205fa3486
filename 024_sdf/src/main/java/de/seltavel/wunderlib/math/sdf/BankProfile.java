package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * How the ground beside a {@link BStream} is graded into its banks: a flat strip of {@code flat}
 * blocks off the stream edge at the bank level, then a slope that meets the natural ground within
 * {@code reach} blocks, broken up by {@code noise}. A stream only carries it; the grading is done
 * by the structure code that reads {@link BStream#banks()}.
 */
public record BankProfile(double flat, double reach, double noise) {
    public static final Codec<BankProfile> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.doubleRange(0, 64).optionalFieldOf("flat", 1.0).forGetter(BankProfile::flat),
            Codec.doubleRange(0, 64).optionalFieldOf("reach", 6.0).forGetter(BankProfile::reach),
            Codec.doubleRange(0, 16).optionalFieldOf("noise", 0.0).forGetter(BankProfile::noise)
    ).apply(i, BankProfile::new));
}
