// Stand-in for Minecraft (not served from Maven Central): a network packet for a listener type (the stand-in has no network).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
