package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Criterion for an event concerning a story NPC.
 */
public class NpcEventCriterion extends SimpleCriterionTrigger<NpcEventCriterion.TriggerInstance> {
	@Override
	public Codec<TriggerInstance> codec() {
		return TriggerInstance.CODEC;
	}

	/**
	 * Only instances whose NPC filter accepts this key fire. The optional player condition is
	 * evaluated by SimpleCriterionTrigger for the given player.
	 */
	public void trigger(ServerPlayer player, ResourceKey<NpcDefinition> npc) {
		this.trigger(player, instance -> instance.matches(npc));
	}

	/**
	 * Conditions for an event concerning a story NPC.
	 *
	 * @param player The player condition (empty: all players).
	 * @param npc    The story NPC (empty: all NPCs)
	 */
	public record TriggerInstance(
			Optional<Holder<LootItemCondition>> player,
			Optional<ResourceKey<NpcDefinition>> npc
	) implements SimpleCriterionTrigger.SimpleInstance {
		/**
		 * Both fields are optional in the serialized form. A missing field decodes as empty, which
		 * means any player or any NPC.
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
		 * @param npc the story NPC of the event
		 * @return {@code true} if this instance's NPC filter accepts the NPC
		 */
		public boolean matches(ResourceKey<NpcDefinition> npc) {
			// An empty filter matches every NPC. Otherwise the keys must be equal.
			return this.npc.isEmpty() || this.npc.get().equals(npc);
		}
	}
}
