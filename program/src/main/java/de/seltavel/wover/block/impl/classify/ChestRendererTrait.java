/*
 * Runtime trait with no data that marks a block as using the chest renderer. Its unit codec
 * encodes no fields, and decoding produces a fresh instance.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.entrypoint.LibWoverSets;

/**
 * Runtime-only marker trait for blocks that use the chest renderer.
 */
public final class ChestRendererTrait extends BlockTrait implements ChestRenderMarker {
    public static final TraitType<ChestRendererTrait> TYPE = Traits.runtime(
            LibWoverSets.C,
            "chest_renderer",
            MapCodec.unit(ChestRendererTrait::new)
    );

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

}
