// Stand-in for Minecraft (not served from Maven Central): a fluid with a source and a flowing form. At its scheduled
// tick it spreads down, or else sideways one level weaker, into air and into blocks of #minecraft:washed_away_by_fluids
// (which it replaces); no slope search, no new sources.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BlockStateProperties.FALLING;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_FLOWING;

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
        builder.add(FALLING);
    }

    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    protected abstract boolean canConvertToSource(ServerLevel level);

    protected abstract void beforeDestroyingBlock(LevelAccessor level, BlockPos pos, BlockState state);

    protected abstract int getSlopeFindDistance(LevelReader level);

    protected abstract int getDropOff(LevelReader level);

    /** Spreads from the position: down where it can, else to the sides while it has level to give. */
    protected void tick(ServerLevel level, BlockPos pos, BlockState blockState, FluidState fluidState) {
        BlockPos below = pos.below();
        if (canFlowInto(level.getBlockState(below))) {
            flowInto(level, below, getFlowing(8, true));
            return;
        }
        int amount = fluidState.getAmount() - getDropOff(level);
        if (amount <= 0) return;
        for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(side);
            if (canFlowInto(level.getBlockState(next))) flowInto(level, next, getFlowing(amount, false));
        }
    }

    private static boolean canFlowInto(BlockState state) {
        if (state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock
                || state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlockContainer) return false;
        return state.isAir() || state.is(net.minecraft.tags.BlockTags.WASHED_AWAY_BY_FLUIDS);
    }

    private void flowInto(ServerLevel level, BlockPos pos, FluidState state) {
        level.setBlock(pos, state.createLegacyBlock(), 3);
        level.scheduleTick(pos, state.getType(), getTickDelay(level));
    }

    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState().setValue(FALLING, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return getFlowing().defaultFluidState().setValue(LEVEL, amount).setValue(FALLING, falling);
    }

    /** The liquid block level for a fluid state: 0 for a source, 8 minus the amount when flowing, plus 8 when falling. */
    protected static int getLegacyLevel(FluidState state) {
        return state.isSource() ? 0 : 8 - Math.min(state.getAmount(), 8) + (state.getValue(FALLING) ? 8 : 0);
    }

    protected ParticleOptions getDripParticle() {
        return null;
    }

    protected void animateTick(Level level, BlockPos pos, FluidState state, RandomSource random) {
    }

    protected void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier) {
    }
}
