// Stand-in for Minecraft (not served from Maven Central): the surface rules step of generation; named as the target of a mixin, the step is not rebuilt.
package net.minecraft.world.level.levelgen.material;

public class MaterialSystem {
}
