/*
 * Records where structures are generated. After each successful structure attempt in a chunk, it
 * reads back the start just created, resolves the structure's registry key, and passes the
 * dimension, the key's identifier and the start's bounding box to StructurePlacements. Any runtime
 * exception during this lookup goes to StructurePlacements.failed instead of propagating into
 * world generation.
 */
package de.seltavel.wover.story.mixin;

import de.seltavel.wover.story.impl.StructurePlacements;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorMixin {
    @Inject(method = "tryGenerateStructure", at = @At("RETURN"))
    private void wover_story_startGenerated(
            StructureSet.StructureSelectionEntry pick,
            StructureManager structureManager,
            RegistryAccess registryAccess,
            RandomState randomState,
            StructureTemplateManager templates,
            long seed,
            ChunkAccess chunk,
            ChunkPos chunkPos,
            ResourceKey<Level> dimension,
            Climate.Sampler sampler,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // A false result means no structure start was placed for this pick, so there is nothing to
        // record.
        if (!cir.getReturnValueZ()) {
            return;
        }
        try {
            Structure structure = pick.structure().value();
            StructureStart start = structureManager.getStartForStructure(structure, chunk);
            // A missing or invalid start leaves no placement to record, so it is skipped.
            if (start == null || !start.isValid()) {
                return;
            }

            // If the structure has no key in the registry, the Optional is empty and the placement
            // is skipped without a report.
            registryAccess.lookupOrThrow(Registries.STRUCTURE).getResourceKey(structure).ifPresent(key -> StructurePlacements.generated(
                    dimension,
                    key.identifier(),
                    start.getBoundingBox()
            ));
        } catch (RuntimeException e) {
            // Catching here keeps a failure in the recording path from aborting chunk generation;
            // the generation result is unchanged either way.
            StructurePlacements.failed(e);
        }
    }
}
