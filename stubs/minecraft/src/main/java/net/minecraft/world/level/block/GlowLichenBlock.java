// Stand-in for Minecraft (not served from Maven Central): glow lichen.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class GlowLichenBlock extends Block implements SimpleWaterloggedBlock {
    public GlowLichenBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.WATERLOGGED);
    }

    /** The given light level for every state. */
    public static java.util.function.ToIntFunction<BlockState> emission(int light) {
        return state -> light;
    }
}
