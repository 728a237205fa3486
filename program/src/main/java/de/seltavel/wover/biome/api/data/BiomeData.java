package de.seltavel.wover.biome.api.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.biome.impl.data.BiomeCodecRegistryImpl;

/**
 * Data a module keeps about a biome, read from the biome data registry. Written as an object whose
 * {@code type} names a codec of the biome data type registry.
 */
public interface BiomeData {
    /** Dispatches on {@code type}; lazy, since the registered codecs may refer back to this one. */
    Codec<BiomeData> CODEC = Codec.lazyInitialized(() -> BiomeCodecRegistryImpl.BIOME_CODECS
            .byNameCodec().dispatch("type", BiomeData::codec, c -> c));

    MapCodec<? extends BiomeData> codec();
}
