package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/** What happens to a player body that can no longer be placed back. */
public enum LostBodyResponse {
	/** The player respawns. */
	RESPAWN,
	/** The player enters a downed state. */
	DOWNED;

	/**
	 * This uses the same enum codec helper as the memory enums.
	 */
	public static final Codec<LostBodyResponse> CODEC = WoverCodecs.enumOf(LostBodyResponse.class);
}
