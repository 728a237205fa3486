package de.seltavel.wover.villager.impl.client;

import org.jetbrains.annotations.ApiStatus;

/**
 * A villager's texture variant, carried from the render state to the layers
 * that draw its clothing.
 */
@ApiStatus.Internal
public interface VillagerVariantState {
    /**
     * Zero keeps the base texture; variant n picks the file suffixed "_" + (n + 1).
     */
    int wover$variant();

    void wover$setVariant(int variant);
}
