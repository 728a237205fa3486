package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.ContentRef;
import de.seltavel.wover.story.api.HomeTarget;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.RelationshipReasons;
import de.seltavel.wover.story.api.StoryFingerprints;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.home.HomeRooms;
import de.seltavel.wover.story.impl.spawn.StandingSpots;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.pathfinder.Path;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Sleep, beds, and homelessness.
 *
 * <p>An NPC claims a free bed near its home; when the bed is gone it becomes
 * homeless until it claims another. Homeless NPCs that seek walk to free beds
 * they find, otherwise they explore in random steps around where they stand,
 * reaching further from home with each step.
 */
@ApiStatus.Internal
public final class HomeLogic {
    /** A claim look (a few POI records) every five seconds, with offset. */
    public static final int CLAIM_INTERVAL = 100;
    /** Bed search radius is this much larger than the home radius. */
    public static final int BED_MARGIN = 8;
    /** Interval of the block scan for beds. */
    public static final int SCAN_INTERVAL = 600;
    /** Bed validity: one check per two seconds. */
    public static final int VALIDATE_INTERVAL = 40;
    /** Ticks without sleep after being hurt. */
    public static final int HURT_NO_SLEEP = 600;

    /** The NPC lost its bed and has not claimed a new one. */
    public static final String MEMORY_HOME_LOST = "home_lost";
    /** Who broke the bed (UUID string), if known to us. */
    public static final String MEMORY_BED_BROKEN_BY = "bed_broken_by";
    /** Game tick at which the bed was lost. */
    public static final String MEMORY_HOME_LOST_AT = "home_lost_at";
    /** Set when a bed is lost again within the loss window of the previous loss. */
    public static final String MEMORY_HOME_LOST_AGAIN = "home_lost_again";
    /** Player scope: game tick at which this player broke the bed. */
    public static final String MEMORY_BED_BLAME = "bed_blame";
    /** Player scope: game tick of a bed loss with no known culprit this player is suspected of. */
    public static final String MEMORY_BED_SUSPECT = "bed_suspect";
    /** Player scope: game tick of the last offer bonus paid to this player. */
    public static final String MEMORY_OFFER_BONUS_AT = "offer_bonus_at";
    /** Game tick at which the home was last moved. */
    public static final String MEMORY_HOME_MOVED_AT = "home_moved_at";

    /** Base length of one exploration step in blocks. */
    private static final int EXPLORE_STEP = 14;
    /** How much further from home each exploration step may reach. */
    private static final int EXPLORE_GROWTH = 8;
    /** Horizontal distance at which a spot counts as reached. */
    private static final double CLAIM_DISTANCE = 3.0;

    private HomeLogic() {
    }

    /** Forces night on or off; {@code null} uses the level's own darkness. */
    private static volatile @Nullable Boolean nightOverride = null;

    public static void setNightOverride(@Nullable Boolean night) {
        nightOverride = night;
    }

    public static boolean isNight(Level level) {
        // Read once, so the test and the returned value see the same setting.
        Boolean forced = nightOverride;
        return forced != null ? forced : level.isDarkOutside();
    }

    /** Only the head block of a bed counts as one bed, never both halves. */
    public static boolean isBedHead(BlockState state) {
        // getValue throws when the state lacks the property, so hasProperty must come first.
        return state.is(BlockTags.BEDS)
                && state.hasProperty(AbstractBedBlock.PART)
                && state.getValue(AbstractBedBlock.PART) == BedPart.HEAD;
    }

    /** Normalises a clicked bed half to the head position. */
    public static BlockPos headOf(BlockPos pos, BlockState state) {
        if (state.hasProperty(AbstractBedBlock.PART)
                && state.getValue(AbstractBedBlock.PART) == BedPart.FOOT) {
            // A foot's FACING points toward its head, so one step along it lands on the head.
            return pos.relative(state.getValue(AbstractBedBlock.FACING));
        }
        return pos;
    }

