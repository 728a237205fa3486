// Stand-in for Minecraft (not served from Maven Central): the water and lava below the surface; the noise generator is not rebuilt, so this gives the density's plain substance.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    /** The block at a point of the given density; null for the generator's default block. */
    BlockState computeSubstance(int x, int y, int z, double density);

    /** The fluid level at a column. */
    interface FluidPicker {
        BlockState computeFluid(int x, int y, int z);
    }
}
