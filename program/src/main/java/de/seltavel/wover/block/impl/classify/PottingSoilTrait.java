/*
 * Marks a block as potting soil; it carries no data, so its codec and default both build a fresh
 * instance.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.entrypoint.LibWoverSets;

public final class PottingSoilTrait extends BlockTrait implements PottingSoilSource {
    public static final TraitType<PottingSoilTrait> TYPE = Traits.datagenOnly(LibWoverSets.C, "potting_soil",
            MapCodec.unit(PottingSoilTrait::new), PottingSoilTrait::new);

    @Override public TraitType<?> type() {return TYPE;}

    /**
     * Every instance equals every other, so the hash is taken from the type id to stay the same
     * for all of them.
     */
    @Override public boolean equals(Object o) {return o instanceof PottingSoilTrait;}

    @Override public int hashCode() {return TYPE.id.hashCode();}
}
