/*
 * Tests whether the `this` player has a given quest in a given status, optionally narrowed to one
 * completer. It can be built three ways: decoded from data through MAP_CODEC, or made in code
 * through the builder factories, which defer construction until the builder is asked for the
 * condition. At test time it gets the player from the loot context and hands quest, status and
 * completer on to Quests.hasStatus.
 */
package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.QuestBy;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestKey;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.QuestStatus;
import de.seltavel.wover.story.impl.ConditionSupport;
import de.seltavel.wover.story.impl.Quests;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Passes when a quest has the given status for the {@code this} player --
 * optionally only by a given {@linkplain QuestBy completer}.
 */
public record QuestDoneCondition(
        ResourceKey<QuestDefinition> quest,
        QuestStatus status,
        Optional<QuestBy> by
) implements LootItemCondition {
    /**
     * A missing "status" field decodes as COMPLETED, so `{"quest": ...}` alone means "completed".
     * A missing "by" field leaves the completer filter empty.
     */
    public static final MapCodec<QuestDoneCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            QuestRegistry.KEY_CODEC.fieldOf("quest").forGetter(QuestDoneCondition::quest),
            QuestStatus.CODEC.optionalFieldOf("status", QuestStatus.COMPLETED).forGetter(QuestDoneCondition::status),
            QuestBy.CODEC.optionalFieldOf("by").forGetter(QuestDoneCondition::by)
    ).apply(i, QuestDoneCondition::new));

    /**
     * Leaves the completer filter empty, so the status check does not narrow by completer.
     */
    public QuestDoneCondition(ResourceKey<QuestDefinition> quest, QuestStatus status) {
        this(quest, status, Optional.empty());
    }

    /**
     * The quest is completed by anyone.
     */
    public static LootItemCondition.Builder completed(QuestKey quest) {
        // Goes through status with COMPLETED, so the completer stays empty and anyone's completion
        // counts.
        return status(quest, QuestStatus.COMPLETED);
    }

    /**
     * The quest has the given status.
     */
    public static LootItemCondition.Builder status(QuestKey quest, QuestStatus status) {
        // The lambda builds a new condition each time the builder is invoked, reading the key from
        // the QuestKey at that point.
        return () -> new QuestDoneCondition(quest.key(), status);
    }

    /**
     * The quest is completed by the given completer.
     */
    public static LootItemCondition.Builder completed(QuestKey quest, QuestBy by) {
        return () -> new QuestDoneCondition(quest.key(), QuestStatus.COMPLETED, Optional.of(by));
    }

    @Override
    public MapCodec<QuestDoneCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        // Always declares THIS_ENTITY, because every test needs a player.
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext context) {
        // When the context yields no player, the condition fails instead of querying quest state.
        ServerPlayer player = ConditionSupport.player(context);
        return player != null && Quests.hasStatus(player, quest, status, by);
    }
}
