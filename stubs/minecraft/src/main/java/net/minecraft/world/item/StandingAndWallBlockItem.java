// Stand-in for Minecraft (not served from Maven Central): a block item with a standing and a wall form (torches, signs).
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StandingAndWallBlockItem extends BlockItem {
    protected final Block wallBlock;

    public StandingAndWallBlockItem(Block block, Block wallBlock, Direction attachmentDirection, Item.Properties properties) {
        super(block, properties);
        this.wallBlock = wallBlock;
    }

    /** The wall form when the standing form cannot stand there, or a side was clicked. */
    @Override
    protected BlockState getPlacementState(BlockPlaceContext context) {
        if (context.getClickedFace().getAxis().isHorizontal()) {
            BlockState wall = wallBlock.getStateForPlacement(context);
            if (wall != null && wall.canSurvive(context.getLevel(), context.getClickedPos())) return wall;
        }
        return super.getPlacementState(context);
    }

    @Override
    public void registerBlocks(Map<Block, Item> map, Item item) {
        super.registerBlocks(map, item);
        map.put(wallBlock, item);
    }
}
