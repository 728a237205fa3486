/*
 * Registers the default attributes of a mod's living entity types with the Fabric API's default
 * attribute registry.
 */
package de.seltavel.wunderlib.loader.api.registry;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

/**
 * The default attributes of a mod's living entity types.
 */
public final class DefaultAttributeRegistry {
    private DefaultAttributeRegistry() {
    }

    /**
     * The supplier is called right away, once per call to this method, and the builder it returns
     * is what gets registered.
     */
    public static void register(EntityType<? extends LivingEntity> type, Supplier<AttributeSupplier.Builder> attributes) {
        FabricDefaultAttributeRegistry.register(type, attributes.get());
    }
}
