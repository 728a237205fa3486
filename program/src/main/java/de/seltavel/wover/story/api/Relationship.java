package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import net.minecraft.util.Mth;

/**
 * The numeric relationship value. The value is clamped to {@literal [-100, 100]}.
 */
public final class Relationship {
    public static final int MIN = -100;
    public static final int MAX = 100;

    /** Not clamped, use {@link #CLAMPING_CODEC} where out of range values need to be tolerated. */
    public static final Codec<Integer> CODEC = Codec.intRange(MIN, MAX);
    /** Out of range values are clamped instead of rejected. */
    public static final Codec<Integer> CLAMPING_CODEC = Codec.INT.xmap(Relationship::clamp, Relationship::clamp);

    private Relationship() {
    }

    /**
     * Used by both directions of CLAMPING_CODEC.
     */
    public static int clamp(int value) {
        return Mth.clamp(value, MIN, MAX);
    }

    /** Adds to the relationship value, clamps the result and prevents overflow. */
    public static int add(int value, int delta) {
        // Widening to long stops wrap-around. For example, add(Integer.MAX_VALUE, 1) gives 100
        // instead of wrapping to a negative number and clamping to -100.
        return clamp((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, (long) value + delta)));
    }
}
