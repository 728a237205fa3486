/*
 * Turns on random ticks in the block properties under the key held by PROPERTY; it carries no
 * data, so the codec and default build a fresh instance.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.PropertySink;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.entrypoint.LibWoverSets;

public final class TickingTrait extends BlockTrait {
    public static final String PROPERTY = "random_ticks";
    public static final TraitType<TickingTrait> TYPE = Traits.datagenOnly(LibWoverSets.C, "ticking",
            MapCodec.unit(TickingTrait::new),
            TickingTrait::new
    );

    @Override public TraitType<?> type() {return TYPE;}

    @Override public void properties(PropertySink sink) {
        sink.write(PROPERTY, p -> p.randomTicks());
    }

    /**
     * All instances are equal, so the hash comes from the type id.
     */
    @Override public boolean equals(Object o) {return o instanceof TickingTrait;}

    @Override public int hashCode() {return TYPE.id.hashCode();}
}
