/*
 * Lists the three lifecycle states of a quest's progress, serialized through WoverCodecs.enumOf.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

public enum QuestStatus {
    ACTIVE,
    COMPLETED,
    FAILED;

    public static final Codec<QuestStatus> CODEC = WoverCodecs.enumOf(QuestStatus.class);
}
