// Stand-in for Minecraft (not served from Maven Central): an item a dispenser can empty into the world.
package net.minecraft.world.item;

public interface DispensibleContainerItem {
}
