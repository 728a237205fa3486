/*
 * Makes a block's item compostable at the strength of one CompostTier. The codec stores the tier
 * under a "tier" field, and VERY_LOW is the default for the datagen-only trait type. At item
 * construction the tier becomes the compostable data component. Datagen adds the common
 * compostable item tag whatever the tier is.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.DatagenContext;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.block.api.trait.CompostTier;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.tag.api.predefined.CommonItemTags;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;

public final class CompostTrait extends BlockTrait implements CompostTierSource {
    /**
     * Encodes the whole trait as its tier enum under the key "tier".
     */
    private static final MapCodec<CompostTrait> CODEC = WoverCodecs.enumOf(CompostTier.class)
            .xmap(CompostTrait::new, CompostTrait::tier)
            .fieldOf("tier");

    public static final TraitType<CompostTrait> TYPE = Traits.datagenOnly(
            LibWoverSets.C, "compostable", CODEC,
            () -> new CompostTrait(CompostTier.VERY_LOW)
    );

    private final CompostTier tier;

    public CompostTrait(CompostTier tier) {
        this.tier = tier;
    }

    public CompostTier tier() {
        return tier;
    }

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

    @Override
    public void item(Item.Properties properties) {
        // Converts the tier into the item's COMPOSTABLE data component, so the compost value
        // travels with each item built from these properties.
        properties.component(DataComponents.COMPOSTABLE, tier.asCompostableComponent());
    }

    @Override
    public void datagen(DatagenContext ctx) {
        // The tag is the same for every tier; only the component carries the tier.
        ctx.addItemTags(CommonItemTags.COMPOSTABLE);
    }

    @Override
    public boolean equals(Object o) {
        // Two traits are equal exactly when their tiers match, consistent with hashCode below.
        return o instanceof CompostTrait other && tier == other.tier;
    }

    @Override
    public int hashCode() {
        return tier.hashCode();
    }
}
