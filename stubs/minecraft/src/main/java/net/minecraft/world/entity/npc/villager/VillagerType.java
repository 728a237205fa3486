// Stand-in for Minecraft (not served from Maven Central): a villager's biome type.
package net.minecraft.world.entity.npc.villager;

public record VillagerType() {
}
