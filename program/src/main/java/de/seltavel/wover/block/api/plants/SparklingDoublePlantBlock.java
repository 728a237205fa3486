/*
 * A double plant with a client particle effect: each animation tick passes the half's own position
 * to AmbientSparkles.animate, so every half makes its own sparkle roll.
 */
package de.seltavel.wover.block.api.plants;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Double-tall plant that emits {@link AmbientSparkles} from both halves.
 */
public class SparklingDoublePlantBlock extends BaseDoublePlantBlock {

    private final AmbientSparkles sparkles;

    public SparklingDoublePlantBlock(
            final BlockBehaviour.Properties properties,
            final AmbientSparkles sparkles
    ) {
        super(properties);
        this.sparkles = sparkles;
    }

    @Override
    public void animateTick(
            final BlockState state,
            final Level level,
            final BlockPos blockPos,
            final RandomSource r
    ) {
        // The chance roll and light check happen inside animate, so a plant built with
        // AmbientSparkles.NONE draws nothing.
        sparkles.animate(level, blockPos, r);
    }
}
