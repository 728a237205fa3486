// Stand-in for Minecraft (not served from Maven Central): a test on an entity (here where it is), and the loot context
// advancement conditions on an entity are tested in.
package net.minecraft.advancements.predicates.entity;

import net.minecraft.advancements.predicates.LocationPredicate;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import java.util.Optional;

public record EntityPredicate(Optional<LocationPredicate> located) {
    public static final com.mojang.serialization.Codec<EntityPredicate> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    LocationPredicate.CODEC.optionalFieldOf("location").forGetter(EntityPredicate::located)
            ).apply(i, EntityPredicate::new));

    public static class Builder {
        private Optional<LocationPredicate> located = Optional.empty();

        public static Builder entity() {
            return new Builder();
        }

        public Builder located(LocationPredicate.Builder location) {
            this.located = Optional.of(location.build());
            return this;
        }

        public EntityPredicate build() {
            return new EntityPredicate(located);
        }
    }

    /** A context with {@code entity} as this entity, at its position, in the player's level. */
    public static LootContext createContext(ServerPlayer player, Entity entity) {
        LootParams params = new LootParams.Builder(player.level())
                .withParameter(LootContextParams.THIS_ENTITY, entity)
                .withParameter(LootContextParams.ORIGIN, player.position())
                .create(LootContextParamSets.ADVANCEMENT_ENTITY);
        return new LootContext.Builder(params).create(Optional.empty());
    }
}
