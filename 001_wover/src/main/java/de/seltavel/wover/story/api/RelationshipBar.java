package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/** Whether a relationship is shown publicly or hidden. */
public enum RelationshipBar {
    /**
     * Stored and read through the enum codec.
     */
    PUBLIC,
    HIDDEN;

    /**
     * Serialized by WoverCodecs.enumOf.
     */
    public static final Codec<RelationshipBar> CODEC = WoverCodecs.enumOf(RelationshipBar.class);
}
