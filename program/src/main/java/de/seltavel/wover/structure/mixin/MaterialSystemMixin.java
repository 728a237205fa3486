package de.seltavel.wover.structure.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.seltavel.wover.structure.impl.sdf.SdfBeardifier;
import de.seltavel.wover.structure.impl.sdf.SdfBeardifierHolder;
import de.seltavel.wover.structure.impl.sdf.SdfSamplers;

import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.material.MaterialSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands the signed distance field to the surface rules
 * <p>
 * When the noise chunk carries an {@link SdfBeardifier}, the caching samplers used while
 * building the surface are wrapped in {@link SdfSamplers}, so {@code MaterialRuleContext}
 * can reach the field.
 */
@Mixin(MaterialSystem.class)
public abstract class MaterialSystemMixin {
    @WrapOperation(method = "buildSurface", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/NoiseChunk;cachingSamplers()Lnet/minecraft/world/level/levelgen/densityfunction/DensitySamplerSet;"
    ))
    private DensitySamplerSet wover_markSamplers(NoiseChunk noiseChunk, Operation<DensitySamplerSet> original) {
        // The original samplers are always fetched, and they are wrapped only when the chunk holds
        // an SdfBeardifier.
        DensitySamplerSet samplers = original.call(noiseChunk);
        // The cast holds for every NoiseChunk because NoiseChunkMixin adds SdfBeardifierHolder to
        // it. The result may be null.
        SdfBeardifier sdf = ((SdfBeardifierHolder) noiseChunk).wover_sdfBeardifier();
        return sdf == null ? samplers : new SdfSamplers(samplers, sdf);
    }
}
