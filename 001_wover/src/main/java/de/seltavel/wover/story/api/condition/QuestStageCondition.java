/*
 * Tests whether the `this` player's recorded stage for a quest equals a given stage string. The
 * condition is decoded from data with both fields required, or built in code through `at`. The
 * test reads the player's progress for the quest and compares its optional stage.
 */
package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestKey;
import de.seltavel.wover.story.api.QuestProgress;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.impl.ConditionSupport;
import de.seltavel.wover.story.impl.Quests;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Passes when the {@code this} player's {@link QuestProgress#stage()}
 * for a quest is exactly the given stage.
 */
public record QuestStageCondition(
        ResourceKey<QuestDefinition> quest,
        String stage
) implements LootItemCondition {
    /**
     * Both fields are required; unlike QuestDoneCondition there is no default.
     */
    public static final MapCodec<QuestStageCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            QuestRegistry.KEY_CODEC.fieldOf("quest").forGetter(QuestStageCondition::quest),
            Codec.STRING.fieldOf("stage").forGetter(QuestStageCondition::stage)
    ).apply(i, QuestStageCondition::new));

    public static LootItemCondition.Builder at(QuestKey quest, String stage) {
        return () -> new QuestStageCondition(quest.key(), stage);
    }

    @Override
    public MapCodec<QuestStageCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        // The player is always needed, so THIS_ENTITY is always declared.
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext context) {
        ServerPlayer player = ConditionSupport.player(context);
        // Fails in each of these cases: no player, no progress for the quest, progress without a
        // stage, or a stage that differs. The comparison uses String.equals, so it is exact and
        // case-sensitive: "Intro" does not match "intro".
        return player != null
                && Quests.progress(player, quest).flatMap(QuestProgress::stage)
                        .filter(stage::equals).isPresent();
    }
}
