package de.seltavel.wover.story.mixin;

import de.seltavel.wover.story.impl.StoryTriggerEngine;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks each player's advancements: registers the story listeners after
 * {@code load}, intercepts {@code award} for synthetic advancements, and
 * reports completed advancements once their rewards have been granted.
 */
@Mixin(PlayerAdvancements.class)
public abstract class PlayerAdvancementsMixin {
    @Shadow
    private ServerPlayer player;

    /**
     * Runs after load has filled in this player's progress. load may run more than once for a
     * player, so registerListeners can be called repeatedly.
     */
    @Inject(method = "load", at = @At("TAIL"))
    private void wover_story_registerListeners(ServerAdvancementManager manager, CallbackInfo ci) {
        StoryTriggerEngine.registerListeners(this.player, (PlayerAdvancements) (Object) this);
    }

    /**
     * Synthetic advancements are handed to the story engine instead of being
     * awarded; the call is cancelled and reports {@code false}.
     */
    @Inject(method = "award", at = @At("HEAD"), cancellable = true)
    private void wover_story_interceptAward(
            AdvancementHolder advancement,
            String requestedCriterion,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Checked at HEAD, before vanilla records any criterion progress. A synthetic advancement
        // therefore never gains progress through award.
        if (StoryTriggerEngine.isSynthetic(advancement)) {
            StoryTriggerEngine.onSyntheticAward(this.player, advancement);
            // Setting a return value cancels the rest of award.
            cir.setReturnValue(false);
        }
    }

    /**
     * Fires only on the path where award grants rewards, right after they are granted and before
     * the rest of award runs.
     */
    @Inject(
            method = "award",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/advancements/AdvancementRewards;grant(Lnet/minecraft/server/level/ServerPlayer;)V",
                    shift = At.Shift.AFTER
            )
    )
    private void wover_story_advancementDone(
            AdvancementHolder advancement,
            String criterion,
            CallbackInfoReturnable<Boolean> cir
    ) {
        StoryTriggerEngine.onAdvancementDone(this.player, advancement);
    }
}
