/*
 * An experience-dropping ore block whose one addition is a particle effect: each animation tick
 * goes to AmbientSparkles.animateOnFaces, which may place a sparkle just past a random open face.
 */
package de.seltavel.wover.block.api.ore;

import de.seltavel.wover.block.api.plants.AmbientSparkles;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class SparklingOreBlock extends DropExperienceBlock {
    private final AmbientSparkles sparkles;

    public SparklingOreBlock(
            final IntProvider intProvider,
            final BlockBehaviour.Properties properties,
            AmbientSparkles sparkles
    ) {
        // The IntProvider is handed to DropExperienceBlock, which draws the experience amount from
        // it whenever the block drops experience.
        super(intProvider, properties);
        this.sparkles = sparkles;
    }

    public AmbientSparkles sparkles() { return sparkles; }

    @Override
    public void animateTick(
            final BlockState state,
            final Level level,
            final BlockPos blockPos,
            final RandomSource r
    ) {
        sparkles.animateOnFaces(level, blockPos, r);
    }
}
