// Stand-in for Minecraft (not served from Maven Central): a trigger about the player itself; "located" tests where it is.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.predicates.entity.EntityPredicate;
import net.minecraft.core.Holder;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class PlayerTrigger extends SimpleCriterionTrigger<PlayerTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    public record TriggerInstance(Optional<Holder<LootItemCondition>> player, Optional<EntityPredicate> entity)
            implements SimpleInstance {
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                EntityPredicate.CODEC.optionalFieldOf("entity").forGetter(TriggerInstance::entity)
        ).apply(i, TriggerInstance::new));

        /** The player stands where the predicate says. */
        public static Criterion<TriggerInstance> located(EntityPredicate.Builder entity) {
            // The predicate is stored in a separate entity field and the player check stays empty;
            // the game wraps it as the player check itself.
            return CriteriaTriggers.LOCATION.createCriterion(new TriggerInstance(Optional.empty(), Optional.of(entity.build())));
        }
    }
}
