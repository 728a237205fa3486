/*
 * Record that names a quest definition by registry key, plus a first flag that defaults to false
 * when missing from data. matches() decides whether a reported completion qualifies.
 */
package de.seltavel.wover.story.impl.trigger;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.StoryTrigger;

import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public record QuestCompletedTrigger(ResourceKey<QuestDefinition> quest, boolean first) implements StoryTrigger {
    public static final MapCodec<QuestCompletedTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            QuestRegistry.KEY_CODEC.fieldOf("quest").forGetter(QuestCompletedTrigger::quest),
            Codec.BOOL.optionalFieldOf("first", false).forGetter(QuestCompletedTrigger::first)
    ).apply(i, QuestCompletedTrigger::new));

    /**
     * With first false, every completion matches. With first true, only a completion reported as
     * first matches: first=true with completionFirst=false returns false, and with
     * completionFirst=true returns true.
     */
    public boolean matches(boolean completionFirst) {
        return !first || completionFirst;
    }

    @Override
    public MapCodec<QuestCompletedTrigger> codec() {
        return CODEC;
    }
}
