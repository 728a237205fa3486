// Stand-in for Minecraft (not served from Maven Central): a composter.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Declares only the fill level; unlike Minecraft, this stub has no compostable item chances and
 * never fills or empties.
 */
public class ComposterBlock extends Block {
    public ComposterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.LEVEL_COMPOSTER);
    }
}
