package de.seltavel.wover.block.api.fluid;

import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A generic {@link LiquidBlock} for fluids created through {@link WoverFluid}.
 * The fluid bound to the block is available through {@link #fluid()}.
 * <p>
 * The constructor binds the block to its fluid.
 */
public class WoverLiquidBlock extends LiquidBlock {
    public WoverLiquidBlock(WoverFluid.Source fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties);
        // Bound after the parent constructor runs. A second block for the same fluid makes bind()
        // throw.
        fluid.bind(this);
    }

    /**
     * The fluid of this block.
     */
    public WoverFluid.Source fluid() {
        // The cast holds because the constructor accepts only a Source.
        return (WoverFluid.Source) fluid;
    }
}
