package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.ContentRef;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.impl.spawn.NearestStructureLocation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves the nearest shrine altar or structure start, cached.
 */
@ApiStatus.Internal
public final class Shrines {
    /** How far, in chunks, the structure search reaches. */
    public static final int SEARCH_RADIUS_CHUNKS = 100;

    /** Cache lifetime for settled answers: five minutes. */
    public static final int CACHE_TICKS = 6000;
    /** Cache lifetime for answers that may still change, such as a structure not generated yet. */
    public static final int CACHE_TICKS_UNSETTLED = 200;

    /**
     * Results are cached per bucket of this many blocks rather than per block, so nearby requests
     * share one entry.
     */
    public static final int BUCKET = 64;

    /** How far, in blocks, the POI index is searched for altars. */
    public static final int POI_RADIUS = 128;

    /** How many unloaded chunks one altar search may load to check a POI's block. */
    private static final int MAX_CHUNK_LOADS = 4;

    /** Largest bounding box volume, in blocks, that is scanned for an altar. */
    private static final long MAX_SCAN = 400_000L;

    /**
     * A shrine altar and the dimension it lies in.
     */
    public record Target(ResourceKey<Level> dimension, BlockPos altar) {
    }

    /**
     * One cache entry per dimension, shrine, altar set, wisp flag and 64-block bucket. The wisp
     * flag is part of the key because a wisp answer may reject altars that a plain answer accepts.
     */
    private record CacheKey(
            ResourceKey<Level> dimension,
            String shrine, String altars, boolean wisp,
            int bucketX, int bucketZ
    ) {
    }

    /**
     * The entry is served while until is greater than the current game time. An empty altar is
     * cached too, so a failed search is not repeated every tick.
     */
    private record Cached(long until, Optional<BlockPos> altar) {
    }

    /**
     * Replaces the altar search for positions inside the area it is registered for.
     */
    @FunctionalInterface
    public interface Locator {
        /**
         * Whatever this returns, empty included, is the final answer for positions in the area and
         * is never cached.
         */
        Optional<BlockPos> find(ServerLevel level, NpcDefinition.Downed downed, BlockPos from);
    }

    /**
     * Replaces the structure start search for positions inside the area it is registered for.
     */
    @FunctionalInterface
    public interface StartLocator {
        /**
         * Whatever this returns, empty included, is the final answer for positions in the area and
         * is never cached.
         */
        Optional<Start> find(ServerLevel level, ContentRef<Structure> structure, BlockPos from);
    }

    /**
     * A located structure and its bounding box.
     */
    public record Start(Identifier structure, BoundingBox box) {
    }

    /**
     * The structure name is the ContentRef's or the key list's toString, so two sets holding the
     * same keys in a different order get separate entries.
     */
    private record StartKey(ResourceKey<Level> dimension, String structure, int bucketX, int bucketZ) {
    }

    /**
     * A cached {@link #nearestStart} answer and the game time it expires at.
     */
    private record CachedStart(long until, Optional<Start> start) {
    }

    /**
     * Entries are only removed by clear(); an expired entry stays until the same key is computed
     * again and overwrites it.
     */
    private static final Map<CacheKey, Cached> CACHE = new HashMap<>();
    private static final Map<StartKey, CachedStart> START_CACHE = new HashMap<>();

    /**
     * Locators keyed by the area they apply to.
     */
    private static final Map<BoundingBox, Locator> LOCATORS = new ConcurrentHashMap<>();
    /**
     * Overlapping areas are not ranked: the first match in the map's unspecified iteration order
     * wins.
     */
    private static final Map<BoundingBox, StartLocator> START_LOCATORS = new ConcurrentHashMap<>();

    private Shrines() {
    }

    /**
     * Forgets every cached answer: nearest altars, structure starts and the cached nearest-structure
     * locations. The answers are computed again on demand.
     */
    public static void clear() {
        CACHE.clear();
        START_CACHE.clear();
        NearestStructureLocation.clearCache();
    }

    /**
     * Areas are matched by BoundingBox equality, so registering the same box again replaces its
     * locator. Passing null removes it.
     */
    public static void setLocator(BoundingBox area, @Nullable Locator locator) {
        if (locator == null) LOCATORS.remove(area);
        else LOCATORS.put(area, locator);
        // Answers cached before this locator changed would otherwise hold until they expire.
        clear();
    }

    public static void setStartLocator(BoundingBox area, @Nullable StartLocator locator) {
        if (locator == null) START_LOCATORS.remove(area);
        else START_LOCATORS.put(area, locator);
        // Answers cached before this locator changed would otherwise hold until they expire.
        clear();
    }

