/*
 * Describes a story trigger tied to a quest's completion, decoded from a required quest key and an
 * optional first flag, and checks a reported completion against that flag.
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

/**
 * Another quest was completed.
 *
 * @param quest which quest completed
 * @param first whether the completion has to be the first time this
 *              quest completed
 */
@ApiStatus.Internal
public record QuestCompletedTrigger(
        ResourceKey<QuestDefinition> quest,
        boolean first
) implements StoryTrigger {
    /**
     * An omitted first field decodes as false, so by default every completion of the quest counts.
     */
    public static final MapCodec<QuestCompletedTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            QuestRegistry.KEY_CODEC.fieldOf("quest").forGetter(QuestCompletedTrigger::quest),
            Codec.BOOL.optionalFieldOf("first", false).forGetter(QuestCompletedTrigger::first)
    ).apply(i, QuestCompletedTrigger::new));

    /**
     * Only rejects a completion when first is required and this was not the first one; for example
     * first=true with wasFirst=false gives false.
     */
    public boolean matches(boolean wasFirst) {
        return !first || wasFirst;
    }

    @Override
    public MapCodec<QuestCompletedTrigger> codec() {
        return CODEC;
    }
}
