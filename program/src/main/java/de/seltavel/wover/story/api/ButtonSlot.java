package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/** The kind of a button, each with its own weight. */
public enum ButtonSlot {
    /**
     * Smalltalk weighs least; quest and control share the top weight.
     */
    SMALLTALK(0.8),
    INFO(1.0),
    QUEST(1.2),
    CONTROL(1.2);

    public static final Codec<ButtonSlot> CODEC = WoverCodecs.enumOf(ButtonSlot.class);

    private final double weight;

    ButtonSlot(double weight) {
        this.weight = weight;
    }

    /** The weight of this slot. */
    public double weight() {
        return this.weight;
    }
}
