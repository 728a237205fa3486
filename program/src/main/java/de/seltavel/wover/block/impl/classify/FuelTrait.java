/*
 * Gives a block's item a cooking fuel duration taken from a DefaultFuelTicks constant. The codec
 * stores the enum under a "ticks" field, and BASE is the default for the datagen-only trait type.
 * At item construction, the chosen constant supplies the COOKING_FUEL data component. No datagen
 * hook is overridden, so the trait adds no tags.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.DefaultFuelTicks;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverSets;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;

public final class FuelTrait extends BlockTrait implements FuelTicksSource {
    /**
     * Encodes the whole trait as one enum value under the key "ticks".
     */
    private static final MapCodec<FuelTrait> CODEC = WoverCodecs.enumOf(DefaultFuelTicks.class)
            .xmap(FuelTrait::new, FuelTrait::ticks)
            .fieldOf("ticks");

    public static final TraitType<FuelTrait> TYPE = Traits.datagenOnly(
            LibWoverSets.C, "fuel", CODEC,
            () -> new FuelTrait(DefaultFuelTicks.BASE)
    );

    private final DefaultFuelTicks ticks;

    public FuelTrait(DefaultFuelTicks ticks) {
        this.ticks = ticks;
    }

    public DefaultFuelTicks ticks() {
        return ticks;
    }

    @Override
    public void item(Item.Properties properties) {
        // ticks.cookingFuel() produces the component value, so the burn duration comes from the
        // enum constant rather than from this class.
        properties.component(DataComponents.COOKING_FUEL, ticks.cookingFuel());
    }

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the ticks constant, matching the single field.
        return o instanceof FuelTrait other && ticks == other.ticks;
    }

    @Override
    public int hashCode() {
        return ticks.hashCode();
    }
}
