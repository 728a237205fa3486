/*
 * An advancement trigger fed with an NPC key and an integer relationship value. trigger(...) hands
 * a predicate to the inherited SimpleCriterionTrigger logic, which tests the player's listening
 * instances with matches. An instance passes when its NPC filter is unset or equal and the value
 * is inside its range. TriggerInstance.CODEC reads instances from data, and relationship() builds
 * them for datagen.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.predicates.MinMaxBounds;
import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class NpcRelationshipCriterion extends SimpleCriterionTrigger<NpcRelationshipCriterion.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    public void trigger(ServerPlayer player, ResourceKey<NpcDefinition> npc, int value) {
        trigger(player, instance -> instance.matches(npc, value));
    }

    public record TriggerInstance(
            Optional<Holder<LootItemCondition>> player,
            Optional<ResourceKey<NpcDefinition>> npc,
            MinMaxBounds.Ints range
    ) implements SimpleCriterionTrigger.SimpleInstance {
        /**
         * "range" defaults to ANY when absent, so an instance with neither npc nor range matches
         * every call.
         */
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                NpcRegistry.KEY_CODEC.optionalFieldOf("npc").forGetter(TriggerInstance::npc),
                MinMaxBounds.Ints.CODEC.optionalFieldOf("range", MinMaxBounds.Ints.ANY).forGetter(TriggerInstance::range)
        ).apply(i, TriggerInstance::new));

        /**
         * Builds a criterion for one NPC with no player condition. For example, with range at
         * least 50, a value of 49 fails and 50 passes.
         */
        public static Criterion<TriggerInstance> relationship(NpcKey npc, MinMaxBounds.Ints range) {
            return StoryCriteria.NPC_RELATIONSHIP.createCriterion(new TriggerInstance(
                    Optional.empty(),
                    Optional.of(npc.key()),
                    range
            ));
        }

        /**
         * An empty npc acts as a wildcard. For example, with npc unset and range 10..20, a value
         * of 15 matches for any NPC and 21 matches for none.
         */
        public boolean matches(ResourceKey<NpcDefinition> npc, int value) {
            return (this.npc.isEmpty() || this.npc.get().equals(npc)) && this.range.matches(value);
        }
    }
}
