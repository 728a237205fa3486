package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/** Where a memory is stored: one shared record for everyone, or one per player. */
public enum MemoryScope {
    /**
     * The codec covers exactly these constants, so renaming one changes how stored values are
     * read.
     */
    WORLD,
    PLAYER;

    public static final Codec<MemoryScope> CODEC = WoverCodecs.enumOf(MemoryScope.class);
}
