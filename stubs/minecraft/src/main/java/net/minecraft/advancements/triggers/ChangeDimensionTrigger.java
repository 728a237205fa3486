// Stand-in for Minecraft (not served from Maven Central): the trigger of a player moving from one dimension to another.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class ChangeDimensionTrigger extends SimpleCriterionTrigger<ChangeDimensionTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    public void trigger(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to) {
        trigger(player, instance -> instance.matches(from, to));
    }

    /**
     * Here the player condition is an optional Holder of one LootItemCondition; in the game it is
     * a ContextAwarePredicate, read through the entity predicate's advancement codec.
     */
    public record TriggerInstance(Optional<Holder<LootItemCondition>> player, Optional<ResourceKey<Level>> from,
                                  Optional<ResourceKey<Level>> to) implements SimpleInstance {
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                Level.RESOURCE_KEY_CODEC.optionalFieldOf("from").forGetter(TriggerInstance::from),
                Level.RESOURCE_KEY_CODEC.optionalFieldOf("to").forGetter(TriggerInstance::to)
        ).apply(i, TriggerInstance::new));

        public boolean matches(ResourceKey<Level> from, ResourceKey<Level> to) {
            return this.from.map(from::equals).orElse(true) && this.to.map(to::equals).orElse(true);
        }
    }
}
