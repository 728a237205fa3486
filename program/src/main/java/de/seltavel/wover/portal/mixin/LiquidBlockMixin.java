/*
 * Lights a portal with a fluid ignition when a liquid block is placed on the server, passing the
 * placed liquid's fluid type to the portal detector. If the detector returns a lit portal, the
 * liquid's own placement handling is cancelled. Otherwise the game places the liquid as usual.
 */
package de.seltavel.wover.portal.mixin;

import de.seltavel.wover.portal.impl.detect.PortalDetector;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A liquid placed in a frame lights the portal with a {@code fluid} ignition for it; the portal blocks replace the liquid. */
@Mixin(LiquidBlock.class)
public abstract class LiquidBlockMixin {
    @Inject(method = "onPlace", at = @At("HEAD"), cancellable = true)
    private void wover_portal_lightByFluid(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston,
                                           CallbackInfo ci) {
        // Only a change of block counts, so a liquid replacing the same liquid block never tries
        // to light a portal.
        if (!oldState.is(state.getBlock()) && level instanceof ServerLevel server && PortalDetector.lightFromInterior(server, pos,
                PortalDetector.FLUID, state.getFluidState().getType(), null, null, false) != null) {
            ci.cancel();
        }
    }
}
