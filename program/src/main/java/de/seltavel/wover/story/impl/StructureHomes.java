package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.ContentRef;
import de.seltavel.wover.story.api.HomeBed;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryFingerprints;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.spawn.StandingSpots;
import de.seltavel.wover.structure.api.processors.SignTextProcessor;
import de.seltavel.wover.structure.api.processors.StructureSigns;
import de.seltavel.wover.core.api.text.TextPools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Hands an NPC a home inside a structure named by its definition: a free bed
 * that fits its bed rule, or, without one, a standing spot inside the
 * structure's bounds.
 */
@ApiStatus.Internal
public final class StructureHomes {
    /// Upper bound for how far from the structure centre a standing spot is
    /// searched.
    private static final int MAX_REACH = 12;

    /// Structures with a larger volume than this are not scanned for beds.
    private static final long MAX_SCAN = 400_000L;

    private StructureHomes() {
    }

    /// Whether the NPC still has to find its home structure: the definition
    /// names one, the NPC is no nomad and has not claimed a structure yet.
    public static boolean pending(NpcDefinition definition, NpcState state) {
        // Returns false for nomads, for definitions without a home structure, and once a structure
        // has been claimed.
        return definition.home().structure().isPresent()
                && !definition.isNomad()
                && state.homeStructure().isEmpty();
    }

    /**
     * Looks for the nearest start of the home structure from {@code from} and
     * claims a home in it.
     *
     * @return whether the NPC has a home structure afterwards.
     */
    public static boolean claim(
            ServerLevel level,
            NpcKey key,
            NpcState state,
            NpcDefinition def,
            BlockPos from,
            @Nullable StoryNpc body
    ) {
        // When nothing is pending, report whether a structure was claimed earlier. Nomads and
        // definitions without a structure get false unless the state already has one.
        if (!pending(def, state)) return state.homeStructure().isPresent();
        ContentRef<Structure> ref = def.home().structure().orElseThrow();
        Optional<Shrines.Start> start = Shrines.nearestStart(level, ref, from);
        // No start found leaves the state untouched; tick tries again later.
        if (start.isEmpty()) return false;
        return claimAt(level, key, state, def, start.get().structure(), start.get().box(), body);
    }

    /**
     * Claims a home in the given structure start: a free fitting bed if the
     * NPC sleeps at home, otherwise a standing spot inside the box. Also writes
     * the home's signs.
     *
     * @return whether the NPC has a home structure afterwards.
     */
    public static boolean claimAt(
            ServerLevel level,
            NpcKey key,
            NpcState state,
            NpcDefinition def,
            Identifier structure,
            BoundingBox box,
            @Nullable StoryNpc body
    ) {
        // Repeated because claimAt is public and may be called without going through claim.
        if (!pending(def, state)) return state.homeStructure().isPresent();

        Identifier self = key.key().identifier();
        // Only NPCs that sleep at home look for a bed; the others go straight to a standing spot.
        Optional<BlockPos> bed = def.sleepsAtHome()
                ? bedIn(level, self, def, structure, box)
                : Optional.empty();
        Optional<BlockPos> spot = bed.isPresent() ? bed : standingIn(level, box);
        // Neither a bed nor a standing spot: nothing is written, and the NPC stays pending.
        if (spot.isEmpty()) return false;

        // The home is set before the home structure. Once the structure is set, pending turns
        // false and later calls stop here.
        state.setHome(level.dimension(), spot.get());
        state.setHomeStructure(Optional.of(new NpcState.HomeStructure(structure, box)));
        StoryFingerprints.touch(level);

        writeSigns(level, self, def, box);
        // A bed is claimed only when one was found; a standing spot is not claimed.
        bed.ifPresent(b -> HomeLogic.claim(level, key, state, b, null));
        //Keep a loaded body in this level in sync with the new home.
        if (body != null && body.level() == level) body.setHome(spot.get());
        return true;
    }

