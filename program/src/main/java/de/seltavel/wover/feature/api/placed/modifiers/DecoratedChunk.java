package de.seltavel.wover.feature.api.placed.modifiers;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

import org.jetbrains.annotations.NotNull;

/// Computes the "decoration chunk" for a position.
///
/// The decoration chunk is the *center chunk* of the decoration region —
/// `WorldGenRegion.getCenter()` for chunk gen and the `ChunkPos` of the placement spot
/// otherwise. `modify` emits a single position at the base of that chunk
/// (`minY = ctx.getMinY()`).
public class DecoratedChunk implements PlacementModifier {
    private DecoratedChunk() {}

    /**
     * INSTANCE must stay declared above ONCE_PER_CHUNK, or static init would hand List.of a null
     * entry and throw.
     */
    public static final DecoratedChunk INSTANCE = new DecoratedChunk();
    /**
     * Unit codec: decoding always yields the shared singleton, which carries no settings.
     */
    public static final MapCodec<DecoratedChunk> CODEC = MapCodec.unit(() -> INSTANCE);

    private static final List<PlacementModifier> ONCE_PER_CHUNK = List.of(
            FindListingBiome.INSTANCE,
            BiomeFilter.biome(),
            DecoratedChunk.INSTANCE
    );

    /// Modifier chain that emits each feature at most once per chunk.
    ///
    /// `FindListingBiome` walks the region and picks a position whose biome
    /// lists the feature, `BiomeFilter` drops outputs whose biome doesn't list
    /// the feature, and `DecoratedChunk` moves the result to the base of the
    /// decoration chunk.
    public static List<PlacementModifier> oncePerChunk() {
        return ONCE_PER_CHUNK;
    }

    /// Center chunk of the decoration region. See class javadoc.
    public static ChunkPos of(WorldGenLevel level, BlockPos fallback) {
        // Only a WorldGenRegion has a center; any other level falls back to the chunk containing
        // the given position.
        return level instanceof WorldGenRegion region ? region.getCenter() : ChunkPos.containing(
                fallback);
    }

    @Override
    public void modify(PlacementContext ctx, RandomSource random, BlockPos pos, Consumer<BlockPos> output) {
        ChunkPos chunk = of(ctx.getLevel(), pos);
        // Every input in the same decoration chunk maps to one spot, e.g. chunk (2, -1) gives (32,
        // minY, -16).
        output.accept(new BlockPos(chunk.getMinBlockX(), ctx.getMinY(), chunk.getMinBlockZ()));
    }

    public @NotNull MapCodec<DecoratedChunk> codec() {
        return CODEC;
    }
}
