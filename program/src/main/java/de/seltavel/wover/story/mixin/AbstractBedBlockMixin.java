/*
 * Hooks the end of bed placement so that a bed set down by a player on the server is reported to
 * HomeLogic at its head position rather than at the clicked position.
 */
package de.seltavel.wover.story.mixin;

import de.seltavel.wover.story.impl.HomeLogic;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports beds placed by server players to the home logic, using the bed's head position. */
@Mixin(AbstractBedBlock.class)
public abstract class AbstractBedBlockMixin {
    /**
     * Injected at TAIL, so this runs only after the block's own setPlacedBy body has finished.
     */
    @Inject(method = "setPlacedBy", at = @At("TAIL"))
    private void wover_story_bedPlaced(
            Level level,
            BlockPos pos,
            BlockState state,
            @Nullable LivingEntity by,
            ItemStack itemStack,
            CallbackInfo ci
    ) {
        // Client-side levels are ignored, and so are placements with no entity or with an entity
        // that is not a player, since the parameter is nullable.
        if (level instanceof ServerLevel server && by instanceof ServerPlayer player) {
            HomeLogic.onBedPlaced(server, player, HomeLogic.headOf(pos, state));
        }
    }
}
