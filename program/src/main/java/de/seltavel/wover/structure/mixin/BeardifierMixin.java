package de.seltavel.wover.structure.mixin;

import de.seltavel.wover.structure.impl.sdf.SdfBeardifier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.Beardifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the density terms of the SDF pieces reaching into a chunk to the beardifier its noise is
 * built with, so {@link NoiseChunkMixin} finds an {@link SdfBeardifier} there.
 */
@Mixin(Beardifier.class)
public abstract class BeardifierMixin {
    @Inject(method = "forStructuresInChunk", at = @At("RETURN"), cancellable = true)
    private static void wover_addSdfTerms(StructureManager structureManager, ChunkPos chunkPos, CallbackInfoReturnable<Beardifier> cir) {
        cir.setReturnValue(SdfBeardifier.wrap(cir.getReturnValue(), structureManager, chunkPos));
    }
}
