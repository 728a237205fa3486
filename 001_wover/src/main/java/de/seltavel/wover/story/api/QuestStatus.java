package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/**
 * The three states a player's quest can be in.
 */
public enum QuestStatus {
    /** Started, but not finished or failed yet. */
    ACTIVE,
    COMPLETED,
    FAILED;

    public static final Codec<QuestStatus> CODEC = WoverCodecs.enumOf(QuestStatus.class);
}
