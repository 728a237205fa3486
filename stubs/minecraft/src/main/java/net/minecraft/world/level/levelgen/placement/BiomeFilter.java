// Stand-in for Minecraft (not served from Maven Central): keeps a position only when the biome there lists the feature being placed
// ("minecraft:biome"); with no feature to check, every position is kept.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public final class BiomeFilter implements PlacementFilter {
    private static final BiomeFilter INSTANCE = new BiomeFilter();
    public static final MapCodec<BiomeFilter> CODEC = MapCodec.unit(() -> INSTANCE);

    private BiomeFilter() {
    }

    public static BiomeFilter biome() {
        return INSTANCE;
    }

    @Override
    public boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        return context.topFeature()
                .map(feature -> context.generator().getBiomeGenerationSettings(context.getLevel().getBiome(pos)).hasFeature(feature))
                .orElse(true);
    }

    @Override
    public MapCodec<BiomeFilter> codec() {
        return CODEC;
    }
}
