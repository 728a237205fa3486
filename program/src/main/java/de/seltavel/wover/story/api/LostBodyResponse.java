/*
 * Lists two response choices, RESPAWN and DOWNED, with a codec built by WoverCodecs.enumOf.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

public enum LostBodyResponse {
    RESPAWN,
    DOWNED;

    public static final Codec<LostBodyResponse> CODEC = WoverCodecs.enumOf(LostBodyResponse.class);
}