    /**
     * Writes the definition's home signs into the structure, with text rolled
     * stably from the world seed, the NPC id and the box corner.
     */
    private static void writeSigns(
            ServerLevel level,
            Identifier self,
            NpcDefinition def,
            BoundingBox box
    ) {
        if (def.home().signs().isEmpty()) return;
        // Same world, same NPC and same box always roll the same text. The box corner passed below
        // keeps two copies of the structure apart.
        long seed = level.getSeed() ^ self.hashCode();
        for (SignTextProcessor.Entry entry : def.home().signs()) {
            int written = StructureSigns.write(
                    level, box, entry,
                    pool -> TextPools.stableRoll(
                            seed, pool, box.minX(), box.minY(), box.minZ()
                    )
            );
            LibWoverStory.C.LOG.debug(
                    "{} wrote the sign {} of its home {} times",
                    self, entry.key(), written
            );
        }
    }

    /**
     * Until its home structure is found, a living, awake NPC tries once every
     * 100 home ticks to claim one near where it stands, and returns home on
     * success.
     */
    public static void tick(
            StoryNpc npc,
            ServerLevel level,
            NpcKey key,
            NpcState state,
            NpcDefinition def
    ) {
        if (!pending(def, state)) return;
        if (state.status() != NpcStatus.ALIVE) return;
        // Runs once every 100 home ticks, when the age is 29, 129, 229 and so on, and never while
        // sleeping.
        if (npc.homeAge() % 100 != 29 || npc.isSleeping()) return;

        if (claim(level, key, state, def, npc.blockPosition(), npc)) {
            // Without a downed setting the NPC is teleported home.
            npc.returnHome(def.downed().map(NpcDefinition.Downed::teleportHome).orElse(true));
        }
    }

    /**
     * A free bed in the structure, using the default bed rule.
     */
    static Optional<BlockPos> bedIn(ServerLevel level, Identifier self, BoundingBox box) {
        // Without a definition or structure, the default rule applies and no bed is checked for
        // being kept for another NPC.
        return bedIn(level, self, null, null, box);
    }

    /**
     * A free bed in the structure that fits the NPC's bed rule and is not kept
     * for another NPC. Picks the bed nearest to the rule's offset if it has
     * one, otherwise the one nearest to the centre, or farthest from it for
     * {@link HomeBed.Pick#FARTHEST_FROM_CENTER}. Ties go by position order.
     */
    static Optional<BlockPos> bedIn(
            ServerLevel level,
            Identifier self,
            @Nullable NpcDefinition def,
            @Nullable Identifier structure,
            BoundingBox box
    ) {
        StoryState story = StoryState.get(level.getServer());
        HomeBed rule = ruleOf(def);
        List<BlockPos> free = new ArrayList<>();
        for (BlockPos bed : bedHeads(level, box)) {
            if (!HomeLogic.isFreeBed(story, self, level, bed)) continue;
            if (bedDenied(level, story, self, def, structure, box, bed)) continue;
            free.add(bed);
        }
        if (free.isEmpty()) return Optional.empty();
        BlockPos centre = box.getCenter();
        // Breaks equal distances by position, so the same set of beds always yields the same pick.
        Comparator<BlockPos> tie = Comparator.naturalOrder();
        // An offset takes precedence over the pick setting.
        if (rule.offset().isPresent()) {
            BlockPos target = offsetPoint(rule, box);
            return free.stream().min(Comparator
                    .comparingDouble((BlockPos p) -> p.distSqr(target))
                    .thenComparing(tie));
        }
        // max with the reversed tie order still lets the lowest position win among equal
        // distances, as in the other two branches.
        if (rule.pick() == HomeBed.Pick.FARTHEST_FROM_CENTER) {
            return free.stream().max(Comparator
                    .comparingDouble((BlockPos p) -> p.distSqr(centre))
                    .thenComparing(tie.reversed()));
        }
        return free.stream().min(Comparator
                .comparingDouble((BlockPos p) -> p.distSqr(centre))
                .thenComparing(tie));
    }

