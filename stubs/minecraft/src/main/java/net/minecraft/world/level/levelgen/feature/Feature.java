// Stand-in for Minecraft (not served from Maven Central): a feature with its settings, which places itself into a level around an
// origin. Features are the entries of the data-pack registry worldgen/configured_feature, written as {"type": <feature type>, <settings>};
// the types are the codecs of the built-in registry worldgen/feature. The type parameter is unused; older callers write Feature<?>.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

@SuppressWarnings({"rawtypes", "unchecked"})
public interface Feature<F> {
    Codec<Feature<?>> DIRECT_CODEC = Codec.lazyInitialized(() -> (Codec<Feature<?>>) (Codec<?>) BuiltInRegistries.FEATURE_TYPE.byNameCodec()
            .<Feature>dispatch("type", Feature::codec, c -> c));
    Codec<Holder<Feature<?>>> CODEC = Codec.lazyInitialized(() -> RegistryFileCodec.create(Registries.FEATURE, DIRECT_CODEC));

    MapCodec<? extends Feature> codec();

    /** Places the feature around the origin; true when a block changed. */
    boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}
