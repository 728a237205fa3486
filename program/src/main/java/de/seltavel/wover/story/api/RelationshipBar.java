package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/**
 * Which relationship-bar family a bar belongs to: {@link #PUBLIC} or {@link #HIDDEN}.
 */
public enum RelationshipBar {
    PUBLIC,
    HIDDEN;

    /**
     * Serialized through WoverCodecs.enumOf like the other story enums.
     */
    public static final Codec<RelationshipBar> CODEC = WoverCodecs.enumOf(RelationshipBar.class);
}
