/*
 * Starts the quest named by its registry key for the acting player by calling Quests.start when
 * the effect is applied.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.Quests;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/** Chains into another quest for the acting player. */
@ApiStatus.Internal
public record StartQuestEffect(ResourceKey<QuestDefinition> quest) implements StoryEffect {

    /**
     * The only field, "quest", is required and decoded through QuestRegistry.KEY_CODEC; data
     * without it fails to decode.
     */
    public static final MapCodec<StartQuestEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            QuestRegistry.KEY_CODEC.fieldOf("quest").forGetter(StartQuestEffect::quest)
    ).apply(i, StartQuestEffect::new));

    @Override
    public MapCodec<StartQuestEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // The effect context is unused; only the acting player and the quest key reach
        // Quests.start.
        Quests.start(player, quest);
    }
}
