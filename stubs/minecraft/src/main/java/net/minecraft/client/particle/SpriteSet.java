// Stand-in for Minecraft (not served from Maven Central): the sprites of a particle type.
package net.minecraft.client.particle;

public interface SpriteSet {
}
