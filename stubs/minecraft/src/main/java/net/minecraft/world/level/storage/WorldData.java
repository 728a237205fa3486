// Stand-in for Minecraft (not served from Maven Central): the world's settings; here its name.
package net.minecraft.world.level.storage;

public record WorldData(String getLevelName) {
}
