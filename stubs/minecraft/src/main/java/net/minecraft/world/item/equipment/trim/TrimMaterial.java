// Stand-in for Minecraft (not served from Maven Central): an armour trim material (a data-pack entry).
package net.minecraft.world.item.equipment.trim;

import net.minecraft.network.chat.Component;

public record TrimMaterial(String assetName, Component description) {
}
