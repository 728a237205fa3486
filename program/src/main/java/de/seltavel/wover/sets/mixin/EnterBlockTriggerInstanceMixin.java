package de.seltavel.wover.sets.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import de.seltavel.wover.block.api.fluid.FluidKinship;

import java.util.Optional;

import net.minecraft.advancements.triggers.EnterBlockTrigger;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Extends {@link net.minecraft.advancements.triggers.EnterBlockTrigger}'s {@code matches}
 * check so triggers watching {@code Blocks.WATER} also match when the entered block is a
 * liquid whose fluid works like water.
 */
@Mixin(EnterBlockTrigger.TriggerInstance.class)
public abstract class EnterBlockTriggerInstanceMixin {

    /**
     * Replaces the result of the state.is(set) call inside matches; returning it unchanged keeps
     * vanilla behaviour.
     */
    @ModifyExpressionValue(
            method = "matches(Lnet/minecraft/world/level/block/state/BlockState;)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/state/BlockState;is" +
                             "(Lnet/minecraft/core/HolderSet;)Z"
            )
    )
    private boolean wover_liquidThatWorksLikeWater(
            boolean matches,
            @Local(argsOnly = true) BlockState state
    ) {
        // Only a vanilla miss on a LiquidBlock is reconsidered, so a trigger that already matched
        // is never turned off.
        if (!matches && state.getBlock() instanceof LiquidBlock) {
            // Trigger watches Blocks.WATER; we extend the match to liquids that work like water.
            Optional<HolderSet<Block>> blocks = ((EnterBlockTrigger.TriggerInstance) (Object) this).block();
            // Both checks must hold: the trigger's set must include water's holder, and the
            // entered fluid must work like water. A trigger for any other block gains nothing.
            return blocks.isPresent() && blocks.get().contains((Holder) Blocks.WATER.builtInRegistryHolder())
                    && FluidKinship.worksLikeWater(state.getFluidState().getType());
        }
        return matches;
    }
}
