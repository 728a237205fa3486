// Stand-in for Minecraft (not served from Maven Central): whether a pack's format suits the game.
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    TOO_OLD,
    TOO_NEW,
    UNKNOWN,
    COMPATIBLE
}
