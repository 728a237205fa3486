package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.Quests;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Advances a quest, optionally to a given stage.
 *
 * @param quest the quest to change
 * @param stage the stage to move to, or absent to move on to the next stage
 */
@ApiStatus.Internal
public record AdvanceQuestEffect(
        ResourceKey<QuestDefinition> quest,
        Optional<String> stage
) implements StoryEffect {
    /**
     * "quest" is required and "stage" may be omitted. A missing stage decodes to an empty
     * Optional, never null.
     */
    public static final MapCodec<AdvanceQuestEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            QuestRegistry.KEY_CODEC.fieldOf("quest").forGetter(AdvanceQuestEffect::quest),
            Codec.STRING.optionalFieldOf("stage").forGetter(AdvanceQuestEffect::stage)
    ).apply(i, AdvanceQuestEffect::new));

    @Override
    public MapCodec<AdvanceQuestEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // The stage Optional is passed on unchanged, so Quests.advance alone decides what an empty
        // stage leads to.
        Quests.advance(player, quest, stage);
    }
}
