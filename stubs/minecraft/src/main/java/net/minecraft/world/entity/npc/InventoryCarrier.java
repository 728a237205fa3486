// Stand-in for Minecraft (not served from Maven Central): a mob that carries an inventory.
package net.minecraft.world.entity.npc;

import net.minecraft.world.SimpleContainer;

public interface InventoryCarrier {
    SimpleContainer getInventory();
}
