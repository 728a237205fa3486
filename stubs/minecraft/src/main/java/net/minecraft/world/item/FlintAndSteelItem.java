// Stand-in for Minecraft (not served from Maven Central): flint and steel, which sets fire in front of the clicked face.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Item.Properties properties) {
        super(properties);
    }

    /** Sets fire where it may be set; lighting campfires and candles and the tool's wear are not rebuilt. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        if (!BaseFireBlock.canBePlacedAt(level, pos, context.getHorizontalDirection())) return InteractionResult.FAIL;
        level.setBlock(pos, BaseFireBlock.getState(level, pos), Block.UPDATE_ALL_IMMEDIATE);
        return InteractionResult.SUCCESS;
    }
}
