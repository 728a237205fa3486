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

/**
 * A player meets an NPC.
 */
public class NpcMetCriterion extends SimpleCriterionTrigger<NpcMetCriterion.TriggerInstance> {
	@Override
	public Codec<TriggerInstance> codec() {return TriggerInstance.CODEC;}

	/**
	 * Fires only the instances whose NPC filter accepts the met character, subject to their player
	 * condition.
	 */
	public void trigger(ServerPlayer player, ResourceKey<NpcDefinition> npc) {
		this.trigger(player, instance -> instance.matches(npc));
	}

	/**
	 * @param player The player condition (empty: all players)
	 * @param npc    Which character (empty: any)
	 */
	public record TriggerInstance(
			Optional<Holder<LootItemCondition>> player,
			Optional<ResourceKey<NpcDefinition>> npc
	) implements SimpleCriterionTrigger.SimpleInstance {
		/**
		 * Same layout as NpcEventCriterion. Absent fields decode as empty, meaning any player and
		 * any NPC.
		 */
		public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(
				instance -> instance.group(
						LootItemCondition.CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
						NpcRegistry.KEY_CODEC
								.optionalFieldOf("npc")
								.forGetter(TriggerInstance::npc)
				).apply(instance, TriggerInstance::new)
		);

		/**
		 * Criterion for meeting the given NPC.
		 */
		public static Criterion<TriggerInstance> met(NpcKey npc) {
			// No player condition is set, so any player meeting this character completes it.
			return StoryCriteria.NPC_MET.createCriterion(
					new TriggerInstance(Optional.empty(), Optional.of(npc.key()))
			);
		}

		/**
		 * Criterion for meeting any NPC.
		 */
		public static Criterion<TriggerInstance> metAny() {
			// Both filters are empty, so the first meeting with any character completes it.
			return StoryCriteria.NPC_MET.createCriterion(
					new TriggerInstance(Optional.empty(), Optional.empty())
			);
		}

		/**
		 * Whether this instance's NPC filter accepts the given NPC.
		 */
		public boolean matches(ResourceKey<NpcDefinition> npc) {
			// An empty filter accepts every NPC. Otherwise the keys must be equal.
			return this.npc.isEmpty() || this.npc.get().equals(npc);
		}
	}
}
