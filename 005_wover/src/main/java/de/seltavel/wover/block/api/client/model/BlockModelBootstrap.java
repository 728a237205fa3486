package de.seltavel.wover.block.api.client.model;

import de.seltavel.wover.block.api.BlockRegistry;
import de.seltavel.wover.block.api.model.BlockModelFactory;
import de.seltavel.wover.block.api.model.WoverBlockModelGenerators;
import de.seltavel.wover.block.impl.classify.ClassifiedBlocks;
import de.seltavel.wover.block.impl.classify.ModelOutputTrait;
import de.seltavel.wover.block.impl.client.model.WoverBlockModelFactories;
import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.function.BiPredicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

/**
 * Holds client-only model generation; the environment annotation keeps this class to the client
 * side.
 */
@Environment(EnvType.CLIENT)
public final class BlockModelBootstrap {
    private BlockModelBootstrap() {
    }

    /**
     * Generate models for every block of the given mod with a resolvable {@link ModelOutputTrait}. Entries with
     * no resolvable trait are skipped.
     *
     * @param modCore The mod whose blocks should be processed.
     * @param generator The block model generators.
     */
    public static void bootstrapModels(final ModCore modCore, final WoverBlockModelGenerators generator) {
        // A filter that accepts every entry, so the whole block registry of the mod is processed.
        bootstrapModels(modCore, generator, (key, block) -> true);
    }

    /**
     * Same as {@link #bootstrapModels(ModCore, WoverBlockModelGenerators)} but with a filter applied to each entry.
     */
    public static void bootstrapModels(
            final ModCore modCore,
            final WoverBlockModelGenerators generator,
            final BiPredicate<ResourceKey<Block>, Block> filter
    ) {
        BlockRegistry.forMod(modCore)
                     .allEntries()
                     .filter(e -> filter.test(e.getKey(), e.getValue()))
                     .forEach(e -> apply(e.getKey(), e.getValue(), generator));
    }

    private static void apply(
            final ResourceKey<Block> key,
            final Block block,
            final WoverBlockModelGenerators generator
    ) {
        // Blocks without the trait, or whose trait yields no model, are skipped without any log
        // entry.
        ClassifiedBlocks.findTrait(block, ModelOutputTrait.class)
                        .flatMap(ModelOutputTrait::model)
                        .ifPresent(model -> {
                            // A failing factory is logged and swallowed per block, so one bad
                            // block does not stop models for the rest of the mod.
                            try {
                                final BlockModelFactory factory = WoverBlockModelFactories.of(model);
                                factory.provideBlockModels(key, block, generator);
                            } catch (Exception e) {
                                LibWoverSets.C.LOG.error("Failed to build model for block: " + key, e);
                            }
                        });
    }
}
