package de.seltavel.wover.generator.impl.biomesource.end;

import org.jetbrains.annotations.ApiStatus;

/**
 * Helper of the End biome source. The End's biomes are the ones its source lists, so there is
 * nothing to gather when the module starts.
 */
public final class TheEndBiomesHelper {
    private TheEndBiomesHelper() {
    }

    @ApiStatus.Internal
    public static void initialize() {
    }
}
