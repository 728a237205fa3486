// Stand-in for Minecraft (not served from Maven Central): the server's outside services; here only the name cache.
package net.minecraft.server;

import net.minecraft.server.players.UserNameToIdResolver;

public record Services(UserNameToIdResolver nameToIdCache) {
}