    /** Bed already claimed by another NPC in the same dimension. */
    private static boolean claimedByOther(StoryState story, Identifier self, Level level, BlockPos bed) {
        for (Identifier id : story.npcIds()) {
            if (id.equals(self)) continue;
            NpcState other = story.npc(id);
            // Bed positions carry no dimension, so a claim counts only when the other NPC's home
            // is in this level. The same coordinates elsewhere are a different bed.
            if (other.bed().filter(bed::equals).isPresent()
                    && other.home().filter(h -> h.dimension().equals(level.dimension())).isPresent()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFreeBed(StoryState story, Identifier self, ServerLevel level, BlockPos bed) {
        return isFree(story, self, level, bed);
    }

    /** Free means: loaded, a head, not occupied, not claimed or reserved by someone else. */
    private static boolean isFree(StoryState story, Identifier self, ServerLevel level, BlockPos bed) {
        // An unloaded bed is never free, so looking for beds never loads a chunk.
        if (!level.hasChunkAt(bed)) return false;
        BlockState state = level.getBlockState(bed);
        // Order matters: OCCUPIED is read only after isBedHead has confirmed a bed head.
        return isBedHead(state)
                && !state.getValue(AbstractBedBlock.OCCUPIED)
                && !claimedByOther(story, self, level, bed)
                && !reservedForOthers(story, self, level, bed);
    }

    /**
     * Whether {@code bed} is reserved for somebody other than {@code self}: by
     * a room holder, by another NPC's home structure, or by a structure another
     * definition names as its home.
     */
    static boolean reservedForOthers(StoryState story, Identifier self, ServerLevel level, BlockPos bed) {
        // A room holder decides alone: held by us means free for us, held by anyone else means
        // reserved, whatever the structures say.
        Optional<Identifier> holder = HomeRooms.reservedFor(level, story, bed);
        if (holder.isPresent()) {
            return !holder.get().equals(self);
        }
        // Another NPC's resolved home structure.
        Optional<ContentRef<Structure>> ownRef = NpcKeys.npc(self).get(level)
                .flatMap(d -> d.home().structure());
        Optional<NpcState.HomeStructure> own = story.existingNpc(self)
                .flatMap(NpcState::homeStructure);
        for (Identifier id : story.npcIds()) {
            if (id.equals(self)) continue;
            Optional<NpcState.HomeStructure> theirs = story.npc(id).homeStructure();
            if (theirs.isEmpty() || !theirs.get().box().isInside(bed)) continue;
            // A shared room is shared, not fought over.
            if (own.filter(o -> o.box().equals(theirs.get().box())).isPresent()) {
                continue;
            }
            // Our own definition names their structure too.
            if (ownRef.isPresent() && names(level, ownRef.get(), theirs.get().structure())) {
                continue;
            }
            return true;
        }
        // A structure another definition names as its home, resolved or not.
        Registry<NpcDefinition> npcs = level.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY);
        for (var entry : npcs.entrySet()) {
            if (entry.getKey().identifier().equals(self)) continue;
            Optional<ContentRef<Structure>> ref = entry.getValue().home().structure();
            if (ref.isEmpty()) continue;
            // Another name for the same house is the same house, not theirs.
            if (ownRef.filter(ref.get()::equals).isPresent()) continue;
            StructureStart start = level.structureManager().getStructureWithPieceAt(bed,
                    h -> ref.get().matches(h) && (ownRef.isEmpty() || !ownRef.get().matches(h)));
            if (start.isValid()) return true;
        }
        // Inside a structure of our own kind, the structure rules decide.
        if (ownRef.isPresent()) {
            StructureStart start = level.structureManager()
                    .getStructureWithPieceAt(bed, h -> ownRef.get().matches(h));
            if (start.isValid()) {
                Identifier structure = level.registryAccess()
                        .lookupOrThrow(Registries.STRUCTURE).getKey(start.getStructure());
                return StructureHomes.bedDenied(level, story, self,
                        NpcKeys.npc(self).get(level).orElse(null), structure,
                        start.getBoundingBox(), bed);
            }
        }
        return false;
    }

    /** Does {@code ref} name {@code structure} - by id or as a tag member? */
    static boolean names(ServerLevel level, ContentRef<Structure> ref, Identifier structure) {
        // A tag reference needs the structure id in the registry; an id missing there matches
        // nothing.
        if (!ref.tag()) return ref.id().equals(structure);
        return level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .get(ResourceKey.create(Registries.STRUCTURE, structure))
                .filter(ref::matches).isPresent();
    }

    /** Closest free bed the POI store knows within {@code radius} of home. */
    public static Optional<BlockPos> findFreeBed(ServerLevel level, Identifier self, BlockPos home, int radius) {
        StoryState story = StoryState.get(level.getServer());
        // ANY occupancy here because isFree decides occupancy. The natural-order tie-break makes
        // the pick repeatable when two beds are equally far.
        return level.getPoiManager()
                .getInRange(type -> type.is(PoiTypes.HOME), home, radius, PoiManager.Occupancy.ANY)
                .map(PoiRecord::getPos)
                .filter(pos -> isFree(story, self, level, pos))
                .min(Comparator.comparingDouble((BlockPos pos) -> pos.distSqr(home))
                        .thenComparing(Comparator.naturalOrder()));
    }

    /**
     * Free bed within the sleep radius: the POI store first, and with
     * {@code full} also a block scan of the loaded chunks, which catches beds
     * the POI store does not know.
     */
    public static Optional<BlockPos> findBedForHome(ServerLevel level, Identifier self, BlockPos home,
                                                    int radius, boolean full) {
        // Both searches reach radius + BED_MARGIN: the margin is added here for the POI query and
        // inside scanBeds for the block scan.
        Optional<BlockPos> listed = findFreeBed(level, self, home, radius + BED_MARGIN);
        // Without full, an empty POI result is final for this look.
        if (listed.isPresent() || !full) return listed;
        return scanBeds(level, home, radius).stream()
                .filter(pos -> isFree(StoryState.get(level.getServer()), self, level, pos))
                .min(Comparator.comparingDouble((BlockPos pos) -> pos.distSqr(home))
                        .thenComparing(Comparator.naturalOrder()));
    }

    /**
     * Every bed head in the loaded columns within home ± sleepRadius + margin
     * horizontally and ± up to 16 vertically. POI-free, purely per column,
     * only loaded blocks count.
     */
    private static List<BlockPos> scanBeds(ServerLevel level, BlockPos home, int radius) {
        int reach = radius + BED_MARGIN;
        // Vertically up to 16 or the horizontal reach, whichever is smaller.
        int up = Math.min(reach, 16);
        int minY = Math.max(level.getMinY(), home.getY() - up);
        int maxY = Math.min(level.getMaxY(), home.getY() + up);
        List<BlockPos> found = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = home.getX() - reach; x <= home.getX() + reach; x++) {
            for (int z = home.getZ() - reach; z <= home.getZ() + reach; z++) {
                // Loadedness is per chunk column, so one check at home height covers every y. At
                // radius 16 the scan reads 49 × 49 columns of up to 33 blocks, about 79,000
                // states.
                if (!level.hasChunkAt(at.set(x, home.getY(), z))) continue;
                for (int y = minY; y <= maxY; y++) {
                    at.set(x, y, z);
                    if (isBedHead(level.getBlockState(at))) {
                        // The mutable cursor is reused, so each hit is copied.
                        found.add(at.immutable());
                    }
                }
            }
        }
        return found;
    }

    /** Human-readable reason why no bed is claimed. */
    public static String noBedReason(ServerLevel level, Identifier self,
                                     Optional<NpcDefinition> def, BlockPos home) {
        if (def.isPresent() && def.get().isNomad()) {
            return "this character is a nomad and has no bed";
        }
        if (def.isPresent() && !def.get().home().sleeps()) {
            return "this character does not sleep";
        }
        // Without a definition the radius falls back to 16.
        int radius = def.map(NpcLifecycle::homeRadius).orElse(16);
        StoryState story = StoryState.get(level.getServer());
        // Used only in the message; it includes occupied points.
        long listed = level.getPoiManager()
                .getInRange(type -> type.is(PoiTypes.HOME), home, radius + BED_MARGIN, PoiManager.Occupancy.ANY)
                .count();
        List<BlockPos> beds = scanBeds(level, home, radius);
        long free = beds.stream().filter(pos -> isFree(story, self, level, pos)).count();
        if (free > 0) {
            return "a free bed is within " + (radius + BED_MARGIN)
                    + " blocks, it is claimed at the next look (every ~30 s)";
        }
        if (!beds.isEmpty()) {
            return "none within " + (radius + BED_MARGIN) + " blocks of home is free ("
                    + beds.size() + " bed(s) there are taken or occupied)";
        }
        return "none within " + (radius + BED_MARGIN) + " blocks of home ("
                + listed + " bed point(s) of interest, no bed blocks in the loaded chunks)";
    }

    /** Ensures a non-nomad has a home: its home anchor if set, else where it stands. */
    public static void ensureHome(StoryNpc npc, ServerLevel level, NpcKey key, NpcState state) {
        if (state.home().isPresent()) return;
        if (key.get(level).map(NpcDefinition::isNomad).orElse(false)) return;
        // The home anchor wins over the current position.
        state.setHome(level.dimension(), npc.hasHome() ? npc.getHomePosition() : npc.blockPosition());
        StoryFingerprints.touch(level);
    }

    /** Called from the body tick of bound sleepers. */
    public static void tick(StoryNpc npc, ServerLevel level, NpcKey key, NpcState state) {
        Optional<NpcDefinition> def = key.get(level);
        if (def.isEmpty()) return;
        // Structure residency runs independent of bed logic: nomads and cabins
        // have a roof but no bed, and their assignment must not wait for one.
        StructureHomes.tick(npc, level, key, state, def.get());
        boolean sleeps = def.get().sleepsAtHome();
        // Wake up when it is day, the bed is gone, or we no longer sleep at home.
        if (npc.isSleeping() && (!sleeps || !isNight(level) || state.bed().isEmpty())) {
            npc.stopSleeping();
        }
        if (!sleeps) return;
        // A home in another dimension pauses bed handling in this level.
        Optional<NpcState.Home> home = state.home().filter(h -> h.dimension().equals(level.dimension()));
        if (home.isEmpty()) return;

        if (state.bed().isPresent()) {
            // Runs once per 40 ticks of home age, at phase 7.
            if (npc.homeAge() % VALIDATE_INTERVAL == 7) {
                validate(level, key, state);
            }
            // Having a bed ends any search.
            npc.resetSeeking();
        } else {
            // No claim while asleep.
            if (npc.homeAge() % CLAIM_INTERVAL == 13 && !npc.isSleeping()) {
                // Block scan only every sixth look: catches beds the POI store
                // misses without scanning the loaded chunks on every look.
                Optional<BlockPos> bed = findBedForHome(level, key.key().identifier(), home.get().pos(),
                        NpcLifecycle.homeRadius(def.get()), npc.homeAge() % SCAN_INTERVAL == 13);
                if (bed.isPresent()) {
                    claim(level, key, state, bed.get(), null);
                    npc.resetSeeking();
                } else if (def.get().home().seek()) {
                    npc.noteFailedSearch();
                }
            }
            // After a successful claim above, the bed is present, so seeking is skipped this tick.
            if (def.get().home().seek() && state.bed().isEmpty()) {
                seek(npc, level, key, state, def.get(), home.get().pos());
            }
        }
    }

    /**
     * How far from home the exploration may reach: grows with each step and is
     * capped by the seek radius (at least one block).
     */
    public static int allowedReach(int homeRadius, int seekRadius, int explored) {
        // With homeRadius 16 and seekRadius 64: explored 0 gives min(64, 32) = 32, explored 2
        // gives 48, and explored 5 gives 72, capped to 64. A seek radius of 0 or below still
        // allows 1 block.
        return Math.min(Math.max(seekRadius, 1),
                homeRadius + BED_MARGIN + EXPLORE_GROWTH * (explored + 1));
    }

    /**
     * Drives the search for a bed: walk to a found free bed and claim it there,
     * otherwise explore step by step around home, pausing after too many
     * fruitless steps.
     */
    private static void seek(StoryNpc npc, ServerLevel level, NpcKey key, NpcState state, NpcDefinition def,
                             BlockPos home) {
        if (!npc.isSeeking()) {
            // Not seeking: drop any stale target.
            if (npc.seekTarget().isPresent()) npc.setSeekTarget(null, false);
            return;
        }
        // No step while asleep or while sleep is barred; the current target is kept.
        if (npc.isSleeping() || !npc.canSleepNow()) return;
        Identifier self = key.key().identifier();
        int radius = NpcLifecycle.homeRadius(def);
        Optional<BlockPos> target = npc.seekTarget();

        if (target.isPresent()) {
            if (npc.seekTargetIsBed()) {
                BlockPos bed = target.get();
                // Taken since or gone: find another.
                if (!isFreeForSeeker(state, self, level, bed, npc)) {
                    npc.setSeekTarget(null, false);
                    return;
                }
                // On it: claim right here.
                if (reached(npc, bed)) {
                    relocate(level, key, state, bed, npc);
                    return;
                }
                // Could not reach it in time: skip this bed from now on.
                if (npc.seekTimedOut()) {
                    // findSeekBed filters out rejected beds.
                    npc.rejectBed(bed);
                    npc.setSeekTarget(null, false);
                }
                return;
            }
            if (npc.homeAge() % 20 == 13) {
                // While exploring, a free bed found on the way takes over.
                Optional<BlockPos> bed = findSeekBed(level, self, state, npc, home, radius,
                        def.home().seekRadius(), npc.homeAge() % CLAIM_INTERVAL == 13);
                if (bed.isPresent()) {
                    npc.setSeekTarget(bed.get(), true);
                    return;
                }
            }
            // Reached the spot or gave up: pick another next time.
            if (reached(npc, target.get()) || npc.seekTimedOut()) {
                npc.setSeekTarget(null, false);
                return;
            }
            return;
        }

        // A new target is chosen only once every 20 ticks.
        if (npc.homeAge() % 20 != 13) return;
        // A free bed in reach is walked to directly.
        Optional<BlockPos> bed = findSeekBed(level, self, state, npc, home, radius,
                def.home().seekRadius(), true);
        if (bed.isPresent()) {
            npc.setSeekTarget(bed.get(), true);
            return;
        }
        // Too many fruitless steps: pause the search.
        if (npc.explorations() >= 12) {
            npc.pauseSeeking();
            return;
        }
        // Nothing found: explore one step further.
        Optional<BlockPos> next = nextPlace(level, npc, home,
                allowedReach(radius, def.home().seekRadius(), npc.explorations()));
        // Counted even when no spot was found, so repeated failures still reach the pause at 12.
        npc.noteExploration();
        next.ifPresent(pos -> npc.setSeekTarget(pos, false));
    }

    /** Standing right at the spot: within three blocks horizontally and two vertically. */
    private static boolean reached(StoryNpc npc, BlockPos pos) {
        // Measured from the block centre.
        double dx = npc.getX() - (pos.getX() + 0.5);
        double dz = npc.getZ() - (pos.getZ() + 0.5);
        // Compared as squares: 3 blocks compares against 9.
        return dx * dx + dz * dz <= CLAIM_DISTANCE * CLAIM_DISTANCE
                && Math.abs(npc.getY() - pos.getY()) <= 2.0;
    }

    /** A random standing spot about one step away from the NPC, within {@code reach} of home. */
    private static Optional<BlockPos> nextPlace(ServerLevel level, StoryNpc npc, BlockPos home, int reach) {
        StandingSpots.Terrain terrain = StandingSpots.terrainOf(level);
        // Up to 16 random tries. If all fail, the result is empty and no target is set this time.
        for (int i = 0; i < 16; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // Step length ranges from 8.4 to 16.8 blocks.
            double step = EXPLORE_STEP * (0.6 + level.getRandom().nextDouble() * 0.6);
            BlockPos target = npc.blockPosition().offset(
                    (int) Math.round(Math.cos(angle) * step), 0, (int) Math.round(Math.sin(angle) * step));
            // A quick check before snapping. The snapped spot is checked again below because
            // snapping can move it outside the reach.
            if (target.distSqr(home) > (double) reach * reach) continue;
            // Snap to a spot the NPC can stand on.
            Optional<BlockPos> spot = StandingSpots.find(terrain, target, 3, 8);
            if (spot.isPresent() && spot.get().distSqr(home) <= (double) reach * reach) {
                return spot;
            }
        }
        return Optional.empty();
    }

    /** Closest free, not rejected bed to the NPC, within the seek radius of home. */
    private static Optional<BlockPos> findSeekBed(ServerLevel level, Identifier self, NpcState state,
                                                  StoryNpc npc, BlockPos home, int homeRadius,
                                                  int seekRadius, boolean full) {
        BlockPos at = npc.blockPosition();
        // Candidates are gathered around the NPC, not around home; the seek radius filter below
        // measures from home.
        int reach = homeRadius + BED_MARGIN;
        // The set drops beds found by both the POI store and the scan.
        Set<BlockPos> candidates = new LinkedHashSet<>();
        level.getPoiManager()
                .getInRange(type -> type.is(PoiTypes.HOME), at, reach, PoiManager.Occupancy.HAS_SPACE)
                .map(PoiRecord::getPos)
                .forEach(candidates::add);
        // The block scan catches beds the POI store misses.
        if (full) candidates.addAll(scanBeds(level, at, homeRadius));
        return candidates.stream()
                .filter(pos -> pos.distSqr(home) <= (double) seekRadius * seekRadius)
                .filter(pos -> !npc.isRejected(pos))
                .filter(pos -> isFreeForSeeker(state, self, level, pos, npc))
                .min(Comparator.comparingDouble((BlockPos pos) -> pos.distSqr(at))
                        .thenComparing(Comparator.naturalOrder()));
    }

    /** A free bed whose point of interest is not taken in the POI store either. */
    private static boolean isFreeForSeeker(NpcState ignored, Identifier self, ServerLevel level,
                                           BlockPos bed, StoryNpc npc) {
        StoryState story = StoryState.get(level.getServer());
        if (!isFree(story, self, level, bed)) return false;
        // A bed can be free as a block and still held in the POI store; such a bed is skipped.
        return level.getPoiManager()
                .getInRange(type -> type.is(PoiTypes.HOME), bed, 1, PoiManager.Occupancy.IS_OCCUPIED)
                .noneMatch(record -> record.getPos().equals(bed));
    }

    /** The found bed becomes the new home and is claimed; the search ends. */
    private static void relocate(ServerLevel level, NpcKey key, NpcState state, BlockPos bed, StoryNpc npc) {
        // The bed itself becomes the home position.
        state.setHome(level.dimension(), bed);
        StoryFingerprints.touch(level);
        // Keep the live body's home in sync.
        npc.setHome(bed);
        claim(level, key, state, bed, null);
        state.remember(MemoryScope.WORLD, null, MEMORY_HOME_MOVED_AT,
                MemoryValue.of((int) level.getServer().overworld().getGameTime()));
        npc.resetSeeking();
    }

    /**
     * Bed validity: touches only loaded chunks, never force-loads.
     * A vanished bed in a loaded chunk means homeless. Unloaded chunks are
     * treated as containing the bed.
     */
    public static boolean validate(ServerLevel level, NpcKey key, NpcState state) {
        Optional<BlockPos> bed = state.bed();
        if (bed.isEmpty()) return true;
        // An unloaded chunk counts as still holding the bed, so validation never loads chunks.
        if (!level.hasChunkAt(bed.get())) return true;
        if (!isBedHead(level.getBlockState(bed.get()))) {
            becomeHomeless(level.getServer(), key, state, null);
            return false;
        }
        return true;
    }

    /**
     * The claimed bed this NPC may sleep in right now: at night, when it can
     * sleep, bound, with its home in this dimension and the bed still standing
     * and not taken by another sleeper.
     */
    public static Optional<BlockPos> bedToSleepIn(StoryNpc npc) {
        if (!(npc.level() instanceof ServerLevel level)) return Optional.empty();
        if (!isNight(level) || !npc.canSleepNow()) return Optional.empty();
        MinecraftServer server = level.getServer();
        Optional<NpcKey> key = npc.character();
        if (key.isEmpty() || !npc.isBound(server)) return Optional.empty();
        NpcState state = key.get().state(server);
        // Only the bed of a home in this dimension counts.
        if (state.bed().isEmpty()
                || state.home().filter(h -> h.dimension().equals(level.dimension())).isEmpty()) {
            return Optional.empty();
        }
        if (!key.get().get(level).map(NpcDefinition::sleepsAtHome).orElse(false)) {
            return Optional.empty();
        }
        BlockPos bed = state.bed().get();
        if (!level.hasChunkAt(bed)) return Optional.empty();
        BlockState bedState = level.getBlockState(bed);
        // Free, or we are already lying in it.
        if (!isBedHead(bedState)
                || (bedState.getValue(AbstractBedBlock.OCCUPIED) && !npc.isSleeping())) {
            return Optional.empty();
        }
        return Optional.of(bed);
    }

    /**
     * Claims {@code bed} for the NPC. A player offering it may earn a
     * relationship bonus, guarded by {@link #offerGuard}; a formerly homeless
     * NPC or an offered bed gets a spoken reaction.
     */
    public static void claim(ServerLevel level, NpcKey key, NpcState state, BlockPos bed,
                             @Nullable ServerPlayer offeredBy) {
        MinecraftServer server = level.getServer();
        // While a home quest runs, nobody gets credit for the bed.
        if (offeredBy != null && HomeRooms.questRunning(server, key.key().identifier())) offeredBy = null;
        // Read before line 563 forgets the flag. Reading it afterwards would make every claim look
        // like a first claim, and a formerly homeless NPC would get no home_found reaction.
        boolean wasHomeless = state.memory(MemoryScope.WORLD, null, MEMORY_HOME_LOST).isPresent();
        state.setBed(Optional.of(bed));
        state.forget(MemoryScope.WORLD, null, MEMORY_HOME_LOST);
        StoryFingerprints.touch(level);
        // Labels the bed with its new owner.
        BedLabels.changed(level, bed, key.name());
        Withheld withheld = Withheld.NONE;
        if (offeredBy != null) {
            NpcDefinition.Home home = key.get(level).map(NpcDefinition::home)
                    .orElse(NpcDefinition.Home.DEFAULT);
            long now = server.overworld().getGameTime();
            withheld = offerGuard(state, offeredBy.getUUID(), now, home.offerBonusCooldown());
            // The payout tick is stored only for a real, unwithheld bonus, so the cooldown runs
            // from the last actual payment.
            if (withheld == Withheld.NONE && home.offerBonus() > 0) {
                state.remember(MemoryScope.PLAYER, offeredBy.getUUID(), MEMORY_OFFER_BONUS_AT,
                        MemoryValue.of((int) now));
            }
            // A withheld positive bonus pays nothing. A zero or negative offer value applies
            // regardless of the guard, and addRelationship drops a zero delta.
            if (withheld == Withheld.NONE || home.offerBonus() <= 0) {
                addRelationship(state, offeredBy, home.offerBonus(), RelationshipReasons.NEW_BED);
            }
        }
        if (wasHomeless || offeredBy != null) {
            // The suspicious line replaces home_found only when it was actually spoken; otherwise
            // the normal reaction follows.
            if (withheld.suspicious() && StorySpeech.react(server, key, "suspicious", offeredBy)) return;
            StorySpeech.react(server, key, "home_found", offeredBy);
        }
    }

    /** Why the bonus for an offered bed is withheld, if it is. */
    public enum Withheld {
        /** Nothing withheld. */
        NONE(false),
        /** The offerer broke our last bed. */
        BLAMED(true),
        /** The offerer is suspected of our last bed loss. */
        SUSPECTED(true),
        /** Beds were lost twice in short order. */
        LOST_AGAIN(false),
        /** The bonus to this player is still on cooldown. */
        COOLDOWN(false);

        /**
         * Only BLAMED and SUSPECTED set this, and claim uses it to pick the suspicious reaction.
         */
        private final boolean suspicious;

        Withheld(boolean suspicious) {
            this.suspicious = suspicious;
        }

        public boolean suspicious() {
            return suspicious;
        }
    }

    /**
     * The offer gate: no bonus if the player broke or is suspected of breaking
     * the last bed, none after a repeated loss, and at most one payout per
     * {@link NpcDefinition.Home#offerBonusCooldown() cooldown} ({@code -1}: only
     * once ever).
     */
    public static Withheld offerGuard(NpcState state, UUID player, long now, long cooldown) {
        Optional<MemoryValue> lostAt = state.memory(MemoryScope.WORLD, null, MEMORY_HOME_LOST_AT);
        if (lostAt.isPresent()) {
            // A blame or suspicion counts only when its tick equals the latest loss tick. An old
            // blame stops mattering once a later loss happens without this player.
            if (state.memory(MemoryScope.PLAYER, player, MEMORY_BED_BLAME)
                    .filter(lostAt.get()::equals).isPresent()) {
                return Withheld.BLAMED;
            }
            if (state.memory(MemoryScope.PLAYER, player, MEMORY_BED_SUSPECT)
                    .filter(lostAt.get()::equals).isPresent()) {
                return Withheld.SUSPECTED;
            }
        }
        if (state.memory(MemoryScope.WORLD, null, MEMORY_HOME_LOST_AGAIN).isPresent()) {
            return Withheld.LOST_AGAIN;
        }
        Optional<MemoryValue> paid = state.memory(MemoryScope.PLAYER, player, MEMORY_OFFER_BONUS_AT);
        if (paid.isPresent() && paid.get() instanceof MemoryValue.Int last
                && (cooldown == -1 || (now >= last.value() && now - last.value() < cooldown))) {
            return Withheld.COOLDOWN;
        }
        return Withheld.NONE;
    }

    /** The bed is gone: move to the homeless state and note who is to blame. */
    public static void becomeHomeless(MinecraftServer server, NpcKey key, NpcState state, @Nullable ServerPlayer breaker) {
        Optional<BlockPos> bed = state.bed();
        // Without a bed there is nothing to lose, so a second call for the same loss does nothing.
        if (bed.isEmpty()) return;
        // While a home quest runs, the loss is nobody's fault.
        boolean quiet = HomeRooms.questRunning(server, key.key().identifier());
        if (quiet) breaker = null;
        // Settings come from the definition, resolved in the home's level.
        ServerLevel homeLevel = state.home()
                .map(h -> server.getLevel(h.dimension()))
                .orElse(null);
        // Empty when there is no home or its level is not present; the defaults below apply then.
        Optional<NpcDefinition.Home> settings = homeLevel == null
                ? Optional.empty()
                : key.get(homeLevel).map(NpcDefinition::home);
        long now = server.overworld().getGameTime();
        // A second loss within the loss window is remembered.
        Optional<MemoryValue> before = state.memory(MemoryScope.WORLD, null, MEMORY_HOME_LOST_AT);
        long cooldown = settings.map(NpcDefinition.Home::bedLossWindow).orElse(168_000L);
        // Same window rule as the offer cooldown: a stored tick later than now counts as outside
        // the window. With the default 168000 ticks, a loss at 10000 followed by one at 100000 is
        // a repeat.
        if (before.isPresent() && before.get() instanceof MemoryValue.Int last
                && now >= last.value() && now - last.value() < cooldown) {
            state.remember(MemoryScope.WORLD, null, MEMORY_HOME_LOST_AGAIN, MemoryValue.of(true));
        } else {
            state.forget(MemoryScope.WORLD, null, MEMORY_HOME_LOST_AGAIN);
        }

        state.setBed(Optional.empty());
        state.remember(MemoryScope.WORLD, null, MEMORY_HOME_LOST, MemoryValue.of(true));
        state.remember(MemoryScope.WORLD, null, MEMORY_HOME_LOST_AT, MemoryValue.of((int) now));

        if (breaker != null) {
            state.remember(MemoryScope.WORLD, null, MEMORY_BED_BROKEN_BY, MemoryValue.of(breaker.getUUID().toString()));
            state.remember(MemoryScope.PLAYER, breaker.getUUID(), MEMORY_BED_BLAME,
                    MemoryValue.of((int) now));
            // Without settings the penalty is -10.
            int penalty = settings.map(NpcDefinition.Home::breakPenalty).orElse(-10);
            addRelationship(state, breaker, penalty, RelationshipReasons.BED_BROKEN);
        } else if (homeLevel != null && !quiet) {
            // No known culprit: players nearby become suspects, unless they are
            // currently allowed to hurt the NPC.
            for (ServerPlayer suspect : Blame.suspects(server, homeLevel.dimension(), bed.get())) {
                if (!state.isHurtAllowed(suspect.getUUID(), now)) {
                    state.remember(MemoryScope.PLAYER, suspect.getUUID(), MEMORY_BED_SUSPECT,
                            MemoryValue.of((int) now));
                }
            }
        }
        // Clears the owner label on the gone bed.
        if (homeLevel != null) BedLabels.changed(homeLevel, bed.get(), null);

        // A sleeper wakes up when the bed is gone.
        key.entity(server).ifPresent(body -> {
            if (body.isSleeping()) body.stopSleeping();
        });
        // Announcement and speech run even when quiet; only the blame is dropped.
        NpcLifecycle.announce(server, key, NpcLifecycle.Event.HOME_LOST, breaker);
        StorySpeech.react(server, key, "home_lost", breaker);
    }

    /**
     * Changes the relationship only for a non-zero delta and a player the NPC
     * has met.
     */
    private static void addRelationship(NpcState state, ServerPlayer player, int delta, Component reason) {
        if (delta != 0 && state.hasMet(player.getUUID())) {
            state.addRelationship(player.getUUID(), delta, reason);
        }
    }

    /** Moves the NPC's home to its placed home item. */
    public static boolean migrate(MinecraftServer server, Identifier npc, ServerPlayer player) {
        return moveHome(server, ResourceKey.create(NpcRegistry.NPC_REGISTRY, npc), HomeTarget.HomeItem.INSTANCE, player,
                HomeRooms.questId(server, npc));
    }

    /**
     * Moves an NPC's home to {@code to}: releases the old bed, sets the new
     * home, claims a bed there if one is found, remembers the move and sends
     * the body home. Nomads are never moved.
     *
     * @return true if a home was set, else false
     */
    public static boolean moveHome(MinecraftServer server, ResourceKey<NpcDefinition> npc, HomeTarget to,
                                   ServerPlayer player, Optional<Identifier> cause) {
        NpcKey key = NpcKeys.npc(npc.identifier());
        NpcState state = key.state(server);
        // Nothing moves for an unavailable NPC or for a player outside a server level.
        if (!state.isAvailable() || !(player.level() instanceof ServerLevel here)) return false;
        // Nomads have no home to move.
        if (key.get(here).map(NpcDefinition::isNomad).orElse(false)) return false;

        ResourceKey<Level> dimension = here.dimension();
        BlockPos pos = player.blockPosition();
        Optional<BlockPos> bed = Optional.empty();
        switch (to) {
            // Home where the player stands.
            case HomeTarget.AtPlayer ignored -> { }
            case HomeTarget.At at -> {
                dimension = at.dimension().orElse(dimension);
                pos = at.pos();
            }
            case HomeTarget.BedNearPlayer near -> {
                // Searched in the player's level around the player's position.
                bed = findFreeBed(here, npc.identifier(), pos, near.radius());
                if (bed.isEmpty()) return false;
                pos = bed.get();
            }
            case HomeTarget.HomeItem ignored -> {
                Optional<HomeRooms.Placed> placed = HomeRooms.placed(server, npc.identifier());
                // No placed home item, or its level is missing.
                ServerLevel itemLevel = placed.map(p -> server.getLevel(p.dimension())).orElse(null);
                if (itemLevel == null) return false;
                dimension = itemLevel.dimension();
                pos = placed.get().pos();
                // Use the item's bed if it has one.
                bed = HomeRooms.bedFor(itemLevel, npc.identifier(), placed.get());
                if (bed.isPresent()) {
                    pos = bed.get();
                    // The bed is ours now; others lose it.
                    takeFromOthers(server, itemLevel, npc.identifier(), pos);
                }
            }
        }
        // The target level may be absent, for instance a dimension named by At.
        ServerLevel target = server.getLevel(dimension);
        if (target == null) return false;

        // Release the old bed and its label.
        state.bed().ifPresent(old -> {
            // Clearing the old label here relies on state.home() still naming the old home's
            // level. setHome must stay after this block, or the label would be cleared in the
            // wrong level.
            state.setBed(Optional.empty());
            state.home()
                    .map(h -> server.getLevel(h.dimension()))
                    .ifPresent(level -> BedLabels.changed(level, old, null));
        });
        state.setHome(dimension, pos);
        StoryFingerprints.touch(target);
        // Claimed only after setHome, so home and bed agree in the target level.
        bed.ifPresent(b -> claim(target, key, state, b, null));
        // Remember the move, with its cause.
        state.remember(MemoryScope.WORLD, null, MEMORY_HOME_MOVED_AT,
                MemoryValue.of((int) server.overworld().getGameTime()), cause);

        BlockPos home = pos;
        key.entity(server).ifPresent(body -> {
            if (body.isSleeping()) body.stopSleeping();
            // Only a body in the target level takes the new home anchor.
            if (body.level() == target) body.setHome(home);
            if (to instanceof HomeTarget.HomeItem) {
                // A home item: return home if a path reaches it, otherwise migrate.
                body.getNavigation().stop();
                // A path is sought only in the target level; a body elsewhere always migrates.
                Path path = body.level() == target
                        ? body.getNavigation().createPath(home, 1) : null;
                body.getNavigation().stop();
                if (path != null && path.canReach()) {
                    body.returnHome(key.get(target)
                            .flatMap(NpcDefinition::downed)
                            .map(NpcDefinition.Downed::teleportHome)
                            .orElse(true));
                } else {
                    body.migrateHome();
                }
            } else {
                body.returnHome(key.get(target)
                        .flatMap(NpcDefinition::downed)
                        .map(NpcDefinition.Downed::teleportHome)
                        .orElse(true));
            }
        });
        return true;
    }

    /**
     * Takes {@code bed} away from every other NPC homed in this level: they
     * lose the bed, wake up and restart their search.
     */
    private static void takeFromOthers(MinecraftServer server, ServerLevel level, Identifier owner, BlockPos bed) {
        StoryState story = StoryState.get(server);
        // Iterates over a snapshot of the ids.
        for (Identifier id : List.copyOf(story.npcIds())) {
            if (id.equals(owner)) continue;
            NpcState other = story.npc(id);
            if (other.bed().filter(bed::equals).isEmpty()
                    || other.home().filter(h -> h.dimension().equals(level.dimension())).isEmpty()) {
                continue;
            }
            // Losing the bed this way sets no home_lost memory and no blame, so onBedPlaced never
            // offers these NPCs a new bed. They find one through their own look or search.
            other.setBed(Optional.empty());
            StoryFingerprints.touch(level);
            NpcKeys.npc(id).entity(server).ifPresent(body -> {
                if (body.isSleeping()) body.stopSleeping();
                body.resetSeeking();
            });
        }
    }

    /** A bed broken by a player costs its owners their bed, blamed on that player. */
    public static void onBlockBroken(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        if (!state.is(BlockTags.BEDS)) return;
        // Either half normalises to the head, so breaking the foot costs the bed too.
        bedGone(level, headOf(pos, state), player);
    }

    /** A bed blown up by TNT or a creeper is just as gone as a hammered one. */
    public static void onBedExploded(ServerLevel level, BlockPos pos, BlockState state, Explosion explosion) {
        if (!state.is(BlockTags.BEDS)) return;
        bedGone(level, headOf(pos, state), Blame.explosionCulprit(explosion));
    }

    /**
     * Every NPC owning the gone bed head loses it (covers doubled claims too).
     * NPCs homed in another dimension keep their bed.
     */
    public static void bedGone(ServerLevel level, BlockPos head, @Nullable ServerPlayer breaker) {
        MinecraftServer server = level.getServer();
        StoryState story = StoryState.get(server);
        // Iterates over a snapshot of the ids.
        for (Identifier id : List.copyOf(story.npcIds())) {
            NpcState state = story.npc(id);
            // Every NPC holding this head in this dimension loses it.
            if (state.bed().filter(head::equals).isEmpty()
                    || state.home().filter(h -> h.dimension().equals(level.dimension())).isEmpty()) {
                continue;
            }
            becomeHomeless(server, NpcKeys.npc(id), state, breaker);
        }
    }

    /**
     * A player places a bed: the nearest living, homeless NPC of this
     * dimension whose home radius covers it claims it, as offered by the player.
     *
     * @return Whether an NPC claimed the new bed.
     */
    public static boolean onBedPlaced(ServerLevel level, ServerPlayer player, BlockPos head) {
        MinecraftServer server = level.getServer();
        StoryState story = StoryState.get(server);
        Identifier best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Identifier id : story.npcIds()) {
            NpcState state = story.npc(id);
            if (state.status() != NpcStatus.ALIVE || state.bed().isPresent()) continue;
            // Only NPCs with the home_lost memory qualify. An NPC that never had a bed, or lost it
            // through takeFromOthers, is skipped.
            if (state.memory(MemoryScope.WORLD, null, MEMORY_HOME_LOST).isEmpty()) continue;
            Optional<NpcState.Home> home = state.home().filter(h -> h.dimension().equals(level.dimension()));
            if (home.isEmpty()) continue;
            Optional<NpcDefinition> def = NpcKeys.npc(id).get(level);
            if (def.isEmpty() || !def.get().sleepsAtHome()) continue;
            int radius = NpcLifecycle.homeRadius(def.get());
            double distance = head.distSqr(home.get().pos());
            // Compared as squares: radius 16 admits a distSqr up to 256.
            if (distance > (double) radius * radius) continue;
            // Nearest wins, and the bed must be free for it.
            if (distance >= bestDistance || !isFree(story, id, level, head)) continue;
            best = id;
            bestDistance = distance;
        }
        if (best == null) return false;
        claim(level, NpcKeys.npc(best), story.npc(best), head, player);
        return true;
    }
}
