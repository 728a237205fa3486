// Stand-in for Minecraft (not served from Maven Central): tells a generator the biome of each 4-block cell; written as
// {"type": <biome source type>, ...}, the types being the codecs of the built-in registry worldgen/biome_source. No climate is rebuilt.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public abstract class BiomeSource {
    public static final Codec<BiomeSource> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.BIOME_SOURCE.byNameCodec()
            .dispatch("type", BiomeSource::codec, c -> c));

    protected abstract MapCodec<? extends BiomeSource> codec();

    /** The biome of the cell at quart (4-block) coordinates. */
    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);

    /** Every biome this source can give. */
    public abstract Set<Holder<Biome>> possibleBiomes();
}
