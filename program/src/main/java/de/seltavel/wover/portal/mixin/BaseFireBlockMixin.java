package de.seltavel.wover.portal.mixin;

import de.seltavel.wover.portal.impl.detect.PortalDetector;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fire lights the portals with a {@code fire} ignition where the game lights its nether portal: fire may be set in a
 * frame that it would light, and fire set there lights it.
 */
@Mixin(BaseFireBlock.class)
public abstract class BaseFireBlockMixin {
    /** Fire placed by hand (flint and steel) stands where it lights a portal, even where it couldn't stand alone. */
    @Inject(method = "isPortal", at = @At("HEAD"), cancellable = true)
    private static void wover_portal_fireWouldLight(Level level, BlockPos pos, Direction direction, CallbackInfoReturnable<Boolean> cir) {
        if (level instanceof ServerLevel server && PortalDetector.fireWouldLight(server, pos, true)) cir.setReturnValue(true);
    }

    /** New fire lights the portal around it; the portal blocks replace it, so the fire's own checks are skipped. */
    @Inject(method = "onPlace", at = @At("HEAD"), cancellable = true)
    private void wover_portal_lightByFire(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston,
                                          CallbackInfo ci) {
        if (!oldState.is(state.getBlock()) && level instanceof ServerLevel server
                && PortalDetector.lightFromInterior(server, pos, PortalDetector.FIRE, null, null, null, true) != null) {
            ci.cancel();
        }
    }
}
