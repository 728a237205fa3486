package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/**
 * Where a memory lives.
 */
public enum MemoryScope {
	/** Shared history of the world. */
	WORLD,
	/** Personal knowledge of a player. */
	PLAYER;

	/**
	 * This uses the same enum codec helper as the other memory enums.
	 */
	public static final Codec<MemoryScope> CODEC = WoverCodecs.enumOf(MemoryScope.class);
}
