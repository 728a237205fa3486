package de.seltavel.wover.structure.mixin;

import de.seltavel.wover.structure.impl.sdf.SdfSamplers;

import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the signed distance field adjust the minimum surface level of a column.
 * <p>
 * The adjusted value is remembered for the last column, so repeated queries for the
 * same column reuse it instead of asking the field again.
 */
@Mixin(MaterialRuleContext.class)
public abstract class MaterialRuleContextMixin {
    @Shadow
    @Final
    private DensitySamplerSet densitySamplers;

    @Shadow
    private int blockX;
    @Shadow
    private int blockZ;
    @Shadow
    private int surfaceDepth;

    /**
     * Long.MIN_VALUE marks that no column has been looked up yet.
     */
    @Unique
    private long wover_key = Long.MIN_VALUE;
    @Unique
    private int wover_value;

    @Inject(method = "getMinSurfaceLevel", at = @At("RETURN"), cancellable = true)
    private void wover_sdfSurface(CallbackInfoReturnable<Integer> cir) {
        // Samplers that are not SdfSamplers keep the vanilla result.
        if (!(densitySamplers instanceof SdfSamplers sdf)) return;

        // X goes into the high 32 bits and Z into the low ones. The mask stops a negative Z from
        // sign-extending over X; for example, x=1 and z=-1 give 0x00000001FFFFFFFF.
        long key = (((long) blockX) << 32) ^ (blockZ & 0xffffffffL);
        if (key != wover_key) {
            wover_key = key;
            // The field receives the vanilla result as its base. The cached value is keyed by
            // column alone.
            wover_value = sdf.sdf().minSurfaceLevel(blockX, blockZ, surfaceDepth, cir.getReturnValue());
        }
        cir.setReturnValue(wover_value);
    }
}
