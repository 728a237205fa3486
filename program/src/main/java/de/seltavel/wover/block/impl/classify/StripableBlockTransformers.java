/*
 * Hooks into the default item component event to add the stripping rules gathered by
 * StripableTrait to axe-like items. The rules are read when the event fires, so only blocks whose
 * StripableTrait runtime step has run by then are included.
 */
package de.seltavel.wover.block.impl.classify;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.item.v1.DefaultItemComponentEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.BlockTransformer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.component.BlockTransformers;

import org.jetbrains.annotations.ApiStatus;

/// Appends the registered stripping rules to the block transformer of every
/// item that carries an axe transformer.
@ApiStatus.Internal
public final class StripableBlockTransformers {
    private StripableBlockTransformers() {}

    public static void register() {
        DefaultItemComponentEvents.MODIFY.register(context -> {
            List<BlockTransformer.BlockTransformData> extra = StripableTrait.axeTransforms();
            // With no stripping pairs registered, no item is modified.
            if (extra.isEmpty()) return;
            context.modify(
                    item -> item.components().get(DataComponents.BLOCK_TRANSFORMER) != null,
                    (builder, lookup, item) -> {
                        var axe = item.components().get(DataComponents.BLOCK_TRANSFORMER);
                        // The filter admits any item with a block transformer; this step re-reads
                        // it and keeps only axes. The stripping rules are then appended after the
                        // item's own transforms in a new, directly held transformer.
                        if (axe == null || !isAxe(axe, lookup)) return;
                        var transforms = new ArrayList<>(axe.value().transforms());
                        transforms.addAll(extra);
                        builder.set(DataComponents.BLOCK_TRANSFORMER, Holder.direct(new BlockTransformer(transforms)));
                    }
            );
        });
    }

    /// A transformer counts as an axe if it is the registered axe transformer
    /// or contains all of that transformer's transforms.
    private static boolean isAxe(Holder<BlockTransformer> transformer, HolderLookup.Provider lookup) {
        // The registered axe holder counts at once. Otherwise the transforms are compared with the
        // registry's axe entry, and a missing registry or entry gives false. A tool whose
        // transformer holds every axe transform plus one more still counts.
        if (transformer.is(BlockTransformers.AXE))
            return true;
        return lookup.lookup(Registries.BLOCK_TRANSFORMER)
                .flatMap(registry -> registry.get(BlockTransformers.AXE))
                .map(axe -> transformer.value().transforms().containsAll(axe.value().transforms()))
                .orElse(false);
    }
}
