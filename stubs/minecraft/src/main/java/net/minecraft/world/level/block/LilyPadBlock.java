// Stand-in for Minecraft (not served from Maven Central): a lily pad.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LilyPadBlock extends VegetationBlock {
    public LilyPadBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
