// Stand-in for Minecraft (not served from Maven Central): the vertical extent of a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinY();

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    default boolean isInsideBuildHeight(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    default int getSectionsCount() {
        return getHeight() >> 4;
    }

    default int getMinSectionY() {
        return getMinY() >> 4;
    }
}