    /**
     * Only X and Z are tested, with inclusive bounds; the box's Y range is ignored.
     */
    private static @Nullable StartLocator startLocatorFor(BlockPos from) {
        for (Map.Entry<BoundingBox, StartLocator> e : START_LOCATORS.entrySet()) {
            BoundingBox b = e.getKey();
            if (from.getX() < b.minX() || from.getX() > b.maxX()) continue;
            if (from.getZ() < b.minZ() || from.getZ() > b.maxZ()) continue;
            return e.getValue();
        }
        return null;
    }

    /**
     * Only X and Z are tested, with inclusive bounds; the box's Y range is ignored.
     */
    private static @Nullable Locator locatorFor(BlockPos from) {
        for (Map.Entry<BoundingBox, Locator> e : LOCATORS.entrySet()) {
            BoundingBox b = e.getKey();
            if (from.getX() < b.minX() || from.getX() > b.maxX()) continue;
            if (from.getZ() < b.minZ() || from.getZ() > b.maxZ()) continue;
            return e.getValue();
        }
        return null;
    }

    /**
     * The nearest altar of the downed NPC's shrine. Altars indexed by the POI manager are preferred;
     * the structure search stands in only when none is found nearby.
     */
    public static Optional<Target> nearest(ServerLevel level, BlockPos from, NpcDefinition.Downed downed) {
        return nearest(level, from, downed, false);
    }

    /**
     * {@link #nearest}, limited to indexed altars that stand inside one of the shrines.
     */
    public static Optional<Target> nearestForWisp(ServerLevel level, BlockPos from, NpcDefinition.Downed downed) {
        return nearest(level, from, downed, true);
    }

    /**
     * The downed NPC's altars within {@code radius} of {@code from}, nearest first, as the POI
     * manager knows them. At most {@link #MAX_CHUNK_LOADS} unloaded chunks are read to check a block.
     */
    public static Stream<BlockPos> altarsByPoi(ServerLevel level, BlockPos from, NpcDefinition.Downed downed, int radius) {
        // A one-element array so the lambda below can count chunk loads. The stream is lazy, so
        // the count only grows as the caller consumes results.
        int[] loads = { 0 };
        return level.getPoiManager()
                .getInRange(h -> h.is(StoryAltarPoi.KEY), from, radius, PoiManager.Occupancy.ANY)
                .map(PoiRecord::getPos)
                .sorted(Comparator.comparingDouble(p -> p.distSqr(from)))
                .filter(pos -> {
                    // A stale record left behind by a removed altar must not win, and the only
                    // cheap way to drop it is the block itself.
                    int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
                    // Short-circuit: loaded chunks never count. With the post-increment, the first
                    // four unloaded chunks are read and every later one is dropped unchecked.
                    if (!level.hasChunk(cx, cz) && loads[0]++ >= MAX_CHUNK_LOADS) return false;
                    return downed.isAltar(level.getBlockState(pos));
                });
    }

    /**
     * Whether {@code pos} lies inside a generated shrine of the downed NPC in a loaded chunk.
     */
    public static boolean inShrine(ServerLevel level, BlockPos pos, NpcDefinition.Downed downed) {
        // Unloaded chunks answer false rather than being loaded; >> 4 floors, so x = -1 falls in
        // chunk -1.
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return false;
        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (StructureStart start : level.structureManager().startsForStructure(
                pos.getX() >> 4, pos.getZ() >> 4,
                s -> downed.isShrine(registry.wrapAsHolder(s)))) {
            // Only starts with isValid() count, and pos must lie inside the start's bounding box.
            if (start.isValid() && start.getBoundingBox().isInside(pos)) return true;
        }
        return false;
    }

    /**
     * The nearest start of {@code structure}, asking a start locator registered for {@code from}
     * first.
     */
    public static Optional<Start> nearestStart(ServerLevel level, ContentRef<Structure> structure, BlockPos from) {
        StartLocator forced = startLocatorFor(from);
        // A locator's answer is returned as-is, even when empty, and bypasses START_CACHE.
        if (forced != null) return forced.find(level, structure, from);
        // An unknown id or tag gives an empty set, which searchStart caches as "not found" for
        // CACHE_TICKS.
        return searchStart(level, structure.toString(), structures(level, structure), from);
    }

    /**
     * {@link #nearestStart} for a {@link HolderSet}. A tagged set or a set of a single structure is
     * routed through the {@link ContentRef} variant, so a start locator is asked for it too.
     */
    public static Optional<Start> nearestStart(ServerLevel level, HolderSet<Structure> structures, BlockPos from) {
        Optional<ContentRef<Structure>> tag = structures.unwrapKey().map(ContentRef::of);
        if (tag.isPresent()) return nearestStart(level, tag.get(), from);
        List<ResourceKey<Structure>> keys = structures.stream()
                .flatMap(h -> h.unwrapKey().stream()).toList();
        // Holders without a key were dropped above, so a set with exactly one keyed holder is
        // treated as that single structure.
        if (keys.size() == 1) return nearestStart(level, ContentRef.of(keys.get(0)), from);
        // A set of several structures cannot be handed to a start locator, and inside a locator's
        // area the regular search is not used either.
        if (startLocatorFor(from) != null) return Optional.empty();
        return searchStart(level, keys.toString(), Optional.of(structures), from);
    }

