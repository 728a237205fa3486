// Stand-in for Minecraft (not served from Maven Central): a named game rule with its default.
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String id, T defaultValue) {
}
