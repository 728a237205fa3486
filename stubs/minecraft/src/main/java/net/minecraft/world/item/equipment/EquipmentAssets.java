// Stand-in for Minecraft (not served from Maven Central): the key space of the equipment looks, and the vanilla ones the code names.
package net.minecraft.world.item.equipment;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface EquipmentAssets {
    ResourceKey<? extends Registry<EquipmentAsset>> ROOT_ID = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("equipment_asset"));
    ResourceKey<EquipmentAsset> ELYTRA = ResourceKey.create(ROOT_ID, Identifier.withDefaultNamespace("elytra"));
}
