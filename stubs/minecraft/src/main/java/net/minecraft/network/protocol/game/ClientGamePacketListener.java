// Stand-in for Minecraft (not served from Maven Central): the client side of the game protocol.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
