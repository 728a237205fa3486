package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/**
 * Whether a {@link SpeechLine} stays with the player who occasioned it, or is
 * heard by everyone.
 */
public enum SpeechVisibility {
    /** Heard by anyone nearby. */
    SHARED,
    /** Told to the one player it concerns. */
    PRIVATE;

    /**
     * Both constants can be written in a SpeechLine's visibility field through this codec.
     */
    public static final Codec<SpeechVisibility> CODEC = WoverCodecs.enumOf(SpeechVisibility.class);
}
