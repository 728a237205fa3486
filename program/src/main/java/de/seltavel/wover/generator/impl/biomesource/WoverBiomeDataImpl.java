package de.seltavel.wover.generator.impl.biomesource;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.biome.api.data.BiomeData;
import de.seltavel.wover.biome.impl.data.BiomeCodecRegistryImpl;
import de.seltavel.wover.entrypoint.LibWoverWorldGenerator;

import net.minecraft.core.Registry;

import org.jetbrains.annotations.ApiStatus;

/**
 * The biome data of the world generator ({"type": "wover:biome_data"}); it marks a biome as one the
 * wover generator knows and carries no settings.
 */
public final class WoverBiomeDataImpl implements BiomeData {
    public static final WoverBiomeDataImpl INSTANCE = new WoverBiomeDataImpl();
    public static final MapCodec<WoverBiomeDataImpl> CODEC = MapCodec.unit(() -> INSTANCE);

    private static boolean didInit = false;

    private WoverBiomeDataImpl() {
    }

    @ApiStatus.Internal
    public static void initialize() {
        if (didInit) return;
        didInit = true;
        Registry.register(BiomeCodecRegistryImpl.BIOME_CODECS, LibWoverWorldGenerator.C.id("biome_data"), CODEC);
    }

    @Override
    public MapCodec<WoverBiomeDataImpl> codec() {
        return CODEC;
    }
}
