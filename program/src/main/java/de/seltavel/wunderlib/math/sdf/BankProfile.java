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

    /**
     * The bank as a ground profile: the flat strip starts past the bed, and the slope meets the
     * natural ground within {@code reach}.
     */
    public GroundProfile effective(double bedThickness) {
        return new GroundProfile(flat + bedThickness, new GroundProfile.Reach(0.0, reach), 2.0, noise);
    }

    /** How far from the stream edge the banks change the ground. */
    public double reach(double bedThickness) {
        return effective(bedThickness).maxReach();
    }

    /**
     * The ground height a column {@code edge} blocks off the stream is graded to, from the natural
     * height {@code ground}; {@link Integer#MIN_VALUE} beyond the reach. The bank stands one block
     * above {@code level}.
     */
    public int target(double level, double ground, double edge, double bedThickness, double noise) {
        GroundProfile p = effective(bedThickness);
        if (!(edge <= p.maxReach())) return Integer.MIN_VALUE;
        int bank = (int) Math.floor(level) + 1;
        return (int) Math.floor(p.surface(bank, ground, Math.max(edge, 0.0), p.flat(), p.maxReach(), noise) + 1e-9);
    }

    /** How much of the graded height a column takes: 1 on the flat strip, down to 0 at the reach. */
    public double weight(double level, double ground, double edge, double bedThickness) {
        GroundProfile p = effective(bedThickness);
        return p.fade((int) Math.floor(level) + 1, ground, Math.max(edge, 0.0), p.flat(), p.maxReach());
    }
}