    private static Optional<Start> searchStart(ServerLevel level, String name,
                                               Optional<HolderSet<Structure>> structures, BlockPos from) {
        // floorDiv keeps buckets aligned for negative coordinates: x = -1 gives bucket -1, x = 63
        // gives 0, x = 64 gives 1.
        StartKey key = new StartKey(level.dimension(), name, Math.floorDiv(from.getX(), BUCKET), Math.floorDiv(from.getZ(), BUCKET));
        long now = level.getGameTime();
        CachedStart cached = START_CACHE.get(key);
        if (cached != null && cached.until() > now) return cached.start();

        // found can only be non-null when structures is present, which makes structures.get()
        // below safe.
        BlockPos found = structures.map(set -> findNearestStructure(level, set, from, SEARCH_RADIUS_CHUNKS)).orElse(null);
        if (found == null) {
            START_CACHE.put(key, new CachedStart(now + CACHE_TICKS, Optional.empty()));
            return Optional.empty();
        }
        ChunkPos chunk = ChunkPos.containing(found);
        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // Only the first valid start in the found chunk is used. A structure without a registry
        // key yields no Start.
        Optional<Start> start = level.structureManager().startsForStructure(
                        chunk.x(), chunk.z(), s -> structures.get().stream().anyMatch(h -> h.value() == s))
                .stream().filter(StructureStart::isValid).findFirst()
                .flatMap(st -> Optional.ofNullable(registry.getKey(st.getStructure())).map(id -> new Start(id, st.getBoundingBox())));
        // Found but with no valid start means the structure has not generated yet, so the answer
        // is cached for the short time only.
        START_CACHE.put(key, new CachedStart(now + (start.isPresent() ? CACHE_TICKS : CACHE_TICKS_UNSETTLED), start));
        return start;
    }

    /**
     * Here start is the level, not a structure start.
     */
    private static Optional<Target> nearest(ServerLevel start, BlockPos from, NpcDefinition.Downed downed, boolean wisp) {
        // A locator registered for this area answers instead of the search, uncached.
        Locator forced = locatorFor(from);
        if (forced != null) return forced.find(start, downed, from).map(p -> new Target(start.dimension(), p));

        CacheKey key = new CacheKey(start.dimension(), downed.shrine().toString(), downed.altars().toString(), wisp,
                Math.floorDiv(from.getX(), BUCKET), Math.floorDiv(from.getZ(), BUCKET));
        long now = start.getGameTime();
        Cached cached = CACHE.get(key);
        if (cached != null && cached.until() > now) return cached.altar().map(p -> new Target(start.dimension(), p));

        // Indexed altars first; a wisp only accepts ones inside a shrine.
        Optional<BlockPos> poi = altarsByPoi(start, from, downed, POI_RADIUS)
                .filter(pos -> !wisp || inShrine(start, pos, downed))
                .findFirst();
        if (poi.isPresent()) {
            // Indexed altars are cached for the full lifetime, before any structure search.
            CACHE.put(key, new Cached(now + CACHE_TICKS, poi));
            return poi.map(p -> new Target(start.dimension(), p));
        }

        // No indexed altar nearby: fall back to the structure search.
        Optional<HolderSet<Structure>> structures = structures(start, downed.shrine());
        BlockPos found = structures.map(set -> findNearestStructure(start, set, from, SEARCH_RADIUS_CHUNKS)).orElse(null);
        if (found == null) {
            CACHE.put(key, new Cached(now + CACHE_TICKS, Optional.empty()));
            return Optional.empty();
        }

        ChunkPos chunk = ChunkPos.containing(found);
        Registry<Structure> registry = start.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        List<StructureStart> starts = start.structureManager().startsForStructure(
                chunk.x(), chunk.z(),
                s -> downed.isShrine(registry.wrapAsHolder(s)));

        Optional<StructureStart> shrine = starts.stream().filter(StructureStart::isValid).findFirst();
        if (shrine.isEmpty()) {
            // The structure has not generated yet, so there is no altar to stand on. Point at its
            // position instead, short-cached because the answer may still change.
            BlockPos target = new BlockPos(found.getX(), from.getY(), found.getZ());
            CACHE.put(key, new Cached(now + CACHE_TICKS_UNSETTLED, Optional.of(target)));
            return Optional.of(new Target(start.dimension(), target));
        }

        BoundingBox box = shrine.get().getBoundingBox();
        Optional<BlockPos> altar = findAltar(start, box, downed);
        // With no altar found in the box, its centre stands in. That answer is short-cached
        // because a later scan may find the altar.
        Optional<BlockPos> target = altar.isPresent() ? altar : Optional.of(box.getCenter());
        CACHE.put(key, new Cached(now + (altar.isPresent() ? CACHE_TICKS : CACHE_TICKS_UNSETTLED), target));
        return target.map(p -> new Target(start.dimension(), p));
    }

