/*
 * A fluid-holding cluster block with a client display effect: on every animation tick it hands its
 * position to the stored AmbientSparkles. AmbientSparkles then uses its own chance and light limit
 * to decide whether to spawn a particle around the block's centre.
 */
package de.seltavel.wover.block.api.ore;

import de.seltavel.wover.block.api.fluid.FluidLoggedClusterBlock;
import de.seltavel.wover.block.api.fluid.HeldFluid;
import de.seltavel.wover.block.api.plants.AmbientSparkles;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class SparklingClusterBlock extends FluidLoggedClusterBlock {
    private final AmbientSparkles sparkles;

    public SparklingClusterBlock(
            float height,
            float width,
            BlockBehaviour.Properties properties,
            final HeldFluid fluid,
            AmbientSparkles sparkles
    ) {
        // Height, width, properties and held fluid all go to the parent unchanged; only the
        // sparkle settings are kept here.
        super(height, width, properties, fluid);
        this.sparkles = sparkles;
    }

    public AmbientSparkles sparkles() { return sparkles; }

    @Override
    public void animateTick(
            final BlockState state,
            final Level level,
            final BlockPos blockPos,
            final RandomSource random
    ) {
        sparkles.animate(level, blockPos, random);
    }
}
