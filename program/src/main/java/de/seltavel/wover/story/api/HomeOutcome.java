package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * How suitable a house is.
 *
 * <p>Ordered lowest first, so "is this at least the minimum" is an {@code ordinal()} compare.
 *
 * @see HomeCheck
 */
public enum HomeOutcome implements StringRepresentable {
    /** No home. */
    NOT_SUITABLE("not_suitable"),

    /** A home. */
    MINIMUM("minimum"),

    /** Above what was asked. */
    EXCEEDED("exceeded");

    public static final Codec<HomeOutcome> CODEC = StringRepresentable.fromEnum(HomeOutcome::values);

    private final String id;

    HomeOutcome(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    /** Is this outcome at least the given one. */
    public boolean atLeast(HomeOutcome other) {
        // Relies on the declaration order, so new constants must keep the lowest-first order. The
        // codec writes ids, so reordering does not change saved values.
        return ordinal() >= other.ordinal();
    }
}
