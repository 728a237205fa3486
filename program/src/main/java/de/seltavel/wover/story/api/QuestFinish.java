package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * One completion of a quest.
 *
 * @param player   the finisher
 * @param name     the player name at the time of the completion
 * @param time     the quest clock on finish
 * @param realTime the real time on finish
 */
public record QuestFinish(UUID player, String name, long time, long realTime) {
    /**
     * All fields are required. The player UUID is stored in string form, and realTime is stored
     * under the key "real".
     */
    public static final Codec<QuestFinish> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.STRING_CODEC.fieldOf("player").forGetter(QuestFinish::player),
            Codec.STRING.fieldOf("name").forGetter(QuestFinish::name),
            Codec.LONG.fieldOf("time").forGetter(QuestFinish::time),
            Codec.LONG.fieldOf("real").forGetter(QuestFinish::realTime)
    ).apply(i, QuestFinish::new));
}
