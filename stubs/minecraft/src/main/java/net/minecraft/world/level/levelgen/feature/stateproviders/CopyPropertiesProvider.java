// Stand-in for Minecraft (not served from Maven Central): gives the target block with the properties of the state found at the position.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record CopyPropertiesProvider(Block block) implements BlockStateProvider {
    @Override
    public BlockState getState(LevelAccessor level, RandomSource random, BlockPos pos) {
        return block.withPropertiesOf(level.getBlockState(pos));
    }
}
