/*
 * An advancement criterion that fires when code calls trigger with a player and an NPC key. The
 * inherited SimpleCriterionTrigger checks each of that player's listening instances, testing its
 * optional player condition and then matches. An instance without an npc field passes for every
 * character.
 */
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
 * Fires for an event with the given character; an unset [TriggerInstance.npc] matches
 * any character.
 */
public class NpcEventCriterion extends SimpleCriterionTrigger<NpcEventCriterion.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    public void trigger(ServerPlayer player, ResourceKey<NpcDefinition> npc) {
        // The lambda is tested once per listening instance of this player.
        trigger(player, instance -> instance.matches(npc));
    }

    public record TriggerInstance(
            Optional<Holder<LootItemCondition>> player,
            Optional<ResourceKey<NpcDefinition>> npc
    ) implements SimpleCriterionTrigger.SimpleInstance {
        /**
         * Both fields are optional in JSON, so an instance with neither matches any player and any
         * character.
         */
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                NpcRegistry.KEY_CODEC.optionalFieldOf("npc").forGetter(TriggerInstance::npc)
        ).apply(i, TriggerInstance::new));

        public boolean matches(ResourceKey<NpcDefinition> npc) {
            // An unset npc matches anything; otherwise the keys must be equal.
            return this.npc.isEmpty() || this.npc.get().equals(npc);
        }
    }
}