    /// The NPC's bed rule, or the default one without a definition.
    private static HomeBed ruleOf(@Nullable NpcDefinition def) {
        return def == null ? HomeBed.DEFAULT : def.home().bed().orElse(HomeBed.DEFAULT);
    }

    private static BlockPos offsetPoint(HomeBed rule, BoundingBox box) {
        BlockPos o = rule.offset().orElse(BlockPos.ZERO);
        // The offset is relative to the box's minimum corner, not its centre. Example: min corner
        // (100, 64, -20) plus offset (3, 1, 2) gives (103, 65, -18).
        return new BlockPos(box.minX() + o.getX(), box.minY() + o.getY(), box.minZ() + o.getZ());
    }

    /**
     * Every bed head in the bounding box, found through {@link LoadedBlocks};
     * nothing for boxes with more than {@link #MAX_SCAN} blocks.
     */
    static List<BlockPos> bedHeads(ServerLevel level, BoundingBox box) {
        List<BlockPos> found = new ArrayList<>();
        // The first factor is cast to long so the product is computed in long, not int. Example:
        // 80×20×80 = 128,000 is scanned; 100×50×100 = 500,000 is skipped.
        long volume = (long) box.getXSpan() * box.getYSpan() * box.getZSpan();
        if (volume > MAX_SCAN) return found;
        LoadedBlocks.find(level, box, HomeLogic::isBedHead, found::add);
        return found;
    }

    /**
     * Whether the bed is denied to this NPC, see
     * {@link #bedDenial(ServerLevel, StoryState, Identifier, NpcDefinition, Identifier, BoundingBox, BlockPos)}.
     */
    public static boolean bedDenied(
            ServerLevel level,
            StoryState story,
            Identifier self,
            @Nullable NpcDefinition def,
            @Nullable Identifier structure,
            BoundingBox box,
            BlockPos bed
    ) {
        return bedDenial(level, story, self, def, structure, box, bed).isPresent();
    }

    /**
     * Who the bed is denied for: the NPC itself if the bed does not fit its
     * own rule, or the NPC the bed is kept for.
     */
    public static Optional<Identifier> bedDenial(
            ServerLevel level,
            StoryState story,
            Identifier self,
            @Nullable NpcDefinition def,
            @Nullable Identifier structure,
            BoundingBox box,
            BlockPos bed
    ) {
        HomeBed own = ruleOf(def);
        BlockState state = level.getBlockState(bed);
        // A bed the NPC's own rule rejects is denied to the NPC itself.
        if (!own.matches(state)) return Optional.of(self);
        //Only NPCs without an explicit rule of their own yield beds to others.
        if (!own.explicit() && structure != null) {
            return keptFor(level, story, self, structure, box, bed);
        }
        return Optional.empty();
    }

