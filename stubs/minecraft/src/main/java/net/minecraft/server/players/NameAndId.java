// Stand-in for Minecraft (not served from Maven Central): a player's profile id and name.
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
}
