// Stand-in for Minecraft (not served from Maven Central): the look of worn equipment (an asset of the resource pack).
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}
