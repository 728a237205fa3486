/*
 * An advancement trigger fed with a quest key. trigger accepts instances whose quest filter is
 * unset or equal. triggerForOther also drops instances whose by is SELF. TriggerInstance carries
 * an optional by read from data, and its two-argument constructor leaves that field unset.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class QuestCriterion extends SimpleCriterionTrigger<QuestCriterion.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    public void trigger(ServerPlayer player, ResourceKey<QuestDefinition> quest) {
        // The cast targets the inherited Predicate-based trigger. The by filter is not checked on
        // this path, so SELF, ANYONE and unset all match.
        trigger(player, (Predicate<TriggerInstance>) instance -> instance.matches(quest));
    }

    /**
     * Triggers for a player other than the one who picked the quest up; only matches instances
     * whose {@code by} is unset or {@link QuestBy#ANYONE}.
     */
    public void triggerForOther(ServerPlayer player, ResourceKey<QuestDefinition> quest) {
        // An unset by counts as ANYONE. For example, an instance with by=SELF fails here even when
        // its quest matches, so it can only complete through trigger.
        trigger(
                player,
                (Predicate<TriggerInstance>) instance ->
                        instance.matches(quest) && instance.by().map(by -> by == QuestBy.ANYONE).orElse(true)
        );
    }

    public record TriggerInstance(
            Optional<Holder<LootItemCondition>> player,
            Optional<ResourceKey<QuestDefinition>> quest,
            Optional<QuestBy> by
    ) implements SimpleCriterionTrigger.SimpleInstance {
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                QuestRegistry.KEY_CODEC.optionalFieldOf("quest").forGetter(TriggerInstance::quest),
                QuestBy.CODEC.optionalFieldOf("by").forGetter(TriggerInstance::by)
        ).apply(i, TriggerInstance::new));

        /**
         * Leaves by empty, which both trigger paths accept.
         */
        public TriggerInstance(
                Optional<Holder<LootItemCondition>> player,
                Optional<ResourceKey<QuestDefinition>> quest
        ) {
            this(player, quest, Optional.empty());
        }

        /**
         * Checks only the quest filter; triggerForOther applies the by filter on top of this.
         */
        public boolean matches(ResourceKey<QuestDefinition> quest) {
            return this.quest.isEmpty() || this.quest.get().equals(quest);
        }
    }
}
