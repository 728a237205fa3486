/*
 * Registers the nether and end biome source codecs in the built-in biome source registry the first
 * time initialize is called. A guard flag makes every later call do nothing.
 */
package de.seltavel.wover.generator.impl.biomesource;

import de.seltavel.wover.entrypoint.LibWoverWorldGenerator;
import de.seltavel.wover.generator.impl.biomesource.end.WoverEndBiomeSource;
import de.seltavel.wover.generator.impl.biomesource.nether.WoverNetherBiomeSource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

import org.jetbrains.annotations.ApiStatus;

/**
 * Registers the biome sources of wover with the game.
 */
public class BiomeSourceManagerImpl {
    /**
     * A plain static flag with no synchronization; a second registration under the same ids is
     * skipped.
     */
    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        if (didInit) return;
        didInit = true;
        // World settings whose biome source type names this id decode with
        // WoverNetherBiomeSource.CODEC.
        Registry.register(BuiltInRegistries.BIOME_SOURCE, LibWoverWorldGenerator.C.id("nether_biome_source"), WoverNetherBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, LibWoverWorldGenerator.C.id("end_biome_source"), WoverEndBiomeSource.CODEC);
    }
}
