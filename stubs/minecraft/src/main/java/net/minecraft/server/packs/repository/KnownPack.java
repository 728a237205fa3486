// Stand-in for Minecraft (not served from Maven Central): a pack that client and server both know by name and version.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}
