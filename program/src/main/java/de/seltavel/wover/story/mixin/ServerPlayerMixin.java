/*
 * Injects at the start of ServerPlayer.stopSleepInBed and reports the waking player to Sleepovers.
 */
package de.seltavel.wover.story.mixin;

import de.seltavel.wover.story.impl.Sleepovers;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies {@link Sleepovers} when a player stops sleeping in a bed. */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {
    /**
     * At HEAD, Sleepovers sees the player before the vanilla wake-up logic runs, and the forced
     * and updateLevel flags are not passed on.
     */
    @Inject(method = "stopSleepInBed", at = @At("HEAD"))
    private void wover_story_wokeUp(boolean forced, boolean updateLevel, CallbackInfo ci) {
        Sleepovers.onWake((ServerPlayer) (Object) this);
    }
}
