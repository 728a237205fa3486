package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/**
 * Which piece of a catalogued thing something is.
 */
public enum Role {
    MAIN,
    WALL,
    ITEM,
    ENTITY_TYPE;

    /**
     * Built with WoverCodecs.enumOf, like the other enums of this package.
     */
    public static final Codec<Role> CODEC = WoverCodecs.enumOf(Role.class);
}
