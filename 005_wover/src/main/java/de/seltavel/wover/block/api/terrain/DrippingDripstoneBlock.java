package de.seltavel.wover.block.api.terrain;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Pointed dripstone that drips into the {@link FilledCauldronBlock} below it, on the vanilla dripstone block. */
public class DrippingDripstoneBlock extends PointedDripstoneBlock {
    public DrippingDripstoneBlock(BlockBehaviour.Properties properties) {
        super(Blocks.DRIPSTONE_BLOCK.defaultBlockState(), properties);
    }
}
