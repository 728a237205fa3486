// Stand-in for Minecraft (not served from Maven Central): BaseFireBlock: fire, where it may be set, and fire set where it can't stand going out.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BaseFireBlock extends Block {
    public BaseFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The fire for the place (the stand-in has no soul fire). */
    public static BlockState getState(BlockGetter level, BlockPos pos) {
        return Blocks.FIRE.defaultBlockState();
    }

    /** Fire may be set in air where it can stand, or where it would light a portal. */
    public static boolean canBePlacedAt(Level level, BlockPos pos, Direction direction) {
        return level.getBlockState(pos).isAir() && (getState(level, pos).canSurvive(level, pos) || isPortal(level, pos, direction));
    }

    /** Whether fire here would light a portal: the game's own nether portal is not rebuilt, so never. */
    private static boolean isPortal(Level level, BlockPos pos, Direction direction) {
        return false;
    }

    /** Fire newly set where it can't stand goes out. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(state.getBlock()) && !state.canSurvive(level, pos)) level.removeBlock(pos, false);
    }
}
