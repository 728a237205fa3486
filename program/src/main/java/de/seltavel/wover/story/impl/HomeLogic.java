package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.ContentRef;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryFingerprints;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.home.HomeRooms;
import de.seltavel.wover.story.impl.spawn.StandingSpots;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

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
import net.minecraft.world.level.ChunkPos;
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
 * Home/bed side-effects of the Story system: binding/validating an NPC's bed, deciding when a
 * sleeping NPC gets up, and reacting to a bed being broken or blown up.
 */
@ApiStatus.Internal
public final class HomeLogic {
    /** How often, in ticks (~5 s), a bedless NPC checks for a free bed in the loaded chunks. */
    public static final int CLAIM_INTERVAL = 100;
    /** Margin, in blocks, added to an NPC's home radius when searching for a bed around its home. */
    public static final int BED_MARGIN = 8;
    /** Ticks between scans for a newly-free bed while seeking (~1 s). */
    public static final int SEEK_RECHECK_INTERVAL = 20;
    /** Ticks between bed-existence checks (~2 s). */
    public static final int VALIDATE_INTERVAL = 40;
    /** Ticks after the last hurt during which the NPC does not sleep (~30 s). */
    public static final int HURT_NO_SLEEP = 600;
    /** {@link NpcState} memory key: the NPC lost its bed. */
    public static final String MEMORY_HOME_LOST = "home_lost";
    /** Memory key: when the bed was broken by a player's hand, this is their id. */
    public static final String MEMORY_BED_BROKEN_BY = "bed_broken_by";
    /** Memory key: the game time at which the bed was lost. */
    public static final String MEMORY_HOME_LOST_AT = "home_lost_at";
    /** Memory key: the bed was lost again within the bed-loss window. */
    public static final String MEMORY_HOME_LOST_AGAIN = "home_lost_again";
    /** Memory key (per player): when this player broke the NPC's bed. */
    public static final String MEMORY_BED_BLAME = "bed_blame";
    /** Memory key (per player): when this player was a suspect for the bed's loss. */
    public static final String MEMORY_BED_SUSPECT = "bed_suspect";
    /**
     * Memory key (per player): when this player last got the new-bed relationship bonus from an
     * offer, so the repeat-bonus cooldown can count from it.
     */
    public static final String MEMORY_OFFER_BONUS_AT = "offer_bonus_at";
    /** Memory key: when the NPC's home was last moved. */
    public static final String MEMORY_HOME_MOVED_AT = "home_moved_at";

    /** Test/tool override for "is it night?"; {@code null} means ask the level. */
    private static volatile Boolean nightOverride;
    /** Base length, in blocks, of one exploration step. */
    private static final int EXPLORE_STEP = 14;
    /** Blocks the exploration reach grows per exploration round. */
    private static final int EXPLORE_GROWTH = 8;
    private static final double CLAIM_DISTANCE = 3.0;

    private HomeLogic() {
    }

    /**
     * Passing null restores the level's own day/night.
     */
    public static void setNightOverride(@Nullable Boolean night) {
        nightOverride = night;
    }

    public static boolean isNight(Level level) {
        Boolean forced = nightOverride;
        // The volatile field is read once into a local, so a concurrent reset to null cannot be
        // unboxed.
        return forced != null ? forced : level.isDarkOutside();
    }

    /** Is this the head half of a bed? */
    public static boolean isBedHead(BlockState state) {
        // hasProperty guards getValue, which would throw on a bed-tagged block without PART.
        return state.is(BlockTags.BEDS)
                && state.hasProperty(AbstractBedBlock.PART)
                && state.getValue(AbstractBedBlock.PART) == BedPart.HEAD;
    }

    /** The head position of a bed, given either of its blocks. */
    public static BlockPos headOf(BlockPos pos, BlockState state) {
        if (state.hasProperty(AbstractBedBlock.PART)
                && state.getValue(AbstractBedBlock.PART) == BedPart.FOOT) {
            // A foot's FACING points toward its head, one block away.
            return pos.relative(state.getValue(AbstractBedBlock.FACING));
        }
        // A head, or a block without PART, is returned as given.
        return pos;
    }

