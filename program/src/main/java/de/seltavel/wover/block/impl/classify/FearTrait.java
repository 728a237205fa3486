/*
 * Registers a block with the Fear system at a given fear level, both through datagen tags and at
 * runtime. The codec stores the level under a "level" field, and the trait type is runtime, with
 * no default supplier. Datagen picks one of two block tags based on the level. The runtime hook
 * passes the block and level to Fear.register.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.DatagenContext;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.block.api.fear.Fear;
import de.seltavel.wover.block.api.fear.FearLevel;
import de.seltavel.wover.entrypoint.LibWoverSets;

import net.minecraft.world.level.block.Block;

/**
 * The materialized [de.seltavel.wover.block.api.fear.Fear]
 * registration trait: tags the block by its fear level and registers
 * it with [Fear] at runtime.
 */
public final class FearTrait extends BlockTrait {
    private static final MapCodec<FearTrait> CODEC = FearLevel.CODEC
            .xmap(FearTrait::new, FearTrait::level)
            .fieldOf("level");

    /**
     * Unlike the datagen-only traits, no default instance is supplied, so a block has this trait
     * only if it declares one.
     */
    public static final TraitType<FearTrait> TYPE = Traits.runtime(
            LibWoverSets.C, "fear", CODEC
    );

    private final FearLevel level;

    public FearTrait(FearLevel level) {
        this.level = level;
    }

    public FearLevel level() {
        return level;
    }

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

    @Override
    public void datagen(DatagenContext ctx) {
        // TERRIFIED maps to the terrifying tag, and every other level maps to the afraid tag, so
        // each block gets exactly one of the two.
        ctx.addBlockTags(
                level == FearLevel.TERRIFIED
                        ? Fear.TERRIFYING_BLOCKS
                        : Fear.AFRAID_BLOCKS
        );
    }

    @Override
    public void runtime(Block block) {
        Fear.register(block, level);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the level, so two traits with the same level are
        // interchangeable.
        return o instanceof FearTrait other && level == other.level;
    }

    @Override
    public int hashCode() {
        return level.hashCode();
    }
}
