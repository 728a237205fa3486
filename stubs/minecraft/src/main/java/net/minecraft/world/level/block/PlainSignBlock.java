// Stand-in for Minecraft (not served from Maven Central): a sign that is not hanging.
package net.minecraft.world.level.block;

public interface PlainSignBlock {
}
