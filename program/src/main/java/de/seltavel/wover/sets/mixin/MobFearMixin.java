package de.seltavel.wover.sets.mixin;

import de.seltavel.wover.block.impl.fear.FearGoal;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every pathfinding mob a {@link FearGoal}, right after the game has registered the mob's own goals, so it moves away
 * from the blocks it fears.
 */
@Mixin(Mob.class)
public class MobFearMixin {
    @Shadow
    @Final
    public GoalSelector goalSelector;

    @Inject(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Mob;registerGoals()V", shift = At.Shift.AFTER)
    )
    private void wover_fear$addFearGoal(CallbackInfo ci) {
        // The priority of the game's panic goal.
        if ((Object) this instanceof PathfinderMob mob) goalSelector.addGoal(1, new FearGoal(mob));
    }
}