    /**
     * {@link net.minecraft.server.level.ServerLevel#findNearestMapStructure}, followed by a check of
     * the random-spread placement candidates closer than its answer, so a nearer structure of the
     * set replaces it.
     */
    public static BlockPos findNearestStructure(ServerLevel level, HolderSet<Structure> set, BlockPos from, int radiusChunks) {
        // Null means no structure of the set lies within radiusChunks. The search returns that
        // null as-is, without checking any placement.
        BlockPos best = level.findNearestMapStructure(set, from, radiusChunks, false);
        if (best == null) return null;

        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        long seed = state.getLevelSeed();
        for (Holder<Structure> holder : set) {
            for (StructurePlacement placement : state.getPlacementsForStructure(holder)) {
                if (!(placement instanceof RandomSpreadStructurePlacement spread)) continue;
                // Candidates come sorted by distance, so the first one beyond the best answer ends
                // this placement's loop.
                for (ChunkPos candidate : candidates(spread, seed, from, Math.sqrt(horizontalDistSqr(from, best)))) {
                    if (horizontalDistSqr(from, candidate.getMiddleBlockPosition(from.getY()))
                            >= horizontalDistSqr(from, best)) break;
                    // Search the whole set at this candidate chunk.
                    BlockPos hit = level.findNearestMapStructure(set, candidate.getMiddleBlockPosition(from.getY()), 0, false);
                    if (hit != null && horizontalDistSqr(from, hit) < horizontalDistSqr(from, best)) best = hit;
                }
            }
        }
        return best;
    }

    private static double horizontalDistSqr(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * The chunks where this placement could put its structure within about {@code blocks} of
     * {@code from}: one potential chunk per grid cell, computed from the seed without generating
     * anything.
     */
    public static List<ChunkPos> candidates(RandomSpreadStructurePlacement placement, long seed, BlockPos from, double blocks) {
        int spacing = placement.spacing();
        // Blocks are turned into chunks, plus one spacing so grid cells that only partly reach the
        // range are included. For example, 500 blocks with spacing 32 gives ceil(31.25) + 32 = 64
        // chunks.
        int reach = (int) Math.ceil(blocks / 16.0) + spacing;
        int cx = from.getX() >> 4, cz = from.getZ() >> 4;
        List<ChunkPos> result = new ArrayList<>();
        // floorDiv maps negative chunks to the correct grid cell: chunk -1 with spacing 32 lies in
        // cell -1, not 0.
        for (int rx = Math.floorDiv(cx - reach, spacing); rx <= Math.floorDiv(cx + reach, spacing); rx++) {
            for (int rz = Math.floorDiv(cz - reach, spacing); rz <= Math.floorDiv(cz + reach, spacing); rz++) {
                // The cell's origin chunk; the placement derives the cell's one potential chunk
                // from it and the seed.
                result.add(placement.getPotentialStructureChunk(seed, rx * spacing, rz * spacing));
            }
        }
        // Nearest first, so the caller can stop at the first candidate beyond its best answer.
        result.sort(Comparator.comparingDouble(c -> horizontalDistSqr(from, c.getMiddleBlockPosition(from.getY()))));
        return result;
    }

    private static Optional<HolderSet<Structure>> structures(ServerLevel level, ContentRef<Structure> shrine) {
        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // map(s -> s) only widens the named tag set to HolderSet. An unknown tag or id yields
        // empty.
        if (shrine.tag()) return registry.get(shrine.tagKey()).map(s -> s);
        return registry.get(ResourceKey.create(Registries.STRUCTURE, shrine.id())).map(HolderSet::direct);
    }

    public static Optional<BlockPos> findAltar(ServerLevel level, BoundingBox box, NpcDefinition.Downed downed) {
        // The cast to long keeps the product from overflowing int. For example, 100 × 41 × 100 =
        // 410,000 exceeds MAX_SCAN and returns empty without scanning.
        if ((long) box.getXSpan() * box.getYSpan() * box.getZSpan() > MAX_SCAN) return Optional.empty();
        BlockPos centre = box.getCenter();
        List<BlockPos> altars = new ArrayList<>();
        LoadedBlocks.find(level, box, downed::isAltar, altars::add);

        // The altar nearest the centre wins, with coordinates breaking ties, so the answer does not
        // depend on the order the blocks were found in.
        return altars.stream().min(Comparator.<BlockPos>comparingDouble(p -> p.distSqr(centre))
                .thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ).thenComparingInt(Vec3i::getY));
    }
}
