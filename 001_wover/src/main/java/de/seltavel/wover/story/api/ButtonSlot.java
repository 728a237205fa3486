package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/**
 * The kind of a button, which decides its place in the display order and its weight.
 */
public enum ButtonSlot {
    /**
     * Declaration order is the display order, because DISPLAY_ORDER compares ordinals. Reordering
     * moves buttons on screen. Weights scale score.
     */
    SMALLTALK(0.8),
    INFO(1.0),
    QUEST(1.2),
    CONTROL(1.2);

    public static final Codec<ButtonSlot> CODEC = WoverCodecs.enumOf(ButtonSlot.class);

    /**
     * How much a button of this kind counts when choosing what may vanish from a view.
     */
    private final double weight;

    ButtonSlot(double weight) {
        this.weight = weight;
    }

    public double weight() {
        return weight;
    }
}
