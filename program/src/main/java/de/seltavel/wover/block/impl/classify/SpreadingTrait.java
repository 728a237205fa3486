/*
 * Marks a block as spreading by turning on random ticks in its properties; it carries no data, so
 * the codec and default build a fresh instance.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.PropertySink;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.entrypoint.LibWoverSets;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Marks a block as spreading and ticking (write property: {@code random_ticks}). */
public final class SpreadingTrait extends BlockTrait {
    public static final TraitType<SpreadingTrait> TYPE = Traits.datagenOnly(LibWoverSets.C, "spreading",
            MapCodec.unit(SpreadingTrait::new), SpreadingTrait::new);

    @Override public TraitType<?> type() {return TYPE;}

    /**
     * Writes under the key random_ticks, the same key TickingTrait.PROPERTY holds, through the
     * randomTicks setter of the block properties.
     */
    @Override public void properties(PropertySink sink) {sink.write("random_ticks", BlockBehaviour.Properties::randomTicks);}

    /**
     * All instances are equal, so the hash is taken from the type id.
     */
    @Override public boolean equals(Object o) {return o instanceof SpreadingTrait;}

    @Override public int hashCode() {return TYPE.id.hashCode();}
}
