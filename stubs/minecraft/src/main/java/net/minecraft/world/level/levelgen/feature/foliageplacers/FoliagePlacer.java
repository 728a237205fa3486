// Stand-in for Minecraft (not served from Maven Central): shapes the leaves of a tree around the top of its trunk; written as
// {"type": <foliage placer type>, "radius": ..., "offset": ..., ...}, the types being those of the built-in registry
// worldgen/foliage_placer_type. The tree feature calls it.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

import com.mojang.serialization.Codec;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;

public abstract class FoliagePlacer {
    public static final Codec<FoliagePlacer> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.FOLIAGE_PLACER_TYPE.byNameCodec()
            .dispatch("type", FoliagePlacer::type, FoliagePlacerType::codec));

    protected final IntProvider radius;
    protected final IntProvider offset;

    public FoliagePlacer(IntProvider radius, IntProvider offset) {
        this.radius = radius;
        this.offset = offset;
    }

    protected abstract FoliagePlacerType<?> type();

    /** Hands each position of the leaves to {@code leaves}; {@code top} is the block above the trunk's last log. */
    public abstract void createFoliage(RandomSource random, BlockPos top, Consumer<BlockPos> leaves);
}
