/*
 * An advancement trigger fed with an NPC key and a trade table key. trigger(...) tests each
 * listening instance of the player through matches, where an unset npc or table filter accepts
 * anything. TriggerInstance.CODEC reads the optional player, npc and table fields. The tradedWith
 * factories build datagen criteria through StoryCriteria.NPC_TRADED, always leaving the player
 * condition empty.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class NpcTradedCriterion extends SimpleCriterionTrigger<NpcTradedCriterion.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    /**
     * Both keys go to matches; the player condition is handled by the inherited trigger logic.
     */
    public void trigger(ServerPlayer player, ResourceKey<NpcDefinition> npc, ResourceKey<TradeTable> table) {
        trigger(player, instance -> instance.matches(npc, table));
    }

    public record TriggerInstance(
            Optional<Holder<LootItemCondition>> player,
            Optional<ResourceKey<NpcDefinition>> npc,
            Optional<ResourceKey<TradeTable>> table
    ) implements SimpleCriterionTrigger.SimpleInstance {
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                NpcRegistry.KEY_CODEC.optionalFieldOf("npc").forGetter(TriggerInstance::npc),
                TradeTableRegistry.KEY_CODEC.optionalFieldOf("table").forGetter(TriggerInstance::table)
        ).apply(i, TriggerInstance::new));

        /**
         * Leaves table empty, so a trade from any table with this NPC counts.
         */
        public static Criterion<TriggerInstance> tradedWith(NpcKey npc) {
            return StoryCriteria.NPC_TRADED.createCriterion(new TriggerInstance(
                    Optional.empty(),
                    Optional.of(npc.key()),
                    Optional.empty()
            ));
        }

        /**
         * Narrows the criterion to one table of this NPC; trades with the same NPC from other
         * tables do not match.
         */
        public static Criterion<TriggerInstance> tradedWith(NpcKey npc, TradeTableKey table) {
            return StoryCriteria.NPC_TRADED.createCriterion(new TriggerInstance(
                    Optional.empty(),
                    Optional.of(npc.key()),
                    Optional.of(table.key())
            ));
        }

        /**
         * Each filter is checked on its own. For example, npc set to A with table unset matches
         * (A, any table) but not (B, any table).
         */
        public boolean matches(ResourceKey<NpcDefinition> npc, ResourceKey<TradeTable> table) {
            return (this.npc.isEmpty() || this.npc.get().equals(npc))
                    && (this.table.isEmpty() || this.table.get().equals(table));
        }
    }
}
