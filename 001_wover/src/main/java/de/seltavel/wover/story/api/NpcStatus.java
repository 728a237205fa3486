package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/** The life cycle status of an NPC. */
public enum NpcStatus {
    UNSPAWNED,
    ALIVE,
    DOWNED,
    DEAD,
    SUSPENDED;

    public static final Codec<NpcStatus> CODEC = WoverCodecs.enumOf(NpcStatus.class);

    /** Whether the NPC is available, i.e. neither downed, dead nor suspended. */
    public boolean isAvailable() {
        // UNSPAWNED and ALIVE are the only available states.
        return this != DOWNED && this != DEAD && this != SUSPENDED;
    }
}
