// Stand-in for Minecraft (not served from Maven Central): water and lava, each as a source and a flowing form.
package net.minecraft.world.level.material;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

abstract class VanillaFluid extends FlowingFluid {
    private final boolean source;
    private final boolean water;
    private final Supplier<Fluid> sourceFluid;
    private final Supplier<Fluid> flowingFluid;
    private final Supplier<Block> block;
    private final Supplier<Item> bucket;

    VanillaFluid(boolean source, boolean water, Supplier<Fluid> sourceFluid, Supplier<Fluid> flowingFluid, Supplier<Block> block, Supplier<Item> bucket) {
        this.source = source;
        this.water = water;
        this.sourceFluid = sourceFluid;
        this.flowingFluid = flowingFluid;
        this.block = block;
        this.bucket = bucket;
    }

    @Override
    public Fluid getFlowing() {
        return flowingFluid.get();
    }

    @Override
    public Fluid getSource() {
        return sourceFluid.get();
    }

    @Override
    public Item getBucket() {
        return bucket.get();
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == getSource() || other == getFlowing();
    }

    @Override
    protected boolean canConvertToSource(ServerLevel level) {
        // The level is ignored and water always gives true, lava false; Minecraft reads the water
        // and lava source-conversion game rules instead.
        return water;
    }

    /**
     * Empty in this stub, unlike Minecraft, where water drops the replaced block's items and lava
     * plays its fizz effect.
     */
    @Override
    protected void beforeDestroyingBlock(LevelAccessor level, BlockPos pos, BlockState state) {
    }

    @Override
    protected int getSlopeFindDistance(LevelReader level) {
        // This value, and the drop-off and tick delay below, ignore the level; in Minecraft lava
        // in an ultra-warm dimension uses 4, 1 and 10 instead of 2, 2 and 30.
        return water ? 4 : 2;
    }

    @Override
    protected int getDropOff(LevelReader level) {
        return water ? 1 : 2;
    }

    @Override
    public int getTickDelay(LevelReader level) {
        return water ? 5 : 30;
    }

    @Override
    protected boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid other, Direction direction) {
        // Lava uses water's rule here; in Minecraft lava can be replaced only by water, and only
        // when its height is at least about 0.44.
        return direction == Direction.DOWN && !isSame(other);
    }

    @Override
    protected float getExplosionResistance() {
        return 100.0F;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
    }

    @Override
    public boolean isSource(FluidState state) {
        return source;
    }

    @Override
    public int getAmount(FluidState state) {
        return source ? 8 : state.getValue(LEVEL);
    }

    @Override
    public Optional<SoundEvent> getPickupSound() {
        return Optional.of(water ? SoundEvents.BUCKET_FILL : SoundEvents.BUCKET_FILL_LAVA);
    }

    static final class Source extends VanillaFluid {
        Source(boolean water, Supplier<Fluid> source, Supplier<Fluid> flowing, Supplier<Block> block, Supplier<Item> bucket) {
            super(true, water, source, flowing, block, bucket);
        }
    }

    static final class Flowing extends VanillaFluid {
        Flowing(boolean water, Supplier<Fluid> source, Supplier<Fluid> flowing, Supplier<Block> block, Supplier<Item> bucket) {
            super(false, water, source, flowing, block, bucket);
        }

        @Override
        protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
            super.createFluidStateDefinition(builder);
            builder.add(LEVEL);
        }
    }
}
