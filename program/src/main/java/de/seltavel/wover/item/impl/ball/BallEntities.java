/*
 * Builds one ball projectile entity type and registers it under BALL_ID while the class
 * initializes; calling initialize() is only a way to trigger that initialization.
 */
package de.seltavel.wover.item.impl.ball;

import de.seltavel.wover.entrypoint.LibWoverSets;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Registers the ball projectile entity type.
 */
public final class BallEntities {
    public static final Identifier BALL_ID = LibWoverSets.C.id("ball");

    /**
     * Static fields initialize in textual order, so BALL_ID must stay above this line; otherwise
     * register() would read a null id.
     */
    public static final EntityType<BallEntity> BALL = register();

    private BallEntities() {
    }

    @SuppressWarnings("unchecked")
    private static EntityType<BallEntity> register() {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, BALL_ID);
        // Misc category, no loot table, a 0.5 by 0.5 hitbox; clients track it within 8 chunks, and
        // updates go out every 2 ticks.
        EntityType<BallEntity> type = EntityType.Builder
                .of(BallEntity::new, MobCategory.MISC)
                .noLootTable()
                .sized(0.5f, 0.5f)
                .clientTrackingRange(8)
                .updateInterval(2)
                .build(key);

        // The same id is used for the key passed to build() and for the registry entry.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, BALL_ID, type);
    }

    public static void initialize() {
        // Touching the class ensures the static registration above has run.
    }
}
