// Stand-in for Minecraft (not served from Maven Central): gives the block state to put at a position (here from the state found there).
package net.minecraft.world.level.levelgen.feature.stateproviders;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface BlockStateProvider {
    /** The state to put at the position, or null when this provider gives none there. */
    @Nullable
    BlockState getState(LevelAccessor level, RandomSource random, BlockPos pos);
}
