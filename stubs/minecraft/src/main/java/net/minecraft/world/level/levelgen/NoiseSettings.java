// Stand-in for Minecraft (not served from Maven Central): the vertical range of the noise.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height) {
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor heights) {
        int min = Math.max(minY, heights.getMinY());
        int max = Math.min(minY + height, heights.getMaxY() + 1);
        return new NoiseSettings(min, max - min);
    }
}
