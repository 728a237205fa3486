package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wunderlib.core.api.codec.WunderCodecs;

/**
 * Which relationship-bar family a bar belongs to: {@link #PUBLIC} or {@link #HIDDEN}.
 */
public enum RelationshipBar {
    PUBLIC,
    HIDDEN;

    /**
     * Serialized through WunderCodecs.enumOf like the other story enums.
     */
    public static final Codec<RelationshipBar> CODEC = WunderCodecs.enumOf(RelationshipBar.class);
}
