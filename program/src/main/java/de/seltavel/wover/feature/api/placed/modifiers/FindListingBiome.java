package de.seltavel.wover.feature.api.placed.modifiers;

import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.objects.Reference2BooleanArrayMap;
import it.unimi.dsi.fastutil.objects.Reference2BooleanMap;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// Rewrites a placement so it lands on a position whose biome *actually* lists the
/// target feature in its generation settings.
///
/// The search is a deterministic walk across the decoration region, so the result
/// does not depend on rng state. If no feature is being placed, the origin is passed
/// through unchanged; if no listing position is found, nothing is emitted.
///
/// Uses `ChunkGenerator.getBiomeGenerationSettings(Holder<Biome>)` to decide whether a
/// biome lists the feature.
public class FindListingBiome implements PlacementModifier {
    public static final FindListingBiome INSTANCE = new FindListingBiome();
    public static final MapCodec<FindListingBiome> CODEC = MapCodec.unit(() -> INSTANCE);

    /**
     * Offsets inside a 4-block biome cell, probed middle first: 2, 1, 3, 0.
     */
    private static final int[] IN_CELL = {2, 1, 3, 0};

    private FindListingBiome() {}


    @Override
    public void modify(PlacementContext ctx, RandomSource random, BlockPos origin, Consumer<BlockPos> output) {
        @Nullable PlacedFeature feature = ctx.topFeature().orElse(null);
        // Without a top feature there is nothing to match, so the origin passes through unchanged.
        if (feature == null) {
            output.accept(origin);
            return;
        }
        BlockPos found = find(ctx, feature, origin);
        if (found != null) output.accept(found);
    }

    /// Find the first position in the decoration region whose biome lists `feature`.
    /// Walks chunks ring by ring outward from the center (so a listing chunk at the
    /// center short-circuits at ring 0), skipping sections whose biome palette
    /// doesn't carry any listing biome. Then walks the hit section biome cell by
    /// biome cell, probing single positions only inside listing cells.
    ///
    /// Returns the found position, or null if no listing biome sits anywhere in the
    /// decoration bounds.
    public static @Nullable BlockPos find(PlacementContext ctx, PlacedFeature feature, BlockPos origin) {
        WorldGenLevel level = ctx.getLevel();
        ChunkPos center = DecoratedChunk.of(level, origin);
        boolean wide = level instanceof WorldGenRegion;
        // Radius 1 covers the center and its eight neighbours; other levels search only the center
        // chunk.
        int radius = wide ? 1 : 0;

        int originMinX = center.getMinBlockX();
        int originMinZ = center.getMinBlockZ();
        // Bounds reach 14 blocks past the center chunk, e.g. min X 32 gives 18..61, or 32..47 when
        // not wide.
        int minX = wide ? (originMinX - 14) : originMinX;
        int maxX = wide ? (originMinX + 15 + 14) : (originMinX + 15);
        int minZ = wide ? (originMinZ - 14) : originMinZ;
        int maxZ = wide ? (originMinZ + 15 + 14) : (originMinZ + 15);

        // Identity-keyed cache that lives for one search, so each biome's settings are queried
        // once.
        Reference2BooleanArrayMap<Holder<Biome>> lists = new Reference2BooleanArrayMap<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keep only the ring's border, so each chunk is visited once and ring 0 is the
                    // center alone.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    ChunkAccess chunk = level.getChunk(center.x() + dx, center.z() + dz);
                    BlockPos found = findIn(ctx, feature, chunk, lists, cursor, minX, maxX, minZ, maxZ);
                    if (found != null) return found;
                }
            }
        }
        return null;
    }

    private static @Nullable BlockPos findIn(
            PlacementContext ctx, PlacedFeature feature, ChunkAccess chunk,
            Reference2BooleanMap<Holder<Biome>> lists, BlockPos.MutableBlockPos cursor,
            int minX, int maxX, int minZ, int maxZ
    ) {
        int originX = chunk.getPos().getMinBlockX();
        int originZ = chunk.getPos().getMinBlockZ();
        LevelChunkSection[] sections = chunk.getSections();

        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection sec = sections[i];
            // Array so the lambda can set it; getAll cannot stop early, so later biomes skip the
            // lookup once hit.
            final boolean[] hit = {false};
            sec.getBiomes().getAll(b -> {
                if (!hit[0] && lists(ctx, feature, b, lists)) hit[0] = true;
            });
            if (!hit[0]) continue;

            // Section index to block Y, e.g. section Y -4 gives -64.
            int yBase = chunk.getSectionYFromSectionIndex(i) << 4;
            for (int bqy = 0; bqy < 4; bqy++) {
                int yBiomeBase = yBase + (bqy << 2);
                for (int bqz = 0; bqz < 4; bqz++) {
                    int zBiomeBase = originZ + (bqz << 2);
                    for (int bqx = 0; bqx < 4; bqx++) {
                        // Cells whose stored biome doesn't list the feature are skipped without
                        // probing.
                        if (!lists(ctx, feature, sec.getNoiseBiome(bqx, bqy, bqz), lists)) continue;
                        int xBiomeBase = originX + (bqx << 2);
                        for (int cqy : IN_CELL) {
                            int y = yBiomeBase + cqy;
                            for (int cqz : IN_CELL) {
                                int z = zBiomeBase + cqz;
                                for (int cqx : IN_CELL) {
                                    int x = xBiomeBase + cqx;
                                    // Neighbour chunks are only partly inside the bounds; drop
                                    // positions outside them.
                                    if (x < minX || x > maxX || z < minZ || z > maxZ) continue;
                                    cursor.set(x, y, z);
                                    // The level's biome at the exact position can differ from the
                                    // cell's stored biome, so re-check it.
                                    if (lists(ctx, feature, ctx.getLevel().getBiome(cursor), lists)) {
                                        // cursor is reused across probes; return a copy.
                                        return cursor.immutable();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean lists(PlacementContext ctx, PlacedFeature feature, Holder<Biome> holder, Reference2BooleanMap<Holder<Biome>> cache) {
        // containsKey is needed because getBoolean returns false for absent keys; false results
        // are cached too.
        if (cache.containsKey(holder)) return cache.getBoolean(holder);
        boolean v = ctx.generator().getBiomeGenerationSettings(holder)
                .hasFeature(feature);
        cache.put(holder, v);
        return v;
    }

    public @NotNull MapCodec<FindListingBiome> codec() { return CODEC; }
}
