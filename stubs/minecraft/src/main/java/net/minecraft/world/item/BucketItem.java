// Stand-in for Minecraft (not served from Maven Central): a bucket holding a fluid (or none); emptying it puts the fluid's block where there is room.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class BucketItem extends Item implements DispensibleContainerItem {
    private final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    /**
     * Empties the bucket at the block the player looks at within his reach (4.5 blocks), in front of the face unless
     * the block holds fluids; the bucket turns empty. Filling an empty bucket is not rebuilt.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        Vec3 eye = player.getEyePosition();
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(player.getViewVector(1.0F).scale(4.5)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.MISS) return InteractionResult.PASS;
        BlockPos pos = hit.getBlockPos();
        BlockPos target = level.getBlockState(pos).getBlock() instanceof LiquidBlockContainer ? pos : pos.relative(hit.getDirection());
        if (!emptyContents(player, level, target, hit)) return InteractionResult.FAIL;
        if (!player.hasInfiniteMaterials()) player.setItemInHand(hand, new ItemStack(Items.BUCKET));
        return InteractionResult.SUCCESS;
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
