// Stand-in for Minecraft (not served from Maven Central): a structure type's configured structure; the stand-in generates none.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
