// Stand-in for Minecraft (not served from Maven Central): a block that falls when nothing holds it.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Free: air, fire, a liquid or a replaceable block lies there. */
    public static boolean isFree(BlockState state) {
        return state.isAir() || state.is(net.minecraft.tags.BlockTags.FIRE) || state.liquid() || state.canBeReplaced();
    }
}
