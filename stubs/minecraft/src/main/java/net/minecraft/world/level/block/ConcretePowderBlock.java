// Stand-in for Minecraft (not served from Maven Central): concrete powder, which hardens in water.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ConcretePowderBlock extends FallingBlock {
    public ConcretePowderBlock(Block concrete, BlockBehaviour.Properties properties) {
        super(properties);
    }
}
