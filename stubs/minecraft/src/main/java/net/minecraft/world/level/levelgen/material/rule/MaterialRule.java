// Stand-in for Minecraft (not served from Maven Central): a surface material rule of world generation, named as a type only.
package net.minecraft.world.level.levelgen.material.rule;

public interface MaterialRule {
}
