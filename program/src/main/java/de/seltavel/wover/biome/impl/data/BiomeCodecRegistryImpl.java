package de.seltavel.wover.biome.impl.data;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.biome.api.data.BiomeData;
import de.seltavel.wover.entrypoint.LibWoverBiome;
import de.seltavel.wunderlib.core.api.registry.BuiltInRegistryManager;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * The registry of the codecs of the {@link BiomeData} types, by the name written as "type".
 */
public class BiomeCodecRegistryImpl {
    public static final ResourceKey<Registry<MapCodec<? extends BiomeData>>> BIOME_CODEC_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverBiome.C.id("wover/biome_data_type"));
    public static final Registry<MapCodec<? extends BiomeData>> BIOME_CODECS =
            BuiltInRegistryManager.createRegistry(BIOME_CODEC_REGISTRY, registry -> registry);

    /** Loads the class, which creates the registry. */
    @ApiStatus.Internal
    public static void initialize() {
    }
}
