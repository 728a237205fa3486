package de.seltavel.wover.block.api.plants;

import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A crop that can also be planted in a flower pot. */
public class PottableCropBlock extends CropBlock {
    public PottableCropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
