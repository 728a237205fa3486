// Stand-in for Minecraft (not served from Maven Central): named by the processor builder's signatures only.
package net.minecraft.world.level.levelgen.structure.templatesystem.rule.blockentity;

public interface RuleBlockEntityModifier {
}
