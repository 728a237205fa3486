package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.ContentRef;
import de.seltavel.wover.story.api.NpcDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the content datapack's abstract quest targets into concrete dimensions and positions, using the POI index
 * for story altars and the vanilla structure index for shrines and structure starts.
 * <p>
 * Altars are looked up in the POI index first; the structure search with {@link ServerLevel#findNearestMapStructure}
 * only runs when no matching altar is found there.
 */
@ApiStatus.Internal
public final class Shrines {
    /** Search radius, in chunks, of the structure lookup. */
    public static final int SEARCH_RADIUS_CHUNKS = 100;

    /** How long an answer is trusted once found. */
    public static final int CACHE_TICKS = 20 * 60 * 5;

    /** Shorter lifetime for answers that may change as chunks load. */
    public static final int CACHE_TICKS_UNSETTLED = 20 * 10;

    /** Rounding for cache keys. */
    public static final int BUCKET = 64;

    /** Radius, in blocks, of the POI index query for altars. */
    public static final int POI_RADIUS = 128;

    /**
     * At most this many POI entries in unloaded chunks are checked per query; reading their block state loads the
     * chunk. Entries past that budget are skipped.
     */
    private static final int MAX_CHUNK_LOADS = 4;

    /** Largest structure volume scanned for an altar before trusting the start's center instead. */
    private static final long MAX_SCAN = 400_000L;

    /**
     * Test hook standing in for the POI and structure search of `nearest` and `nearestForWisp`.
     * The position it returns is wrapped into a `Target` in the level's own dimension.
     */
    @FunctionalInterface
    public interface Locator {
        Optional<BlockPos> find(ServerLevel level, NpcDefinition.Downed downed, BlockPos from);
    }

    /**
     * `altar` is not always an altar block. It may be a structure's position at the caller's
     * height, or a shrine's bounding-box center, when no altar was found yet.
     */
    public record Target(ResourceKey<Level> dimension, BlockPos altar) {
    }

    /**
     * Shrine and altar sets are compared by their string form. `wisp` is part of the key because
     * wisp lookups filter POI altars differently. Positions in the same 64 by 64 column share one
     * answer, for example x = -1 and x = -64 both fall into bucket -1.
     */
    private record CacheKey(
            ResourceKey<Level> dimension,
            String shrine,
            String altars,
            boolean wisp,
            int bucketX,
            int bucketZ
    ) {
    }

    /**
     * `until` is a game time. The entry is reused only while `until` is greater than the current
     * game time. Empty answers are cached as well, so a failed search is not repeated every call.
     */
    private record Cached(long until, Optional<BlockPos> altar) {
    }

    public record Start(Identifier structure, BoundingBox box) {
    }

    @FunctionalInterface
    public interface StartLocator {
        Optional<Start> find(ServerLevel level, ContentRef<Structure> structure, BlockPos from);
    }

    /**
     * Bucketed like `CacheKey`. `structure` is the `ContentRef`'s string or the list of structure
     * keys.
     */
    private record StartKey(ResourceKey<Level> dimension, String structure, int bucketX, int bucketZ) {
    }

    private record CachedStart(long until, Optional<Start> start) {
    }

    /**
     * Entries are only overwritten or dropped by `clear()`. An expired entry stays until its key
     * is looked up again.
     */
    private static final Map<CacheKey, Cached> CACHE = new HashMap<>();
    private static final Map<StartKey, CachedStart> START_CACHE = new HashMap<>();
    /**
     * Only the X and Z of an area are checked. With overlapping areas, whichever entry the map
     * yields first wins.
     */
    private static final Map<BoundingBox, Locator> LOCATORS = new ConcurrentHashMap<>();
    private static final Map<BoundingBox, StartLocator> START_LOCATORS = new ConcurrentHashMap<>();

    private Shrines() {
    }

    public static void clear() {
        CACHE.clear();
        START_CACHE.clear();
    }

    /**
     * Test hook.
     *
     * <p>
     * Replaces the world search with an answer chosen by the caller for every pick made inside {@code area}.
     *
     * <p>
     * {@code null} removes it.
     */
    public static void setLocator(BoundingBox area, @Nullable Locator locator) {
        if (locator == null) {
            LOCATORS.remove(area);
        } else {
            LOCATORS.put(area, locator);
        }
        // Drops cached answers so results from before the hook changed are not served.
        clear();
    }

    /**
     * Test hook: replaces the structure start search for every lookup made inside {@code area}. {@code null} removes
     * it.
     */
    public static void setStartLocator(BoundingBox area, @Nullable StartLocator locator) {
        if (locator == null) {
            START_LOCATORS.remove(area);
        } else {
            START_LOCATORS.put(area, locator);
        }
        clear();
    }

    @Nullable
    private static StartLocator startLocatorFor(BlockPos from) {
        for (var e : START_LOCATORS.entrySet()) {
            var b = e.getKey();
            if (from.getX() >= b.minX()
                    && from.getX() <= b.maxX()
                    && from.getZ() >= b.minZ()
                    && from.getZ() <= b.maxZ()) {
                return e.getValue();
            }
        }
        return null;
    }

    @Nullable
    private static Locator locatorFor(BlockPos from) {
        for (var e : LOCATORS.entrySet()) {
            var b = e.getKey();
            if (from.getX() >= b.minX()
                    && from.getX() <= b.maxX()
                    && from.getZ() >= b.minZ()
                    && from.getZ() <= b.maxZ()) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The nearest altar the given wish-giver can be called with, for a signpost. */
    public static Optional<Target> nearest(ServerLevel level, BlockPos from, NpcDefinition.Downed downed) {
        return nearest(level, from, downed, false);
    }

    /**
     * Like {@link #nearest(ServerLevel, BlockPos, NpcDefinition.Downed)}, but altars from the POI index only count
     * when they lie inside one of the wish-giver's shrines.
     */
    public static Optional<Target> nearestForWisp(ServerLevel level, BlockPos from, NpcDefinition.Downed downed) {
        return nearest(level, from, downed, true);
    }

    /**
     * The story altars near {@code from}, nearest first, out of the POI index, keeping only those whose block is an
     * altar of {@code downed}.
     */
    public static Stream<BlockPos> altarsByPoi(
            ServerLevel level,
            BlockPos from,
            NpcDefinition.Downed downed,
            int radius
    ) {
        // One-element array so the lambda can count. The stream is lazy, so the budget only covers
        // entries actually consumed by the caller, and each call gets its own budget.
        int[] loads = {0};
        return level.getPoiManager()
                .getInRange(h -> h.is(StoryAltarPoi.KEY), from, radius, PoiManager.Occupancy.ANY)
                .map(PoiRecord::getPos)
                .sorted(Comparator.comparingDouble(p -> p.distSqr(from)))
                .filter(pos -> {
                    int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
                    // Reading the block of an unloaded chunk loads it, so only a limited number of such checks are
                    // made; further entries in unloaded chunks are skipped.
                    if (!level.hasChunk(cx, cz) && loads[0]++ >= MAX_CHUNK_LOADS) return false;
                    return downed.isAltar(level.getBlockState(pos));
                });
    }

    /**
     * Whether {@code pos} lies inside one of {@code downed}'s shrines, according to the vanilla structure index.
     * Positions in unloaded chunks are never inside.
     */
    public static boolean inShrine(ServerLevel level, BlockPos pos, NpcDefinition.Downed downed) {
        // Checked first so the structure lookup never loads the chunk; an unloaded position always
        // answers false.
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return false;
        var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (var start : level.structureManager().startsForStructure(
                pos.getX() >> 4,
                pos.getZ() >> 4,
                s -> downed.isShrine(registry.wrapAsHolder(s))
        )) {
            // The box check is in three dimensions, so a position above or below the shrine is
            // outside.
            if (start.isValid() && start.getBoundingBox().isInside(pos)) return true;
        }
        return false;
    }

    /** The nearest valid start of {@code structure}, with its registry id and bounding box. */
    public static Optional<Start> nearestStart(ServerLevel level, ContentRef<Structure> structure, BlockPos from) {
        var locator = startLocatorFor(from);
        if (locator != null) {
            return locator.find(level, structure, from);
        }
        return searchStart(level, structure.toString(), structures(level, structure), from);
    }

    /**
     * The nearest valid start of any of {@code structures}. A tag or a single structure goes through the
     * {@link ContentRef} lookup; a test hook covering {@code from} answers nothing for any other set.
     */
    public static Optional<Start> nearestStart(ServerLevel level, HolderSet<Structure> structures, BlockPos from) {
        // A set named by a tag takes the same path, cache and hook as a tag reference.
        var tag = structures.unwrapKey().map(ContentRef::of);
        if (tag.isPresent()) {
            return nearestStart(level, tag.get(), from);
        }
        // Holders without a key are dropped. An empty or multi-key list skips the single-structure
        // path.
        var keys = structures.stream().flatMap(h -> h.unwrapKey().stream()).toList();
        if (keys.size() == 1) {
            return nearestStart(level, ContentRef.of(keys.get(0)), from);
        }
        // A hook covering `from` keeps the world search out of its area even for sets it cannot
        // answer.
        if (startLocatorFor(from) != null) {
            return Optional.empty();
        }
        // The name is the key list's string, so the same set in another order gets its own cache
        // entry.
        return searchStart(level, keys.toString(), Optional.of(structures), from);
    }

    private static Optional<Start> searchStart(
            ServerLevel level,
            String name,
            Optional<HolderSet<Structure>> structures,
            BlockPos from
    ) {
        var key = new StartKey(
                level.dimension(),
                name,
                Math.floorDiv(from.getX(), BUCKET),
                Math.floorDiv(from.getZ(), BUCKET)
        );
        long now = level.getGameTime();
        var cached = START_CACHE.get(key);
        if (cached != null && cached.until() > now) {
            return cached.start();
        }

        // An unknown id or tag gives no holder set and therefore no origin. That empty answer is
        // cached for the full `CACHE_TICKS`.
        var origin = structures.map(s -> findNearestStructure(level, s, from, SEARCH_RADIUS_CHUNKS)).orElse(null);
        if (origin == null) {
            START_CACHE.put(key, new CachedStart(now + CACHE_TICKS, Optional.empty()));
            return Optional.empty();
        }

        var chunk = ChunkPos.containing(origin);
        var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // Structures are matched by identity against the set's values. A start whose structure has
        // no registry id is dropped.
        Optional<Start> start = level.structureManager()
                .startsForStructure(
                        chunk.x(),
                        chunk.z(),
                        s -> structures.get().stream().anyMatch(h -> h.value() == s)
                )
                .stream()
                .filter(StructureStart::isValid)
                .findFirst()
                .flatMap(st -> Optional.ofNullable(registry.getKey(st.getStructure()))
                        .map(id -> new Start(id, st.getBoundingBox())));
        // A start that is not generated yet may turn up once its chunks load.
        START_CACHE.put(key, new CachedStart(now + (start.isPresent() ? CACHE_TICKS : CACHE_TICKS_UNSETTLED), start));
        return start;
    }

    private static Optional<Target> nearest(
            ServerLevel level, BlockPos from, NpcDefinition.Downed downed, boolean wisp
    ) {
        // A test hook covering this position answers instead of the world.
        var locator = locatorFor(from);
        if (locator != null) {
            // Hook answers bypass the cache entirely.
            return locator.find(level, downed, from).map(p -> new Target(level.dimension(), p));
        }

        var key = new CacheKey(
                level.dimension(),
                downed.shrine().toString(),
                downed.altars().toString(),
                wisp,
                Math.floorDiv(from.getX(), BUCKET),
                Math.floorDiv(from.getZ(), BUCKET)
        );
        long now = level.getGameTime();
        var cached = CACHE.get(key);
        if (cached != null && cached.until() > now) {
            return cached.altar().map(p -> new Target(level.dimension(), p));
        }

        // The nearest altar known to the POI index is the answer.
        var poi = altarsByPoi(level, from, downed, POI_RADIUS).filter(pos -> !wisp || inShrine(level, pos, downed))
                .findFirst();
        // POI altars take precedence over the structure search. In wisp mode an altar in an
        // unloaded chunk never counts, because `inShrine` answers false there.
        if (poi.isPresent()) {
            CACHE.put(key, new Cached(now + CACHE_TICKS, poi));
            return poi.map(p -> new Target(level.dimension(), p));
        }

        // No altar in reach: head for the nearest shrine instead, through the vanilla structure index.
        var structures = structures(level, downed.shrine());
        // The search reaches 100 chunks, that is 1600 blocks.
        var origin = structures.map(s -> findNearestStructure(level, s, from, SEARCH_RADIUS_CHUNKS)).orElse(null);
        if (origin == null) {
            CACHE.put(key, new Cached(now + CACHE_TICKS, Optional.empty()));
            return Optional.empty();
        }

        // The structure index says where the shrine is; its altar is found by scanning the start's bounding box.
        var chunk = ChunkPos.containing(origin);
        var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        var starts = level.structureManager().startsForStructure(
                chunk.x(),
                chunk.z(),
                s -> downed.isShrine(registry.wrapAsHolder(s))
        );
        var start = starts.stream().filter(StructureStart::isValid).findFirst();
        if (start.isEmpty()) {
            // No valid start yet: point at the structure's position for now.
            var fallback = origin.atY(from.getY());
            CACHE.put(key, new Cached(now + CACHE_TICKS_UNSETTLED, Optional.of(fallback)));
            return Optional.of(new Target(level.dimension(), fallback));
        }

        var box = start.get().getBoundingBox();
        var altar = findAltar(level, box, downed);
        // Without an altar the box center is returned, cached only for `CACHE_TICKS_UNSETTLED` so
        // a later call can find the altar once chunks load.
        var result = altar.isPresent() ? altar : Optional.of(box.getCenter());
        // An answer that still depends on chunks loading is trusted for less time, so the next look can settle it.
        CACHE.put(key, new Cached(now + (altar.isPresent() ? CACHE_TICKS : CACHE_TICKS_UNSETTLED), result));
        return result.map(p -> new Target(level.dimension(), p));
    }

    /**
     * Returns null when vanilla finds nothing within `radiusChunks`. Only random-spread placements
     * are refined; other placements keep the vanilla answer.
     */
    public static BlockPos findNearestStructure(
            ServerLevel level,
            HolderSet<Structure> structures,
            BlockPos from,
            int radiusChunks
    ) {
        var best = level.findNearestMapStructure(structures, from, radiusChunks, false);
        if (best == null) return null;

        // The vanilla answer is refined by checking the random spread regions that could still hold a structure
        // closer (horizontally) than the one already found.
        var generator = level.getChunkSource().getGeneratorState();
        long seed = generator.getLevelSeed();
        for (var holder : structures) {
            for (var placement : generator.getPlacementsForStructure(holder)) {
                if (!(placement instanceof RandomSpreadStructurePlacement spread)) continue;
                // Recomputed for each placement, since `best` may have moved closer on an earlier
                // one.
                double bestDist = horizontalDistSqr(from, best);
                // Example: with `best` 800 blocks away, candidates reach `ceil(800 / 16) +
                // spacing` = 50 + spacing chunks.
                for (var candidate : candidates(spread, seed, from, Math.sqrt(bestDist))) {
                    // Sorted by distance: nothing further on the list can be closer than the one already known.
                    if (horizontalDistSqr(from, candidate.getMiddleBlockPosition(from.getY())) >= horizontalDistSqr(
                            from,
                            best
                    )) break;
                    // A radius of 0 checks only the candidate's own placement cell.
                    var hit = level.findNearestMapStructure(structures, candidate.getMiddleBlockPosition(from.getY()), 0, false);
                    if (hit != null && horizontalDistSqr(from, hit) < horizontalDistSqr(from, best)) best = hit;
                }
            }
        }
        return best;
    }

    private static double horizontalDistSqr(BlockPos a, BlockPos b) {
        // Y is ignored. The squares are taken in double, so far-apart positions do not overflow
        // int.
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /** The potential structure chunks of {@code placement} within {@code blocks} of {@code from}, nearest first. */
    public static List<ChunkPos> candidates(
            RandomSpreadStructurePlacement placement,
            long seed,
            BlockPos from,
            double blocks
    ) {
        int spacing = placement.spacing();
        // The extra `spacing` covers cells whose potential chunk lies anywhere inside them.
        // Example: 100 blocks with spacing 32 gives `7 + 32` = 39 chunks.
        int reach = (int) Math.ceil(blocks / 16.0) + spacing;
        int cx = from.getX() >> 4, cz = from.getZ() >> 4;
        var result = new ArrayList<ChunkPos>();
        // `floorDiv` keeps the cell index right for negative chunk coordinates; cell `rx` spans
        // chunks `rx * spacing` up to `rx * spacing + spacing - 1`.
        for (int rx = Math.floorDiv(cx - reach, spacing); rx <= Math.floorDiv(cx + reach, spacing); rx++) {
            for (int rz = Math.floorDiv(cz - reach, spacing); rz <= Math.floorDiv(cz + reach, spacing); rz++) {
                result.add(placement.getPotentialStructureChunk(seed, rx * spacing, rz * spacing));
            }
        }
        // Nearest first, so `findNearestStructure` can stop at the first candidate that is not
        // closer.
        result.sort(Comparator.comparingDouble(c -> horizontalDistSqr(from, c.getMiddleBlockPosition(from.getY()))));
        return result;
    }

    private static Optional<HolderSet<Structure>> structures(ServerLevel level, ContentRef<Structure> shrine) {
        var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // An unknown tag or id gives an empty result.
        if (shrine.tag()) return registry.get(shrine.tagKey()).map(s -> s);
        return registry.get(ResourceKey.create(Registries.STRUCTURE, shrine.id()))
                .map(HolderSet::direct);
    }

    /**
     * The altar of {@code downed} inside {@code box} nearest to its center.
     *
     * <p>
     * The scan only runs over chunks that are already loaded, and not at all for boxes larger than the scan limit.
     */
    public static Optional<BlockPos> findAltar(ServerLevel level, BoundingBox box, NpcDefinition.Downed downed) {
        // The product is in long so it cannot overflow. Example: 64 × 96 × 64 = 393,216 is
        // scanned; 100 × 50 × 100 = 500,000 is not.
        if ((long) box.getXSpan() * box.getYSpan() * box.getZSpan() > MAX_SCAN) return Optional.empty();

        var center = box.getCenter();
        var pos = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                // Columns in unloaded chunks are skipped, so the scan never loads a chunk.
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                // Clamped to the level's build height.
                for (int y = Math.max(box.minY(), level.getMinY());
                     y <= Math.min(box.maxY(), level.getMaxY());
                     y++) {
                    pos.set(x, y, z);
                    if (!downed.isAltar(level.getBlockState(pos))) continue;
                    double d = pos.distSqr(center);
                    // Strict `<`, so on a tie the first found is kept: lowest x, then z, then y.
                    if (d < bestDist) {
                        bestDist = d;
                        // Copied because `pos` is reused on every step.
                        best = pos.immutable();
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }
}
