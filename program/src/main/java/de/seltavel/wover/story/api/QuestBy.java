package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/**
 * Who may fulfil a quest.
 *
 * <ul>
 *   <li>{@link #ANYONE} – anyone
 *   <li>{@link #SELF} – only itself
 * </ul>
 */
public enum QuestBy {
    ANYONE,
    SELF;

    /**
     * Datapacks can name only these constants. A new constant becomes decodable too.
     */
    public static final Codec<QuestBy> CODEC = WoverCodecs.enumOf(QuestBy.class);
}
