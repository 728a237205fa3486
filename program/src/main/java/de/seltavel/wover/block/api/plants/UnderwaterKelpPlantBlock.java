/*
 * The body segment of a kelp column in a configurable fluid. It always reports its HeldFluid's
 * source as its fluid state, and it finds its growing tip lazily by id in the block registry.
 */
package de.seltavel.wover.block.api.plants;

import de.seltavel.wover.block.api.fluid.HeldFluid;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.KelpPlantBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class UnderwaterKelpPlantBlock extends KelpPlantBlock {
    public UnderwaterKelpPlantBlock(final BlockBehaviour.Properties properties, HeldFluid fluid, Identifier topId) {
        super(properties);
        this.fluid = fluid;
        this.headId = topId;
    }

    private final HeldFluid fluid;

    private final Identifier headId;
    private GrowingPlantHeadBlock head;

    @Override
    protected GrowingPlantHeadBlock getHeadBlock() {
        if (this.head == null) {
            Block headBlock = BuiltInRegistries.BLOCK.getValue(headId);
            // The id must name a GrowingPlantHeadBlock, and anything else throws. Because nothing
            // is cached on failure, every later call throws again.
            if (headBlock instanceof GrowingPlantHeadBlock tip) {
                head = tip;
            } else {
                throw new IllegalStateException("The tip " + headId + " of the kelp " + BuiltInRegistries.BLOCK.getKey(this) + " is no wover:underwater_kelp");
            }
        }
        return head;
    }

    @Override
    protected FluidState getFluidState(final BlockState blockState) {
        return this.fluid.source();
    }
}
