package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/**
 * What happens to a button after it was chosen.
 */
public enum ButtonAfterChosen {
    /**
     * Hide the button once it was chosen.
     */
    HIDE,
    /**
     * Keep, but add a check mark.
     */
    CHECK,
    /**
     * Keep unchanged.
     */
    KEEP;

    /**
     * CHECK is the default in both the codec and ButtonBuilder.
     */
    public static final Codec<ButtonAfterChosen> CODEC = WoverCodecs.enumOf(ButtonAfterChosen.class);
}
