package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/**
 * The state of an NPC in the story.
 */
public enum NpcStatus {
    /** Not in the world yet. */
    UNSPAWNED,

    /** In the world and can be met. */
    ALIVE,

    /** On the ground, recoverable. */
    DOWNED,

    /** Gone for good. */
    DEAD,

    /** Parked; not available until its status changes again. */
    SUSPENDED;

    public static final Codec<NpcStatus> CODEC = WoverCodecs.enumOf(NpcStatus.class);

    /** Whether the NPC is neither downed, dead nor suspended. */
    public boolean isAvailable() {
        // Only UNSPAWNED and ALIVE count as available. A new constant counts as available unless
        // it is excluded here.
        return this != DOWNED && this != DEAD && this != SUSPENDED;
    }
}
