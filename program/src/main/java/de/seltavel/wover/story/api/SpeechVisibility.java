package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/**
 * Who sees a line of speech as it plays.
 */
public enum SpeechVisibility {
    /** Seen by everyone around. */
    SHARED,
    /** Seen only by the addressed player. */
    PRIVATE;

    /**
     * Serialized through WoverCodecs.enumOf like the other story enums.
     */
    public static final Codec<SpeechVisibility> CODEC = WoverCodecs.enumOf(SpeechVisibility.class);
}
