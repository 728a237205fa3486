// Stand-in for Minecraft (not served from Maven Central): the square edge of a level, centred on (0, 0) unless moved.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/**
 * The border here has no setters, so its centre stays at (0, 0) and its size keeps this default,
 * unlike Minecraft, where the border can be moved and resized.
 */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double getMinX() {
        return centerX - size / 2;
    }

    public double getMaxX() {
        return centerX + size / 2;
    }

    public double getMinZ() {
        return centerZ - size / 2;
    }

    public double getMaxZ() {
        return centerZ + size / 2;
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ());
    }

    public BlockPos clampToBounds(double x, double y, double z) {
        return BlockPos.containing(Math.clamp(x, getMinX(), getMaxX() - 1.0), y, Math.clamp(z, getMinZ(), getMaxZ() - 1.0));
    }

    public BlockPos clampToBounds(BlockPos pos) {
        return clampToBounds(pos.getX(), pos.getY(), pos.getZ());
    }
}
