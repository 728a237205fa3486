/*
 * Makes a block flammable with a burn value and a spread value. The record codec reads both as
 * integers named "burn" and "spread". The properties hook sets lava ignition on the block, and the
 * runtime hook hands both values to BlockRegistry.registerAsFlammable. Equality and hashing use
 * both numbers.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.block.api.BlockRegistry;
import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.PropertySink;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.entrypoint.LibWoverSets;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class FlammableTrait extends BlockTrait {
    /**
     * Both fields are required integers; the codec itself applies no range check.
     */
    private static final MapCodec<FlammableTrait> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("burn").forGetter(FlammableTrait::burn),
            Codec.INT.fieldOf("spread").forGetter(FlammableTrait::spread)
    ).apply(i, FlammableTrait::new));

    public static final TraitType<FlammableTrait> TYPE = Traits.runtime(
            LibWoverSets.C, "flammable", CODEC
    );

    private final int burn;
    private final int spread;

    public FlammableTrait(int burn, int spread) {
        this.burn = burn;
        this.spread = spread;
    }

    public int burn() {
        return burn;
    }

    public int spread() {
        return spread;
    }

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

    @Override
    public void properties(PropertySink sink) {
        // The property is written under the key "ignited_by_lava" whatever the burn and spread
        // values are.
        sink.write("ignited_by_lava", BlockBehaviour.Properties::ignitedByLava);
    }

    @Override
    public void runtime(Block block) {
        // burn and spread are passed in that order to BlockRegistry.registerAsFlammable.
        BlockRegistry.registerAsFlammable(block, burn, spread);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FlammableTrait other
                && burn == other.burn && spread == other.spread;
    }

    @Override
    public int hashCode() {
        // Combines both fields, for example burn 5 and spread 20 give 31 * 5 + 20 = 175, so
        // swapping the values usually changes the hash.
        return 31 * burn + spread;
    }
}
