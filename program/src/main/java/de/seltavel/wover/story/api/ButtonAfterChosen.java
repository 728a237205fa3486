package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/** What happens to a button once it was chosen. */
public enum ButtonAfterChosen {
    HIDE,
    CHECK,
    KEEP;

    /**
     * Data names one of these three constants through this codec.
     */
    public static final Codec<ButtonAfterChosen> CODEC = WoverCodecs.enumOf(ButtonAfterChosen.class);
}
