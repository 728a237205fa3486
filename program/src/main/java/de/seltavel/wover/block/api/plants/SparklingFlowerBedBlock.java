/*
 * A flower bed whose only addition is decoration: each animation tick hands its position to
 * AmbientSparkles.animate, which may spawn a particle scattered around the block centre according
 * to its chance, radius and light limit.
 */
package de.seltavel.wover.block.api.plants;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FlowerBedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Flower bed that floats sparkles around its block.
 */
public class SparklingFlowerBedBlock extends FlowerBedBlock {

    private final AmbientSparkles sparkles;

    public SparklingFlowerBedBlock(
            final BlockBehaviour.Properties properties,
            final AmbientSparkles sparkles
    ) {
        super(properties, 3);
        this.sparkles = sparkles;
    }

    @Override
    public void animateTick(
            final BlockState state,
            final Level level,
            final BlockPos blockPos,
            final RandomSource r
    ) {
        sparkles.animate(level, blockPos, r);
    }
}
