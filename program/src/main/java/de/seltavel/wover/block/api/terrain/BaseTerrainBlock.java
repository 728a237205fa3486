package de.seltavel.wover.block.api.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A terrain block over a base block (like nylium over netherrack): covered by a solid block it turns back into its
 * base; a spreading one turns neighbouring base blocks that are open to the sky into itself.
 */
public class BaseTerrainBlock extends Block {
    private final Block baseBlock;
    private final boolean spreading;

    public BaseTerrainBlock(BlockBehaviour.Properties properties, Block baseBlock, boolean spreading) {
        super(properties);
        this.baseBlock = baseBlock;
        this.spreading = spreading;
    }

    public Block baseBlock() {
        return baseBlock;
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return true;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!canStay(level, pos)) {
            level.setBlockAndUpdate(pos, baseBlock.defaultBlockState());
            return;
        }
        if (!spreading) return;
        BlockPos target = pos.offset(random.nextInt(3) - 1, random.nextInt(3) - 1, random.nextInt(3) - 1);
        if (level.getBlockState(target).getBlock() == baseBlock && canStay(level, target)) {
            level.setBlockAndUpdate(target, defaultBlockState());
        }
    }

    private static boolean canStay(ServerLevel level, BlockPos pos) {
        BlockState above = level.getBlockState(pos.above());
        return !above.isSolidRender();
    }
}
