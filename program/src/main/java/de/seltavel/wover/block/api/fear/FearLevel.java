package de.seltavel.wover.block.api.fear;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/** How strongly animals fear a block: they keep away from afraid blocks and flee terrifying ones. */
public enum FearLevel {
    AFRAID,
    TERRIFIED;

    public static final Codec<FearLevel> CODEC = WoverCodecs.enumOf(FearLevel.class);
}