    /** Is {@code bed} claimed (in this dimension) by another NPC than {@code self}? */
    private static boolean claimedByOther(StoryState story, Identifier self, Level level, BlockPos bed) {
        for (Identifier id : story.npcIds()) {
            if (id.equals(self)) continue;
            NpcState other = story.npc(id);
            if (other.bed().filter(bed::equals).isPresent()
                    && other.home().filter(h -> h.dimension().equals(level.dimension())).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /** Is {@code bed} free for {@code self} to claim and sleep in? */
    private static boolean isFree(StoryState story, Identifier self, ServerLevel level, BlockPos bed) {
        return whyNotFree(story, self, level, bed).isEmpty();
    }

    /**
     * What keeps {@code self} from sleeping in {@code bed} — empty means it can: the chunk must be
     * loaded, the bed's head must be there and unoccupied, no other NPC may have claimed it, and no
     * reservation (home item, another NPC's home structure, {@link StructureHomes#bedDenial}) may
     * deny it.
     */
    public static Optional<Component> whyNotFree(StoryState story, Identifier self, ServerLevel level, BlockPos bed) {
        return whyNotFree(story, self, level, bed, false);
    }

    /**
     * The same check for an invited NPC: instead of other NPCs' home structures, only beds kept
     * for someone in another NPC's home deny.
     */
    public static Optional<Component> whyNotFreeForInvitation(
            StoryState story, Identifier self, ServerLevel level, BlockPos bed
    ) {
        return whyNotFree(story, self, level, bed, true);
    }

    private static Optional<Component> whyNotFree(
            StoryState story, Identifier self, ServerLevel level, BlockPos bed, boolean invited
    ) {
        // Loaded-ness is checked before reading the block, so an unloaded bed reports not_loaded
        // rather than gone.
        if (!level.hasChunkAt(bed)) {
            return Optional.of(Component.translatable("wover.story.bed.not_loaded"));
        }
        BlockState state = level.getBlockState(bed);
        if (!isBedHead(state)) {
            return Optional.of(Component.translatable("wover.story.bed.gone"));
        }
        if (state.getValue(AbstractBedBlock.OCCUPIED)) {
            return Optional.of(Component.translatable("wover.story.bed.occupied"));
        }
        for (Identifier id : story.npcIds()) {
            if (id.equals(self)) continue;
            NpcState other = story.npc(id);
            // The other NPC's home dimension stands for its bed's dimension, so the same
            // coordinates in another dimension do not count.
            if (other.bed().filter(bed::equals).isPresent()
                    && other.home().filter(h -> h.dimension().equals(level.dimension())).isPresent()) {
                return Optional.of(Component.translatable(
                        "wover.story.bed.claimed", NpcKeys.npc(id).name()
                ));
            }
        }
        return reservation(story, self, level, bed, invited);
    }

    /** Is this bed structurally off limits for {@code self} (home item, home structure, structure rules)? */
    static boolean reservedForOthers(StoryState story, Identifier self, ServerLevel level, BlockPos bed) {
        return reservation(story, self, level, bed, false).isPresent();
    }

    /**
     * The reservation chain: a home item reserves the bed for its holder; otherwise, unless
     * invited, another NPC's home structure (tracked or by structure id) denies it; invited NPCs
     * are only denied beds kept for someone in another home. Within the NPC's own home structure,
     * {@link StructureHomes#bedDenial} decides.
     */
    private static Optional<Component> reservation(
            StoryState story, Identifier self, ServerLevel level, BlockPos bed, boolean invited
    ) {
        // A home item has the last word. When it is held by self, the bed is allowed without any
        // structure checks.
        Optional<Identifier> holder = HomeRooms.reservedFor(level, story, bed);
        if (holder.isPresent()) {
            return holder.get().equals(self)
                    ? Optional.empty()
                    : Optional.of(Component.translatable(
                            "wover.story.bed.home_item", NpcKeys.npc(holder.get()).name()
                    ));
        }
        // ownRef comes from the definition and own from tracked state; they are used separately
        // below.
        Optional<ContentRef<Structure>> ownRef = NpcKeys.npc(self).get(level)
                .flatMap(d -> d.home().structure());
        Optional<NpcState.HomeStructure> own = story.existingNpc(self).flatMap(NpcState::homeStructure);
        if (invited) {
            Optional<Identifier> kept = keptInOthersHome(story, self, level, bed, ownRef);
            if (kept.isPresent()) return Optional.of(
                    Component.translatable("wover.story.bed.reserved", NpcKeys.npc(kept.get()).name())
            );
        } else {
            // Another NPC's tracked home structure, unless it is the same box or the structure
            // named by our own home.
            for (Identifier id : story.npcIds()) {
                if (id.equals(self)) continue;
                Optional<NpcState.HomeStructure> theirs = story.npc(id).homeStructure();
                // Beds outside the other NPC's tracked box, or NPCs with none, do not deny.
                if (theirs.isEmpty() || !theirs.get().box().isInside(bed)) continue;
                // A shared box, or a structure our own ref also names, is common ground and does
                // not deny.
                if (own.filter(o -> o.box().equals(theirs.get().box())).isPresent()) continue;
                if (ownRef.isPresent() && names(level, ownRef.get(), theirs.get().structure())) continue;
                return Optional.of(Component.translatable(
                        "wover.story.bed.home_of", NpcKeys.npc(id).name()
                ));
            }
        }
        Registry<NpcDefinition> npcs = level.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY);
        if (!invited) {
            for (var entry : npcs.entrySet()) {
                if (entry.getKey().identifier().equals(self)) continue;
                Optional<ContentRef<Structure>> ref = entry.getValue().home().structure();
                // A home structure identical to our own ref is not another NPC's home.
                if (ref.isEmpty() || ownRef.filter(ref.get()::equals).isPresent()) continue;
                // Structures that our own ref also matches are excluded, so overlapping refs never
                // deny.
                if (level.structureManager()
                        .getStructureWithPieceAt(bed, h -> ref.get().matches(h)
                                && (ownRef.isEmpty() || !ownRef.get().matches(h))).isValid()) {
                    return Optional.of(Component.translatable(
                            "wover.story.bed.home_of", NpcKeys.npc(entry.getKey().identifier()).name()
                    ));
                }
            }
        }
        // Own home structure: its rules decide who may sleep in this bed.
        if (ownRef.isPresent()) {
            StructureStart start = level.structureManager()
                    .getStructureWithPieceAt(bed, h -> ownRef.get().matches(h));
            if (start.isValid()) {
                Identifier structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                        .getKey(start.getStructure());
                // bedDenial names who the bed is kept for. Self means a structure rule bars it;
                // anyone else means it is reserved for them.
                return StructureHomes.bedDenial(
                        level, story, self, NpcKeys.npc(self).get(level).orElse(null),
                        structure, start.getBoundingBox(), bed
                ).map(who -> who.equals(self)
                        ? Component.translatable("wover.story.bed.rule", NpcKeys.npc(self).name())
                        : Component.translatable("wover.story.bed.reserved", NpcKeys.npc(who).name()));
            }
        }
        return Optional.empty();
    }

    /**
     * For whom, if anyone, this bed is kept inside another NPC's home structure (one that is not
     * also our own), as decided by {@link StructureHomes#keptFor}.
     */
    private static Optional<Identifier> keptInOthersHome(
            StoryState story, Identifier self, ServerLevel level, BlockPos bed,
            Optional<ContentRef<Structure>> ownRef
    ) {
        Registry<NpcDefinition> npcs = level.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY);
        for (var entry : npcs.entrySet()) {
            if (entry.getKey().identifier().equals(self)) continue;
            Optional<ContentRef<Structure>> ref = entry.getValue().home().structure();
            if (ref.isEmpty() || ownRef.filter(ref.get()::equals).isPresent()) continue;
            // The same exclusion of our own structure applies here, so only foreign structures are
            // asked.
            StructureStart start = level.structureManager().getStructureWithPieceAt(bed,
                    h -> ref.get().matches(h) && (ownRef.isEmpty() || !ownRef.get().matches(h)));
            if (!start.isValid()) continue;
            Identifier structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                    .getKey(start.getStructure());
            Optional<Identifier> kept = StructureHomes.keptFor(
                    level, story, self, structure, start.getBoundingBox(), bed
            );
            if (kept.isPresent()) return kept;
        }
        return Optional.empty();
    }

    /** Does {@code ref} name {@code structure} (by id, or as a member of its tag)? */
    static boolean names(ServerLevel level, ContentRef<Structure> ref, Identifier structure) {
        // A plain ref compares ids. For a tag, a structure id missing from the registry gives
        // false.
        if (!ref.tag()) return ref.id().equals(structure);
        return level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .get(ResourceKey.create(Registries.STRUCTURE, structure))
                .filter(ref::matches).isPresent();
    }

    /** Is {@code bed} a free bed for {@code self} (by its absolute position)? */
    public static boolean isFreeBed(StoryState story, Identifier self, ServerLevel level, BlockPos bed) {
        return isFree(story, self, level, bed);
    }

    /** Bed POIs in loaded chunks within the SQUARE box of {@code radius} around {@code center}, X/Z only. */
    private static Stream<PoiRecord> bedsInSquare(
            ServerLevel level, BlockPos center, int radius, PoiManager.Occupancy occupancy
    ) {
        PoiManager pois = level.getPoiManager();
        // floorDiv(radius, 16) + 1 chunks each way covers a centre that is not on a chunk edge.
        // Example: radius 24 gives ±2 chunks, a 5×5 area. Unloaded chunks are skipped before their
        // POIs are read, so a scan never loads chunks.
        return ChunkPos.rangeClosed(ChunkPos.containing(center), Math.floorDiv(radius, 16) + 1)
                .filter(chunk -> level.hasChunk(chunk.x(), chunk.z()))
                .flatMap(chunk -> pois.getInChunk(p -> p.is(PoiTypes.HOME), chunk, occupancy))
                .filter(record -> Math.abs(record.getPos().getX() - center.getX()) <= radius
                        && Math.abs(record.getPos().getZ() - center.getZ()) <= radius);
    }

    /** Bed POIs within {@code radius} blocks of {@code center}. */
    static Stream<PoiRecord> bedsInRange(
            ServerLevel level, BlockPos center, int radius, PoiManager.Occupancy occupancy
    ) {
        // The squared radius is computed in double so large radii cannot overflow int. distSqr is
        // 3D, so height counts against the radius.
        double reach = (double) radius * radius;
        return bedsInSquare(level, center, radius, occupancy)
                .filter(record -> record.getPos().distSqr(center) <= reach);
    }

    /**
     * Bed POIs in the square box of {@code reach} around {@code center} that are either within
     * {@code reach} blocks of it or at most {@code min(reach, 16)} blocks above or below it.
     */
    static Stream<PoiRecord> bedsAround(
            ServerLevel level, BlockPos center, int reach, PoiManager.Occupancy occupancy
    ) {
        // The result is a square column: anything within the sphere, or within min(reach, 16)
        // blocks vertically. Example: with reach 24, a bed 20 blocks off in both X and Z at the
        // same height passes by height, and a bed 20 blocks straight up passes by distance.
        double range = (double) reach * reach;
        int up = Math.min(reach, 16);
        return bedsInSquare(level, center, reach, occupancy)
                .filter(record -> record.getPos().distSqr(center) <= range
                        || Math.abs(record.getPos().getY() - center.getY()) <= up);
    }

    /** The closest FREE bed for {@code self} within {@code radius} of {@code home}, or empty. */
    public static Optional<BlockPos> findFreeBed(ServerLevel level, Identifier self, BlockPos home, int radius) {
        StoryState story = StoryState.get(level.getServer());
        return bedsInRange(level, home, radius, PoiManager.Occupancy.ANY)
                .map(PoiRecord::getPos)
                .filter(pos -> isFree(story, self, level, pos))
                .min(Comparator.comparingDouble((BlockPos p) -> p.distSqr(home))
                        .thenComparing(Comparator.naturalOrder()));
    }

    /**
     * The free bed an NPC uses for its HOME — its search box is the home radius plus the bed
     * margin. Nearest free bed within the box, closest to {@code home} first.
     */
    public static Optional<BlockPos> findBedForHome(
            ServerLevel level, Identifier self, BlockPos home, int homeRadius
    ) {
        StoryState story = StoryState.get(level.getServer());
        return bedsAround(level, home, homeRadius + BED_MARGIN, PoiManager.Occupancy.ANY)
                .map(PoiRecord::getPos)
                .filter(pos -> isFree(story, self, level, pos))
                .min(Comparator.comparingDouble((BlockPos p) -> p.distSqr(home))
                        .thenComparing(Comparator.naturalOrder()));
    }

    /** In plain words, why this NPC does not have a bed. */
    public static String noBedReason(
            ServerLevel level, Identifier self, Optional<NpcDefinition> def, BlockPos home
    ) {
        if (def.isPresent() && def.get().isNomad()) return "this character is a nomad and has no bed";
        if (def.isPresent() && !def.get().home().sleeps()) return "this character does not sleep";
        // Without a definition, a home radius of 16 is assumed.
        int radius = def.map(NpcLifecycle::homeRadius).orElse(16);
        StoryState story = StoryState.get(level.getServer());
        List<BlockPos> beds = bedsAround(level, home, radius + BED_MARGIN, PoiManager.Occupancy.ANY)
                .map(PoiRecord::getPos)
                .toList();
        long free = beds.stream().filter(pos -> isFree(story, self, level, pos)).count();
        if (free > 0) {
            return "a free bed is within " + (radius + BED_MARGIN)
                    + " blocks, it is claimed at the next look (every ~5 s)";
        }
        if (!beds.isEmpty()) {
            return "none within " + (radius + BED_MARGIN)
                    + " blocks of home is free (" + beds.size() + " bed(s) there are taken or occupied)";
        }
        return "none within " + (radius + BED_MARGIN) + " blocks of home (no bed in the loaded chunks)";
    }

    /** First contact: remember home permanently. A nomad has no home. */
    public static void ensureHome(StoryNpc npc, ServerLevel level, NpcKey key, NpcState state) {
        // A remembered home is never overwritten here.
        if (state.home().isPresent()) return;
        if (key.get(level).map(NpcDefinition::isNomad).orElse(false)) return;
        // The NPC's own home position is preferred; otherwise where it stands at first contact.
        state.setHome(level.dimension(), npc.hasHome() ? npc.getHomePosition() : npc.blockPosition());
        StoryFingerprints.touch(level);
    }

    /**
     * Per-tick housekeeping for a settled, spawned NPC: keep the bed, get up at dawn / on leaving.
     * Drives {@link StructureHomes#tick} first.
     */
    public static void tick(StoryNpc npc, ServerLevel level, NpcKey key, NpcState state) {
        Optional<NpcDefinition> def = key.get(level);
        if (def.isEmpty()) return;
        // StructureHomes.tick runs for every NPC with a definition, sleeper or not.
        StructureHomes.tick(npc, level, key, state, def.get());

        boolean sleeps = def.get().sleepsAtHome();
        // This runs before the sleeps check, so a non-sleeper that is somehow asleep is still
        // woken.
        if (npc.isSleeping() && (!sleeps || !isNight(level) || state.bed().isEmpty())) {
            npc.stopSleeping(); // dawn, not a sleeper, or lost the bed
        }
        if (!sleeps) return; // this NPC does not sleep at home
        Optional<NpcState.Home> home = state.home().filter(h -> h.dimension().equals(level.dimension()));
        if (home.isEmpty()) return; // away from their dimension: sleep (and claim) when they return

        if (state.bed().isPresent()) {
            // Validation runs on homeAge 7, 47, 87, and so on. The claim look runs on 13, 113, and
            // so on, which is also a seek recheck tick (13 mod 20).
            if (npc.homeAge() % VALIDATE_INTERVAL == 7) {
                validate(level, key, state);
            }
            npc.resetSeeking(); // settled: drop the home search
        } else {
            // The claim look is skipped while asleep.
            if (npc.homeAge() % CLAIM_INTERVAL == 13 && !npc.isSleeping()) {
                Optional<BlockPos> bed = findBedForHome(
                        level, key.key().identifier(), home.get().pos(), NpcLifecycle.homeRadius(def.get())
                );
                if (bed.isPresent()) {
                    claim(level, key, state, bed.get(), null);
                    npc.resetSeeking(); // the search ends here
                } else if (def.get().home().seek()) {
                    npc.noteFailedSearch();
                }
            }
            // Still no bed: widen the search by walking.
            if (def.get().home().seek() && state.bed().isEmpty()) {
                seek(npc, level, key, state, def.get(), home.get().pos());
            }
        }
    }

    /**
     * The distance from home the search may currently walk within: the home radius plus
     * {@link #BED_MARGIN}, plus {@link #EXPLORE_GROWTH} per exploration round, capped at the seek
     * radius (at least 1).
     */
    public static int allowedReach(int homeRadius, int seekRadius, int explored) {
        // Example: home radius 16, seek radius 64: explored 0 gives 16 + 8 + 8 = 32, explored 2
        // gives 48, explored 5 gives 72, capped to 64. A seek radius of 0 or less gives 1.
        return Math.min(Math.max(seekRadius, 1), homeRadius + BED_MARGIN + EXPLORE_GROWTH * (explored + 1));
    }

    /**
     * The home search: walk to a freshly-found free bed — and if it is still free on arrival,
     * move in there. When nothing is free, step to exploration targets (clamped to the reach)
     * until a bed turns up or the explorations are spent.
     */
    private static void seek(
            StoryNpc npc, ServerLevel level, NpcKey key, NpcState state, NpcDefinition def, BlockPos home
    ) {
        if (!npc.isSeeking()) {
            // Not searching: drop any leftover target.
            if (npc.seekTarget().isPresent()) npc.setSeekTarget(null, false);
            return;
        }
        if (npc.isSleeping() || !npc.canSleepNow()) return; // asleep, or not allowed to sleep now
        int radius = NpcLifecycle.homeRadius(def);
        Optional<BlockPos> target = npc.seekTarget();
        if (target.isPresent()) {
            if (npc.seekTargetIsBed()) {
                boolean there = reached(npc, target.get());
                // While travelling between rechecks the target is trusted; otherwise it must still be free.
                if (!there && npc.homeAge() % SEEK_RECHECK_INTERVAL != 13
                        || isFreeForSeeker(key.key().identifier(), level, target.get())) {
                    // Reaching this with there == true means the first clause was false, so
                    // isFreeForSeeker just passed: the bed is free at the moment of moving in.
                    if (there) {
                        relocate(level, key, state, target.get(), npc);
                    } else if (npc.seekTimedOut()) {
                        // Rejected beds are skipped by findSeekBed, so the NPC does not keep
                        // heading for a bed it cannot reach.
                        npc.rejectBed(target.get()); // stuck without reaching it: stop trying THIS bed
                        npc.setSeekTarget(null, false);
                    }
                } else {
                    npc.setSeekTarget(null, false);
                }
            } else {
                // While exploring, a bed found on a recheck tick replaces the exploration target
                // at once.
                if (npc.homeAge() % SEEK_RECHECK_INTERVAL == 13
                        && findSeekBed(level, key.key().identifier(), npc, home,
                        radius, def.home().seekRadius()).map(bed -> {
                            npc.setSeekTarget(bed, true);
                            return true;
                        }).orElse(false)) return; // a bed appeared: head for it
                // A finished or stuck exploration step is dropped; the next recheck tick picks a
                // bed or a new step.
                if (reached(npc, target.get()) || npc.seekTimedOut()) npc.setSeekTarget(null, false);
            }
            return;
        }
        if (npc.homeAge() % SEEK_RECHECK_INTERVAL != 13) return;
        Optional<BlockPos> bed = findSeekBed(level, key.key().identifier(), npc, home, radius, def.home().seekRadius());
        if (bed.isPresent()) {
            npc.setSeekTarget(bed.get(), true);
            return;
        }
        // Nothing: explore. The reach widens with each exploration round.
        if (npc.explorations() >= 12) {
            // Exploration spent: pause (findBedForHome keeps checking every claim interval).
            npc.pauseSeeking();
            return;
        }
        int reach = allowedReach(radius, def.home().seekRadius(), npc.explorations());
        Optional<BlockPos> next = nextPlace(level, npc, home, reach);
        // The round counts even when no spot was found, so the 12-round cap is always reached.
        npc.noteExploration();
        next.ifPresent(pos -> npc.setSeekTarget(pos, false)); // no spot: the exploration still counts
    }

    /** Right there: horizontally close and roughly level with the spot. */
    private static boolean reached(StoryNpc npc, BlockPos pos) {
        double dx = npc.getX() - (pos.getX() + 0.5);
        double dz = npc.getZ() - (pos.getZ() + 0.5);
        // The 9.0 is 3 blocks squared, measured from the block centre; the NPC may also be up to 2
        // blocks above or below.
        return dx * dx + dz * dz <= 9.0 && Math.abs(npc.getY() - pos.getY()) <= 2.0;
    }

    /** A random step from where the NPC stands, no further than {@code reach} from home. */
    private static Optional<BlockPos> nextPlace(ServerLevel level, StoryNpc npc, BlockPos home, int reach) {
        StandingSpots.Terrain terrain = StandingSpots.terrainOf(level);
        for (int i = 0; i < 16; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // The step is 0.6 to 1.2 times EXPLORE_STEP, so between 8.4 and 16.8 blocks.
            double step = EXPLORE_STEP * (0.6 + level.getRandom().nextDouble() * 0.6);
            BlockPos target = npc.blockPosition().offset(
                    (int) Math.round(Math.cos(angle) * step), 0, (int) Math.round(Math.sin(angle) * step)
            );
            if (target.distSqr(home) > (double) reach * reach) continue; // never wander beyond the reach
            Optional<BlockPos> spot = StandingSpots.find(terrain, target, 3, 8);
            // The reach is checked again because the found spot can lie away from the raw target.
            if (spot.isPresent() && spot.get().distSqr(home) <= (double) reach * reach) return spot;
        }
        // All 16 tries fell outside the reach or found no spot.
        return Optional.empty();
    }

    /** The free bed closest to the NPC within {@code seekRadius} of {@code home}, not rejected earlier. */
    private static Optional<BlockPos> findSeekBed(
            ServerLevel level, Identifier self, StoryNpc npc, BlockPos home, int homeRadius, int seekRadius
    ) {
        BlockPos at = npc.blockPosition();
        StoryState story = StoryState.get(level.getServer());
        // The search box is centred on the NPC, not on home, but every bed must still lie within
        // seekRadius of home. HAS_SPACE skips beds whose POI is already taken.
        return bedsAround(level, at, homeRadius + BED_MARGIN, PoiManager.Occupancy.HAS_SPACE)
                .map(PoiRecord::getPos)
                .filter(pos -> pos.distSqr(home) <= (double) seekRadius * seekRadius)
                .filter(pos -> !npc.isRejected(pos) && isFree(story, self, level, pos))
                .min(Comparator.comparingDouble((BlockPos p) -> p.distSqr(at))
                        .thenComparing(Comparator.naturalOrder()));
    }

    /** Free for {@code self} AND the bed's POI is not occupied. */
    private static boolean isFreeForSeeker(Identifier self, ServerLevel level, BlockPos bed) {
        StoryState story = StoryState.get(level.getServer());
        if (!isFree(story, self, level, bed)) return false;
        // This also rejects a bed whose home POI is occupied even though the block's OCCUPIED flag
        // is not set.
        return level.getPoiManager()
                .getInChunk(p -> p.is(PoiTypes.HOME), ChunkPos.containing(bed), PoiManager.Occupancy.IS_OCCUPIED)
                .noneMatch(record -> record.getPos().equals(bed));
    }

    /** The NEW home is the bed the seeking NPC reached: home, bed and the NPC's home position move together. */
    private static void relocate(ServerLevel level, NpcKey key, NpcState state, BlockPos bed, StoryNpc npc) {
        // Home, the body's home and the bed are set before claim, which reacts if the NPC was
        // homeless.
        state.setHome(level.dimension(), bed);
        StoryFingerprints.touch(level);
        npc.setHome(bed);
        claim(level, key, state, bed, null);
        // Record when the home moved (overworld game time).
        state.remember(de.seltavel.wover.story.api.MemoryScope.WORLD, null, MEMORY_HOME_MOVED_AT,
                de.seltavel.wover.story.api.MemoryValue.of((int) level.getServer().overworld().getGameTime()));
        npc.resetSeeking(); // the search ends here
    }

    /** Make the NPC homeless if its remembered bed is gone. Returns whether the bed survived. */
    public static boolean validate(ServerLevel level, NpcKey key, NpcState state) {
        Optional<BlockPos> bed = state.bed();
        // A bed in an unloaded chunk counts as surviving until it can be looked at.
        if (bed.isEmpty() || !level.hasChunkAt(bed.get())) return true; // unloaded: nothing to judge
        if (isBedHead(level.getBlockState(bed.get()))) return true;
        // No breaker is known here, so nearby players become suspects.
        becomeHomeless(level.getServer(), key, state, null);
        return false;
    }

    /**
     * The bed the NPC should sleep in RIGHT NOW (at night, when it may sleep), or empty: its own
     * bed in its home dimension, loaded, still a bed and not occupied by someone else.
     */
    public static Optional<BlockPos> bedToSleepIn(StoryNpc npc) {
        if (!(npc.level() instanceof ServerLevel level) || !isNight(level) || !npc.canSleepNow()) {
            return Optional.empty();
        }
        MinecraftServer server = level.getServer();
        Optional<NpcKey> key = npc.character();
        if (key.isEmpty() || !npc.isBound(server)) return Optional.empty();
        NpcState state = key.get().state(server);
        if (state.bed().isEmpty() || state.home().filter(h -> h.dimension().equals(level.dimension())).isEmpty()) {
            return Optional.empty();
        }
        // Only NPCs that sleep at home use a bed.
        if (!key.get().get(level).map(NpcDefinition::sleepsAtHome).orElse(false)) return Optional.empty();
        BlockPos bed = state.bed().get();
        if (!level.hasChunkAt(bed)) return Optional.empty(); // not our concern until we can look at it
        BlockState bedState = level.getBlockState(bed);
        if (!isBedHead(bedState)) return Optional.empty();
        // An occupied bed is still returned while this NPC is asleep, so it is not told to leave
        // while lying in it.
        return !bedState.getValue(AbstractBedBlock.OCCUPIED) || npc.isSleeping()
                ? Optional.of(bed) : Optional.empty();
    }

    /**
     * Bind {@code bed} as the NPC's bed. If the NPC was homeless or the bed was offered, it
     * reacts. An offered bed carries the new-bed relationship bonus, unless {@link #offerGuard}
     * withholds it.
     */
    public static void claim(ServerLevel level, NpcKey key, NpcState state, BlockPos bed, @Nullable ServerPlayer offeredBy) {
        MinecraftServer server = level.getServer();
        // While a home quest runs, the bed does not count as the player's offer.
        if (offeredBy != null && HomeRooms.questRunning(server, key.key().identifier())) {
            offeredBy = null;
        }
        // Read before the forget below clears home_lost; otherwise a homeless NPC would never
        // react to getting a bed.
        boolean wasHomeless = state.memory(de.seltavel.wover.story.api.MemoryScope.WORLD, null, MEMORY_HOME_LOST)
                .isPresent();
        state.setBed(Optional.of(bed));
        state.forget(de.seltavel.wover.story.api.MemoryScope.WORLD, null, MEMORY_HOME_LOST);
        StoryFingerprints.touch(level);
        BedLabels.changed(level, bed, key.name());
        Withheld withheld = Withheld.NONE;
        if (offeredBy != null) {
            de.seltavel.wover.story.api.NpcDefinition.Home home = key.get(level)
                    .map(de.seltavel.wover.story.api.NpcDefinition::home)
                    .orElse(de.seltavel.wover.story.api.NpcDefinition.Home.DEFAULT);
            long now = server.overworld().getGameTime();
            // The guard runs before offer_bonus_at is written, so this offer cannot put itself on
            // cooldown.
            withheld = offerGuard(state, offeredBy.getUUID(), now, home.offerBonusCooldown());
            // Start the repeat-bonus cooldown only when a bonus is actually paid.
            if (withheld == Withheld.NONE && home.offerBonus() > 0) {
                state.remember(
                        de.seltavel.wover.story.api.MemoryScope.PLAYER, offeredBy.getUUID(),
                        MEMORY_OFFER_BONUS_AT, de.seltavel.wover.story.api.MemoryValue.of((int) now)
                );
            }
            // A non-positive bonus applies regardless of the guard.
            if (withheld == Withheld.NONE || home.offerBonus() <= 0) {
                addRelationship(state, offeredBy, home.offerBonus(),
                        de.seltavel.wover.story.api.RelationshipReasons.NEW_BED);
            }
        }
        // A bed found by the NPC itself, while not homeless, is bound silently.
        if (!wasHomeless && offeredBy == null) return;
        // If the suspicious reaction does not fire, the normal thanks still play.
        if (withheld.suspicious() && StorySpeech.react(
                server, key, "suspicious", offeredBy
        )) {
            return; // the suspicious reaction replaces the thanks
        }
        StorySpeech.react(server, key, "home_found", offeredBy);
    }

    /** Why an offered bed's new-bed bonus is withheld. */
    public enum Withheld {
        /**
         * Blame and suspicion make the NPC react suspiciously. A repeat loss or a cooldown
         * withholds the bonus silently.
         */
        NONE(false), BLAMED(true), SUSPECTED(true), LOST_AGAIN(false), COOLDOWN(false);

        private final boolean suspicious;

        Withheld(boolean suspicious) {
            this.suspicious = suspicious;
        }

        /** Whether the NPC reacts suspiciously to the offer. */
        public boolean suspicious() {
            return suspicious;
        }
    }

    /**
     * What withholds {@code player}'s new-bed bonus for this offered bed: blame or suspicion for
     * the last bed loss, a bed lost again within the loss window, or the repeat-bonus cooldown.
     *
     * @param cooldown the repeat window in ticks; -1 disables repeats outright, 0 pays every offer
     */
    public static Withheld offerGuard(NpcState state, UUID player, long now, long cooldown) {
        Optional<de.seltavel.wover.story.api.MemoryValue> lostAt = state.memory(
                de.seltavel.wover.story.api.MemoryScope.WORLD, null, MEMORY_HOME_LOST_AT
        );
        if (lostAt.isPresent()) {
            // Blame counts only when its stored tick equals the current home_lost_at.
            // becomeHomeless writes both from the same (int) now, so blame from an earlier loss no
            // longer matches once the bed is lost again.
            if (state.memory(de.seltavel.wover.story.api.MemoryScope.PLAYER, player, MEMORY_BED_BLAME)
                    .filter(lostAt.get()::equals).isPresent()) {
                return Withheld.BLAMED;
            }
            if (state.memory(de.seltavel.wover.story.api.MemoryScope.PLAYER, player, MEMORY_BED_SUSPECT)
                    .filter(lostAt.get()::equals).isPresent()) {
                return Withheld.SUSPECTED;
            }
        }
        // A repeat loss withholds the bonus from every player, not only the one to blame.
        if (state.memory(de.seltavel.wover.story.api.MemoryScope.WORLD, null, MEMORY_HOME_LOST_AGAIN).isPresent()) {
            return Withheld.LOST_AGAIN;
        }
        Optional<de.seltavel.wover.story.api.MemoryValue> paid = state.memory(
                de.seltavel.wover.story.api.MemoryScope.PLAYER, player, MEMORY_OFFER_BONUS_AT
        );
        // cooldown -1 withholds forever after the first paid bonus. With 0, now - last < 0 never
        // holds, so every offer pays. The now >= last check means a stored tick later than now
        // gives no cooldown. Example: cooldown 24000, paid at 1000: now 20000 gives COOLDOWN, now
        // 25000 gives NONE. A stored value that is not an Int is ignored.
        if (paid.isPresent() && paid.get() instanceof de.seltavel.wover.story.api.MemoryValue.Int last
                && (cooldown == -1L
                    || (now >= last.value() && now - last.value() < cooldown))) {
            return Withheld.COOLDOWN;
        }
        return Withheld.NONE;
    }

    /**
     * Lose the current bed. A known breaker is blamed and loses relationship; otherwise nearby
     * players are remembered as suspects.
     */
    public static void becomeHomeless(
            MinecraftServer server, NpcKey key, NpcState state, @Nullable ServerPlayer breaker
    ) {
        Optional<BlockPos> bed = state.bed();
        if (bed.isEmpty()) return;
        // While a home quest runs, nobody is blamed or suspected for the loss.
        boolean quiet = HomeRooms.questRunning(server, key.key().identifier());
        // In quiet mode the breaker is dropped, and the suspect branch below is skipped too.
        if (quiet) breaker = null;
        // With the home dimension unloaded there are no definition values: the window defaults to
        // 168000, the penalty to -10, and no suspects are taken and no label is updated.
        ServerLevel homeLevel = state.home().map(h -> server.getLevel(h.dimension())).orElse(null);
        Optional<de.seltavel.wover.story.api.NpcDefinition.Home> settings = homeLevel == null
                ? Optional.empty() // the home dimension is not loaded: no definition values
                : key.get(homeLevel).map(de.seltavel.wover.story.api.NpcDefinition::home);
        long now = server.overworld().getGameTime();
        Optional<de.seltavel.wover.story.api.MemoryValue> before = state.memory(
                de.seltavel.wover.story.api.MemoryScope.WORLD, null, MEMORY_HOME_LOST_AT
        );
        long cooldown = settings.map(de.seltavel.wover.story.api.NpcDefinition.Home::bedLossWindow)
                .orElse(168000L);
        // This must run before home_lost_at is overwritten below. Example with the default window
        // of 168000 ticks: lost at 1000 and again at 100000 sets home_lost_again; a loss at 200000
        // clears it.
        if (before.isPresent() && before.get() instanceof de.seltavel.wover.story.api.MemoryValue.Int last
                && now >= last.value() && now - last.value() < cooldown) {
            // Lost again within the window.
            state.remember(de.seltavel.wover.story.api.MemoryScope.WORLD, null, MEMORY_HOME_LOST_AGAIN,
                    de.seltavel.wover.story.api.MemoryValue.of(true));
        } else {
            state.forget(de.seltavel.wover.story.api.MemoryScope.WORLD, null, MEMORY_HOME_LOST_AGAIN);
        }
        state.setBed(Optional.empty());
        state.remember(de.seltavel.wover.story.api.MemoryScope.WORLD, null, MEMORY_HOME_LOST,
                de.seltavel.wover.story.api.MemoryValue.of(true));
        // The same (int) now is stored as blame and suspect below; offerGuard matches them to this
        // value by equality.
        state.remember(de.seltavel.wover.story.api.MemoryScope.WORLD, null, MEMORY_HOME_LOST_AT,
                de.seltavel.wover.story.api.MemoryValue.of((int) now));

        if (breaker != null) {
            // The breaker is remembered, blamed and loses relationship.
            state.remember(de.seltavel.wover.story.api.MemoryScope.WORLD, null, MEMORY_BED_BROKEN_BY,
                    de.seltavel.wover.story.api.MemoryValue.of(breaker.getUUID().toString()));
            state.remember(de.seltavel.wover.story.api.MemoryScope.PLAYER, breaker.getUUID(), MEMORY_BED_BLAME,
                    de.seltavel.wover.story.api.MemoryValue.of((int) now));
            int penalty = settings.map(de.seltavel.wover.story.api.NpcDefinition.Home::breakPenalty).orElse(-10);
            addRelationship(state, breaker, penalty,
                    de.seltavel.wover.story.api.RelationshipReasons.BED_BROKEN);
        } else if (homeLevel != null && !quiet) {
            // Unknown cause: nearby players become suspects, unless they are currently allowed
            // to hurt the NPC.
            for (ServerPlayer suspect : Blame.suspects(server, homeLevel.dimension(), bed.get())) {
                // Players currently allowed to hurt the NPC are never made suspects.
                if (!state.isHurtAllowed(suspect.getUUID(), now)) {
                    state.remember(de.seltavel.wover.story.api.MemoryScope.PLAYER, suspect.getUUID(), MEMORY_BED_SUSPECT,
                            de.seltavel.wover.story.api.MemoryValue.of((int) now));
                }
            }
        }
        if (homeLevel != null) BedLabels.changed(homeLevel, bed.get(), null);

        // Wake the NPC if it was asleep.
        key.entity(server).ifPresent(body -> {
            if (body.isSleeping()) body.stopSleeping();
        });
        NpcLifecycle.announce(server, key, NpcLifecycle.Event.HOME_LOST, breaker);
        StorySpeech.react(server, key, "home_lost", breaker);
    }

    /**
     * Only players the NPC has met are changed, and an amount of 0 is ignored.
     */
    private static void addRelationship(
            NpcState state, ServerPlayer player, int amount, Component reason
    ) {
        // Only players the NPC has met gain or lose relationship.
        if (amount != 0 && state.hasMet(player.getUUID())) {
            state.addRelationship(player.getUUID(), amount, reason);
        }
    }

    /**
     * Move an NPC's HOME: to the player, to a given position, to a free bed near the player, or
     * into the room of its placed home item (taking that bed from any other NPC). Nomads never move.
     *
     * @return whether the move happened (false: unavailable, nomad, no free bed, no placed home
     *         item, or unloaded dimension); nothing changes on false
     */
    public static boolean moveHome(
            MinecraftServer server, ResourceKey<NpcDefinition> npc,
            de.seltavel.wover.story.api.HomeTarget to,
            ServerPlayer player, Optional<Identifier> cause
    ) {
        NpcKey key = NpcKeys.npc(npc.identifier());
        NpcState state = key.state(server);
        if (!state.isAvailable() || !(player.level() instanceof ServerLevel here)) return false;
        // A nomad has no home to move.
        if (key.get(here).map(NpcDefinition::isNomad).orElse(false)) return false;
        ResourceKey<Level> dimension = here.dimension();
        BlockPos pos = player.blockPosition();
        Optional<BlockPos> bed = Optional.empty();
        switch (to) {
            case de.seltavel.wover.story.api.HomeTarget.AtPlayer ap -> {}
            case de.seltavel.wover.story.api.HomeTarget.At at -> {
                // Without a dimension, the player's own is kept.
                dimension = at.dimension().orElse(dimension);
                pos = at.pos();
            }
            case de.seltavel.wover.story.api.HomeTarget.BedNearPlayer near -> {
                // The search is in the player's level around the player, so the new home is in the
                // player's dimension.
                bed = findFreeBed(here, npc.identifier(), pos, near.radius());
                if (bed.isEmpty()) return false;
                pos = bed.get();
            }
            case de.seltavel.wover.story.api.HomeTarget.HomeItem hi -> {
                Optional<HomeRooms.Placed> placed = HomeRooms.placed(server, npc.identifier());
                ServerLevel itemLevel = placed.map(p -> server.getLevel(p.dimension())).orElse(null);
                // A missing placed item, or an unloaded dimension for it, fails before any state
                // changes.
                if (itemLevel == null) return false;
                dimension = itemLevel.dimension();
                pos = placed.get().pos();
                // With no bed in the item's room, home becomes the item position with no bed;
                // moveTo still releases the old bed.
                bed = HomeRooms.bedFor(itemLevel, npc.identifier(), placed.get());
                if (bed.isPresent()) {
                    pos = bed.get();
                    // The bed is taken from whoever held it before.
                    takeFromOthers(server, itemLevel, npc.identifier(), pos);
                }
            }
        }
        ServerLevel target = server.getLevel(dimension);
        if (target == null) return false;
        // Only a home-item move counts as moving in and probes a walking path.
        moveTo(server, key, state, target, pos, bed, cause, to instanceof de.seltavel.wover.story.api.HomeTarget.HomeItem);
        return true;
    }

    /** Move the NPC's home into {@code bed} and claim it, ending its homelessness. */
    public static void moveToBed(
            MinecraftServer server, NpcKey key, NpcState state, ServerLevel level, BlockPos bed
    ) {
        // Forgetting home_lost first makes claim see a NPC that was not homeless. With no offerer
        // it then binds the bed without a home_found reaction.
        state.forget(de.seltavel.wover.story.api.MemoryScope.WORLD, null, MEMORY_HOME_LOST);
        moveTo(server, key, state, level, bed, Optional.of(bed), Optional.empty(), true);
    }

    /**
     * The shared move: the old bed is released, home and the new bed are set together, the move is
     * remembered with its cause, and the NPC's body is sent to the new home — walking there when
     * moving in and a path exists, otherwise migrating.
     */
    private static void moveTo(
            MinecraftServer server, NpcKey key, NpcState state, ServerLevel target,
            BlockPos pos, Optional<BlockPos> bed, Optional<Identifier> cause, boolean moveIn
    ) {
        // Release the old bed and its label.
        state.bed().ifPresent(old -> {
            // The old label is cleared in the old home's dimension, which must happen before
            // setHome below replaces the home.
            state.setBed(Optional.empty());
            state.home()
                    .map(h -> server.getLevel(h.dimension()))
                    .ifPresent(level -> BedLabels.changed(level, old, null));
        });
        state.setHome(target.dimension(), pos);
        StoryFingerprints.touch(target);
        // claim runs after setHome, so the NPC's home is already in the target dimension when its
        // label is written.
        bed.ifPresent(b -> claim(target, key, state, b, null));
        state.remember(de.seltavel.wover.story.api.MemoryScope.WORLD, null, MEMORY_HOME_MOVED_AT,
                de.seltavel.wover.story.api.MemoryValue.of((int) server.overworld().getGameTime()), cause);
        BlockPos home = pos;
        key.entity(server).ifPresent(body -> {
            if (body.isSleeping()) body.stopSleeping();
            // The body only takes the new home position when it stands in the target level.
            if (body.level() == target) body.setHome(home);
            if (moveIn) {
                // Walk in only if the new home can be reached; otherwise migrate.
                body.getNavigation().stop();
                Path path = body.level() == target
                        ? body.getNavigation().createPath(home, 1) : null;
                body.getNavigation().stop(); // only probe the path; do not start walking it
                if (path != null && path.canReach()) {
                    // Without a downed setting, teleporting home defaults to true.
                    body.returnHome(key.get(target)
                            .flatMap(NpcDefinition::downed)
                            .map(d -> d.teleportHome()).orElse(true));
                } else {
                    body.migrateHome();
                }
            } else {
                body.returnHome(key.get(target).flatMap(NpcDefinition::downed)
                        .map(d -> d.teleportHome()).orElse(true));
            }
        });
    }

    /** Clear {@code bed} from every other NPC in this dimension that holds it. */
    private static void takeFromOthers(MinecraftServer server, ServerLevel level, Identifier owner, BlockPos bed) {
        StoryState story = StoryState.get(server);
        // A copy is iterated, so changes to the NPC set during the loop do not affect it.
        for (Identifier id : List.copyOf(story.npcIds())) {
            if (id.equals(owner)) continue;
            NpcState other = story.npc(id);
            if (other.bed().filter(bed::equals).isEmpty()) continue;
            if (other.home().filter(h -> h.dimension().equals(level.dimension())).isEmpty()) continue;
            other.setBed(Optional.empty());
            StoryFingerprints.touch(level);
            NpcKeys.npc(id).entity(server).ifPresent(body -> {
                if (body.isSleeping()) body.stopSleeping();
                body.resetSeeking();
            });
        }
    }

    /** Move the character into its home item's room: {@link #moveHome} to {@code HomeItem}. */
    public static boolean migrate(MinecraftServer server, Identifier npc, ServerPlayer player) {
        return moveHome(
                server, ResourceKey.create(NpcRegistry.NPC_REGISTRY, npc),
                de.seltavel.wover.story.api.HomeTarget.HomeItem.INSTANCE, player,
                HomeRooms.questId(server, npc)
        );
    }

    /** A player broke a block: if it is a bed, whoever slept there loses it. */
    public static void onBlockBroken(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        if (!state.is(BlockTags.BEDS)) return;
        // The foot is mapped to the head, which is the position stored as an NPC's bed.
        bedGone(level, headOf(pos, state), player);
    }

    /** A bed was destroyed by an explosion: blame goes to the explosion's culprit, if any. */
    public static void onBedExploded(ServerLevel level, BlockPos pos, BlockState state, Explosion explosion) {
        if (!state.is(BlockTags.BEDS)) return;
        bedGone(level, headOf(pos, state), Blame.explosionCulprit(explosion));
    }

    /** Both break paths end here, on the head block of a bed. */
    public static void bedGone(ServerLevel level, BlockPos head, @Nullable ServerPlayer breaker) {
        MinecraftServer server = level.getServer();
        StoryState story = StoryState.get(server);
        // A copy is iterated because becomeHomeless triggers announcements and reactions during
        // the loop.
        for (Identifier id : List.copyOf(story.npcIds())) {
            NpcState state = story.npc(id);
            if (state.bed().filter(head::equals).isEmpty()) continue;
            if (state.home().filter(h -> h.dimension().equals(level.dimension())).isEmpty()) continue;
            becomeHomeless(server, NpcKeys.npc(id), state, breaker);
        }
    }

    /**
     * Bed placement: an NPC who lost their bed claims this one. The nearest living, bedless,
     * homeless claimant in this dimension that sleeps at home, whose home radius covers the bed
     * and for whom the bed is free, gets it as the player's offer.
     *
     * @return whether the bed was claimed
     */
    public static boolean onBedPlaced(ServerLevel level, ServerPlayer player, BlockPos head) {
        MinecraftServer server = level.getServer();
        StoryState story = StoryState.get(server);
        Identifier best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Identifier id : story.npcIds()) {
            NpcState state = story.npc(id);
            // Only alive, bedless NPCs that remember losing a bed are candidates; an NPC that
            // never had a bed is not.
            if (state.status() != de.seltavel.wover.story.api.NpcStatus.ALIVE || state.bed().isPresent()
                    || state.memory(de.seltavel.wover.story.api.MemoryScope.WORLD, null, MEMORY_HOME_LOST).isEmpty()) {
                continue;
            }
            Optional<NpcState.Home> home = state.home()
                    .filter(h -> h.dimension().equals(level.dimension()));
            if (home.isEmpty()) continue;
            Optional<NpcDefinition> def = NpcKeys.npc(id).get(level);
            if (def.isEmpty() || !def.get().sleepsAtHome()) continue;
            int radius = NpcLifecycle.homeRadius(def.get());
            double distance = head.distSqr(home.get().pos());
            if (distance > (double) radius * radius) continue;
            // The strict comparison keeps the first NPC met on equal distances. The costlier free
            // check runs last.
            if (distance >= bestDistance) continue;
            if (!isFree(story, id, level, head)) continue;
            best = id;
            bestDistance = distance;
        }
        if (best == null) return false;
        // The placing player counts as the offerer, so the new-bed bonus and reactions apply.
        claim(level, NpcKeys.npc(best), story.npc(best), head, player);
        return true;
    }
}
