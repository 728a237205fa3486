package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/**
 * Who may complete a quest criterion.
 */
public enum QuestBy {
    /** Completed by anyone. */
    ANYONE,
    /** Only the player who also picked the quest up. */
    SELF;

    public static final Codec<QuestBy> CODEC = WoverCodecs.enumOf(QuestBy.class);
}
