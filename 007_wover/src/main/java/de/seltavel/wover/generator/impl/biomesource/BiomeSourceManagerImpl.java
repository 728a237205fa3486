package de.seltavel.wover.generator.impl.biomesource;

import com.mojang.serialization.DataResult;

import de.seltavel.wover.entrypoint.LibWoverWorldGenerator;
import de.seltavel.wover.generator.impl.biomesource.end.WoverEndBiomeSource;
import de.seltavel.wover.generator.impl.biomesource.nether.WoverNetherBiomeSource;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.ApiStatus;

/**
 * Registers the biome sources of wover with the game, and holds what they share.
 */
public class BiomeSourceManagerImpl {
    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        if (didInit) return;
        didInit = true;
        Registry.register(BuiltInRegistries.BIOME_SOURCE, LibWoverWorldGenerator.C.id("nether_biome_source"), WoverNetherBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, LibWoverWorldGenerator.C.id("end_biome_source"), WoverEndBiomeSource.CODEC);
    }

    /**
     * The biome of a square area of {@code size} chunks: one of the biomes, the same for every cell
     * of the area at every height.
     */
    public static Holder<Biome> pick(HolderSet<Biome> biomes, int size, int quartX, int quartZ) {
        long areaX = Math.floorDiv(quartX, size * 4);
        long areaZ = Math.floorDiv(quartZ, size * 4);
        long h = areaX * 0x9E3779B97F4A7C15L + areaZ * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        return biomes.get((int) Math.floorMod(h, (long) biomes.size()));
    }

    /** A listed set of biomes must not be empty; a tag is bound later and is not checked. */
    public static <S> DataResult<S> checkBiomes(S source, HolderSet<Biome> biomes) {
        return biomes.unwrapKey().isEmpty() && biomes.size() == 0
                ? DataResult.error(() -> "a wover biome source needs at least one biome")
                : DataResult.success(source);
    }
}
