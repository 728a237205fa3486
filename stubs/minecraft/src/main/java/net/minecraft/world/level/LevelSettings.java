// Stand-in for Minecraft (not served from Maven Central): the settings a new world is created with.
package net.minecraft.world.level;

public record LevelSettings(String levelName, GameType gameType, boolean hardcore) {
}
