// Stand-in for Minecraft (not served from Maven Central): one state of a fluid (amount, falling).
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Each query of amount, height, source, emptiness and block form passes to the owning fluid; full
 * means amount 8; ticks act only for a FlowingFluid.
 */
public final class FluidState extends StateHolder<Fluid, FluidState> {
    public static final int AMOUNT_FULL = 8;

    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Fluid getType() {
        return owner;
    }

    public boolean isEmpty() {
        return owner.isEmpty();
    }

    public boolean isSource() {
        return owner.isSource(this);
    }

    public int getAmount() {
        return owner.getAmount(this);
    }

    public boolean isFull() {
        return getAmount() == AMOUNT_FULL;
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return owner.getHeight(this, level, pos);
    }

    /** The fluid's scheduled tick at the position. */
    public void tick(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, BlockState blockState) {
        if (getType() instanceof FlowingFluid flowing) flowing.tick(level, pos, blockState, this);
    }

    public BlockState createLegacyBlock() {
        return owner.createLegacyBlock(this);
    }

    public boolean is(Fluid fluid) {
        return owner == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return owner.builtInRegistryHolder().is(tag);
    }
}
