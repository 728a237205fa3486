/*
 * Loot condition that passes when the player in the loot context is at a given stage of a quest.
 * test resolves the player with ConditionSupport.player, loads that player's progress with
 * Quests.progress and compares its stage to the configured name. THIS_ENTITY is declared for that
 * lookup, and at() builds the condition from a QuestKey.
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
 * True when the player's progress in a quest sits at the given stage.
 */
public record QuestStageCondition(ResourceKey<QuestDefinition> quest, String stage) implements LootItemCondition {
    /**
     * Both fields are required, and the stage is decoded as any string without being checked
     * against the quest's stages.
     */
    public static final MapCodec<QuestStageCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            QuestRegistry.KEY_CODEC.fieldOf("quest").forGetter(QuestStageCondition::quest),
            Codec.STRING.fieldOf("stage").forGetter(QuestStageCondition::stage)
    ).apply(inst, QuestStageCondition::new));

    public static LootItemCondition.Builder at(QuestKey quest, String stage) {
        return () -> new QuestStageCondition(quest.key(), stage);
    }

    @Override
    public MapCodec<QuestStageCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        // The player comes from the entity context; if no player resolves, test returns false
        // rather than failing.
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext context) {
        ServerPlayer player = ConditionSupport.player(context);
        // Missing progress and progress with no stage both end empty and fail; the match is
        // case-sensitive, so stage "Intro" does not pass a condition set to "intro".
        return player != null
                && Quests.progress(player, quest).flatMap(QuestProgress::stage)
                .filter(stage::equals)
                .isPresent();
    }
}
