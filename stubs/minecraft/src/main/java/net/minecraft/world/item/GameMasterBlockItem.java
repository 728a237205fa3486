// Stand-in for Minecraft (not served from Maven Central): a block item only operators may place.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class GameMasterBlockItem extends BlockItem {
    public GameMasterBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
