/*
 * Fuel burn durations for wood, coal and coal blocks. Each constant scales a base of 200 ticks by
 * a fraction, and pairs it with a key into the context int provider registry under the default
 * namespace. cookingFuel() combines that key with the default cooking speed multiplier key.
 */
package de.seltavel.wover.block.api.classify;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.level.storage.loot.providers.number.floats.ContextFloatProvider;
import net.minecraft.world.level.storage.loot.providers.number.floats.ContextFloatProviders;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProvider;

public enum DefaultFuelTicks {
    BASE(1, 1, "cooking/time_wood_items_large"),
    LOGS(3, 2, "cooking/time_wood_blocks"),
    SLABS(3, 4, "cooking/time_wood_slabs"),
    HALF(1, 2, "cooking/time_wood_items_extra_small"),
    QUADRUPEL(4, 1, "cooking/time_hanging_signs"),
    COAL(8, 1, "cooking/time_coal"),
    COAL_BLOCK(80, 1, "cooking/time_coal_block");

    public static final int BASE_TICKS = 200;
    private static final ResourceKey<ContextFloatProvider> SPEED_DEFAULT = ContextFloatProviders.COOKING_DEFAULT_SPEED_MULTIPLIER;

    public final int ticks;
    public final ResourceKey<ContextIntProvider> burnTime;


    DefaultFuelTicks(int mul, int div, String vanillaBurnTimeProvider) {
        // Multiplying before dividing keeps integer results exact: SLABS gives 200*3/4 = 150, LOGS
        // 200*3/2 = 300, COAL_BLOCK 200*80 = 16000.
        this.ticks = BASE_TICKS * mul / div;
        this.burnTime = ResourceKey.create(
                Registries.CONTEXT_INT_PROVIDER,
                Identifier.withDefaultNamespace(vanillaBurnTimeProvider)
        );
    }

    /**
     * The burn time here comes from the provider key, not from the ticks field.
     */
    public CookingFuel cookingFuel() {
        return new CookingFuel(burnTime, SPEED_DEFAULT);
    }
}
