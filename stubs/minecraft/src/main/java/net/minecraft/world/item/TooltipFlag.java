// Stand-in for Minecraft (not served from Maven Central): whether tooltips show advanced details.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean isAdvanced();
}
