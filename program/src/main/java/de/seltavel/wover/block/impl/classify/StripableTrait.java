/*
 * Records, for each block whose runtime step runs, the block it strips to in a shared static map,
 * and turns that map into one axe block transform on request. StripableBlockTransformers reads
 * that transform when items get their default components.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.BlockTransformer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.levelgen.feature.stateproviders.CopyPropertiesProvider;
import net.minecraft.world.level.levelgen.feature.stateproviders.RuleBasedStateProvider;

/// Marks a block as strippable to another block: the pairs are collected at
/// runtime and added to the axe via StripableBlockTransformers
/// ({@code DefaultItemComponentEvents}).
public final class StripableTrait extends BlockTrait {
    /**
     * Reads and writes the target block as the stripped field.
     */
    private static final MapCodec<StripableTrait> CODEC = WoverCodecs.BLOCK
            .xmap(StripableTrait::new, StripableTrait::stripped)
            .fieldOf("stripped");

    public static final TraitType<StripableTrait> TYPE =
            Traits.runtime(LibWoverSets.C, "stripable", CODEC);

    /**
     * Shared by all instances and keyed by the source block. Insertion order is kept, and a second
     * put for the same block replaces its target without moving it.
     */
    private static final Map<Block, Block> STRIPABLE_BLOCKS = new LinkedHashMap<>();

    private final Block stripped;

    public StripableTrait(Block stripped) {this.stripped = stripped;}

    public Block stripped() {return stripped;}

    @Override public void runtime(Block block) {
        STRIPABLE_BLOCKS.put(block, stripped);
    }

    @Override public TraitType<?> type() {return TYPE;}

    /// The stripping pairs as a single axe {@code BlockTransformData} — an
    /// empty list when nothing is registered.
    static List<BlockTransformer.BlockTransformData> axeTransforms() {
        // The empty result tells StripableBlockTransformers to leave items unchanged.
        if (STRIPABLE_BLOCKS.isEmpty()) return List.of();
        var rules = RuleBasedStateProvider.builder();
        // Each pair becomes one rule that matches the source block and provides the stripped block
        // with the state's properties copied over; rules are added in map order.
        for (var entry : STRIPABLE_BLOCKS.entrySet())
            rules.ifTrueThenProvide(
                    BlockPredicate.matchesBlocks(entry.getKey()),
                    new CopyPropertiesProvider(entry.getValue())
            );
        // All rules share one transform entry that plays the axe strip sound.
        return List.of(
                BlockTransformer.BlockTransformData.builder(rules.build())
                        .sound(SoundEvents.AXE_STRIP)
                        .build()
        );
    }

    @Override public boolean equals(Object o) {
        // Two traits are equal when they strip to the very same Block instance.
        return o instanceof StripableTrait other && stripped == other.stripped;
    }

    @Override public int hashCode() {return stripped.hashCode();}
}
