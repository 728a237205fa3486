// Stand-in for Minecraft (not served from Maven Central): the body segment of a growing plant.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class GrowingPlantBodyBlock extends Block {
    protected GrowingPlantBodyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    protected abstract GrowingPlantHeadBlock getHeadBlock();
}
