// Stand-in for Minecraft (not served from Maven Central): a bucket holding a fluid (or none); emptying it puts the fluid's block where there is room.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;

public class BucketItem extends Item implements DispensibleContainerItem {
    private final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    /** Fills a block that holds fluids, else replaces a replaceable block (or air) with the fluid's source. */
    @Override
    public boolean emptyContents(LivingEntity user, Level level, BlockPos pos, BlockHitResult hit) {
        if (!(content instanceof FlowingFluid flowing)) return false;
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof LiquidBlockContainer container && container.canPlaceLiquid(user, level, pos, state, content)) {
            return container.placeLiquid(level, pos, state, flowing.getSource(false));
        }
        if (!state.isAir() && !state.canBeReplaced(content)) return false;
        return level.setBlock(pos, flowing.getSource(false).createLegacyBlock(), Block.UPDATE_ALL_IMMEDIATE) || state.getFluidState().is(content);
    }
}
