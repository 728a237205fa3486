/*
 * Advancement trigger that fires when a player meets an NPC. Callers pass the met NPC's key to
 * trigger, and the base class tests that player's listening instances with matches. An instance
 * accepts either its exact NPC key or, when it has no NPC, any key. The met and metAny factories
 * build criteria for advancements made in code through StoryCriteria.NPC_MET.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class NpcMetCriterion extends SimpleCriterionTrigger<NpcMetCriterion.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    public void trigger(ServerPlayer player, ResourceKey<NpcDefinition> npc) {
        // Hands the base class a predicate, so only instances whose npc accepts this key are fired
        // for the player.
        trigger(player, (Predicate<TriggerInstance>) t -> t.matches(npc));
    }


    /**
     * Fires when a player meets an NPC.
     *
     * @param npc {@link NpcRegistry ref} of the NPC; when absent, any NPC matches
     */
    public record TriggerInstance(
            Optional<Holder<LootItemCondition>> player,
            Optional<ResourceKey<NpcDefinition>> npc
    ) implements SimpleInstance {
        /**
         * Both fields may be left out of the JSON. A missing npc decodes to empty and then matches
         * every NPC. A present npc is read as an identifier inside the NPC registry.
         */
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                NpcRegistry.KEY_CODEC.optionalFieldOf("npc").forGetter(TriggerInstance::npc)
        ).apply(i, TriggerInstance::new));

        /** Fires when this specific NPC is met. */
        public static Criterion<TriggerInstance> met(NpcKey npc) {
            return StoryCriteria.NPC_MET.createCriterion(new TriggerInstance(Optional.empty(), Optional.of(npc.key())));
        }

        /** Fires whenever any NPC is met. */
        public static Criterion<TriggerInstance> metAny() {
            // Leaving npc empty makes matches return true for any NPC key.
            return StoryCriteria.NPC_MET.createCriterion(new TriggerInstance(Optional.empty(), Optional.empty()));
        }

        public boolean matches(ResourceKey<NpcDefinition> npc) {
            // Example: an instance holding the grumpy_miller key returns false for any other NPC
            // key. An instance with an empty npc returns true for every key, including that one.
            return this.npc.isEmpty() || this.npc.get().equals(npc);
        }
    }
}
