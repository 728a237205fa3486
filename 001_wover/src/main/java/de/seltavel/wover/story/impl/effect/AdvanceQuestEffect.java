/*
 * A story effect that advances one quest for the player, optionally toward a named stage. It is
 * decoded from a map with a required "quest" key and an optional "stage" string. On apply it hands
 * the player, the quest key and the stage to Quests.advance. It does no checks of its own, so any
 * rules about a missing stage or an unknown quest live in Quests.
 */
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

/** Advances a quest, optionally naming a stage. */
@ApiStatus.Internal
public record AdvanceQuestEffect(ResourceKey<QuestDefinition> quest, Optional<String> stage) implements StoryEffect {
    public static final MapCodec<AdvanceQuestEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    QuestRegistry.KEY_CODEC.fieldOf("quest").forGetter(AdvanceQuestEffect::quest),
                    Codec.STRING.optionalFieldOf("stage").forGetter(AdvanceQuestEffect::stage))
            .apply(i, AdvanceQuestEffect::new));

    @Override
    public MapCodec<AdvanceQuestEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // The stage is passed on unchanged, and it is empty when the data left it out.
        Quests.advance(player, quest, stage);
    }
}
