package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/** Which mobs may spawn on a block: left to the block's default, always, only ocelots and parrots, or none. */
public enum ValidSpawn {
    NONE,
    ALWAYS,
    OCELOT_OR_PARROT,
    NEVER;

    public static final Codec<ValidSpawn> CODEC = WoverCodecs.enumOf(ValidSpawn.class);
}
