package de.seltavel.wover.sets.mixin;

import de.seltavel.wover.block.api.classify.SurvivesOnTrait;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a block's {@link SurvivesOnTrait} decide {@link VegetationBlock#mayPlaceOn}.
 *
 * <p>If the block has no {@link SurvivesOnTrait} entry, the vanilla check runs unchanged.
 */
@Mixin(VegetationBlock.class)
public class VegetationBlockMixin {
    @Inject(
            method = "mayPlaceOn",
            at = @At("HEAD"),
            cancellable = true
    )
    private void wover_survivesOnTrait(
            BlockState groundState,
            BlockGetter getter,
            BlockPos pos,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // The mixin instance is the VegetationBlock itself. Casting through Object is needed to
        // treat the mixin class as a Block.
        Block self = (Block) (Object) this;

        // Trait-driven path: used for any block with a SurvivesOnTrait.
        Optional<SurvivesOnTrait> classified = SurvivesOnTrait.TYPE.get(self);
        if (classified.isPresent()) {
            // Setting the return value cancels vanilla mayPlaceOn, so the trait's test alone
            // decides, even for ground vanilla would accept.
            cir.setReturnValue(classified.get().test(getter, pos, groundState));
        }
    }

}
