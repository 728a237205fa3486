// Stand-in for Minecraft (not served from Maven Central): what the surface rules read at a column; named as the target of a mixin, the step is not rebuilt.
package net.minecraft.world.level.levelgen.material;

public class MaterialRuleContext {
}
