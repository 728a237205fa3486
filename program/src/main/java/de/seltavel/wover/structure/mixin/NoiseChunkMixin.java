package de.seltavel.wover.structure.mixin;

import de.seltavel.wover.structure.impl.sdf.SdfBeardifier;
import de.seltavel.wover.structure.impl.sdf.SdfBeardifierHolder;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the signed distance field within reach of the surface.
 * <p>
 * A {@link SdfBeardifier} the chunk was built with is remembered, so the surface
 * building can look it up through {@link SdfBeardifierHolder}.
 */
@Mixin(NoiseChunk.class)
public abstract class NoiseChunkMixin implements SdfBeardifierHolder {
    /**
     * Stays null unless the constructor received an SdfBeardifier, and it is written only once, at
     * construction.
     */
    @Unique
    private SdfBeardifier wover_sdf;

    /**
     * Runs at RETURN, so the field is set after the constructor has finished.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void wover_rememberBeardifier(
            RandomState randomState,
            Beardifier beardifier,
            NoiseGeneratorSettings noiseGeneratorSettings,
            Aquifer.FluidPicker globalFluidPicker,
            Blender blender,
            DensityVolume chunkScaleVolume,
            CallbackInfo ci
    ) {
        if (beardifier instanceof SdfBeardifier sdf) wover_sdf = sdf;
    }

    @Override
    public SdfBeardifier wover_sdfBeardifier() {
        return wover_sdf;
    }
}
