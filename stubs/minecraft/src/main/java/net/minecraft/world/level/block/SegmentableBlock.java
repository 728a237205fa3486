// Stand-in for Minecraft (not served from Maven Central): a block made of one to four segments.
package net.minecraft.world.level.block;

public interface SegmentableBlock {
}