    /**
     * The other NPC this bed is kept for: one that sleeps at home, has an
     * explicit bed rule matching the bed, names this structure as its home,
     * and has neither a bed nor a home in another structure box yet.
     */
    public static Optional<Identifier> keptFor(
            ServerLevel level,
            StoryState story,
            Identifier self,
            Identifier structure,
            BoundingBox box,
            BlockPos bed
    ) {
        BlockState state = level.getBlockState(bed);
        Registry<NpcDefinition> npcs = level.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY);
        for (Map.Entry<ResourceKey<NpcDefinition>, NpcDefinition> entry : npcs.entrySet()) {
            Identifier id = entry.getKey().identifier();
            NpcDefinition peer = entry.getValue();
            // Skips the asking NPC, nomads, and NPCs that never sleep at home.
            if (id.equals(self) || peer.isNomad() || !peer.sleepsAtHome()) continue;
            HomeBed rule = peer.home().bed().orElse(HomeBed.DEFAULT);
            if (!rule.explicit() || peer.home().structure().isEmpty()) continue;
            if (!rule.matches(state)) continue;
            if (!HomeLogic.names(level, peer.home().structure().get(), structure)) continue;
            Optional<NpcState> theirs = story.existingNpc(id);
            // An NPC without a state yet is still counted, so beds are kept for NPCs that have not
            // appeared.
            if (theirs.isPresent()) {
                if (theirs.get().bed().isPresent()) continue;
                // Claiming this same box does not release the bed; only a home in another box
                // does.
                if (theirs.get().homeStructure().filter(h -> !h.box().equals(box)).isPresent()) continue;
            }
            //Without an offset, every fitting bed is kept.
            if (rule.offset().isEmpty()) return Optional.of(id);
            //With an offset, only the fitting bed nearest to it is kept; ties go by position order.
            BlockPos target = offsetPoint(rule, box);
            // Uses the same distance and position tie order as bedIn. The NPC that would pick this
            // bed there is the one it is kept for.
            Optional<BlockPos> nearest = bedHeads(level, box).stream()
                    .filter(b -> rule.matches(level.getBlockState(b)))
                    .min(Comparator
                            .comparingDouble((BlockPos p) -> p.distSqr(target))
                            .thenComparing(Comparator.naturalOrder()));
            if (nearest.filter(bed::equals).isPresent()) return Optional.of(id);
        }
        // The first matching peer found is returned; later matches are not checked.
        return Optional.empty();
    }

    static Optional<BlockPos> standingIn(ServerLevel level, BoundingBox box) {
        //Only spots within the structure's bounds count.
        int reach = Math.max(2, Math.min(MAX_REACH, Math.max(box.getXSpan(), box.getZSpan()) / 2));
        return StandingSpots.find(
                        StandingSpots.terrainOf(level), box.getCenter(), reach, Math.max(2, box.getYSpan())
                )
                .filter(p -> p.getX() >= box.minX() && p.getX() <= box.maxX())
                .filter(p -> p.getZ() >= box.minZ() && p.getZ() <= box.maxZ())
                .filter(p -> p.getY() >= box.minY() - 1 && p.getY() <= box.maxY());
    }

    /**
     * For the npc info: the claimed home structure, or the one still searched for.
     */
    public static Optional<String> describe(Optional<NpcDefinition> def, NpcState state) {
        Optional<NpcState.HomeStructure> taken = state.homeStructure();
        if (taken.isPresent()) {
            BoundingBox box = taken.get().box();
            // The home can move out of the structure; the text below then says so.
            boolean inside = state.home().filter(h -> box.isInside(h.pos())).isPresent();
            Optional<HomeBed> rule = def.flatMap(d -> d.home().bed());
            //The NPC sleeps at home and its home lies in the structure, but it got no bed there.
            boolean sleeps = def.map(NpcDefinition::sleepsAtHome).orElse(true);
            String noBed = sleeps && inside && state.bed().isEmpty()
                    ? " - no free bed"
                    + rule.map(r -> " that fits the rule").orElse("")
                    + " in it: stands on the ground, no bed of its own"
                    : "";
            return Optional.of("  home structure: " + taken.get().structure()
                    + " at " + box.getCenter().toShortString()
                    + (inside ? "" : " (the home has moved away from it)")
                    + noBed
                    + rule.map(StructureHomes::bedRule).orElse(""));
        }
        // Empty when there is no definition or it names no home structure.
        return def.flatMap(d -> d.home().structure())
                .map(ref -> "  home structure: " + ref
                        + " (not found or not loaded yet, tried every ~5 s)"
                        + def.flatMap(d -> d.home().bed()).map(b -> bedRule(b)).orElse(""));
    }

    /**
     * Lists only the fields the rule sets; the pick is always shown.
     */
    private static String bedRule(HomeBed rule) {
        StringBuilder out = new StringBuilder(", bed rule:");
        rule.color().ifPresent(c -> out.append(" color=").append(c.getName()));
        rule.beds().ifPresent(b -> out.append(" beds=").append(b));
        rule.offset().ifPresent(o -> out.append(" offset=").append(o.toShortString()));
        out.append(" pick=").append(rule.pick().getSerializedName());
        return out.toString();
    }

}
