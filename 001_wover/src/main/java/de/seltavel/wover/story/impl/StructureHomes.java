package de.seltavel.wover.story.impl;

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
 * Home by structure: a character whose definition names a structure adopts the nearest instance of it,
 * taking a bed in it when it sleeps at home and a standing spot otherwise.
 *
 * <p>
 * The claim is retried lazily while the character is alive and awake, because the structure may not
 * be found or loaded yet when the character first needs it.
 */
@ApiStatus.Internal
public final class StructureHomes {
    /**
     * upper bound for the search radius of a standing spot
     */
    private static final int MAX_REACH = 12;
    /**
     * bounding boxes with more blocks than this are not scanned for beds
     */
    private static final long MAX_SCAN = 400_000L;

    private StructureHomes() {
    }

    /**
     * Whether this character is still waiting for a structure to name an adoptive home.
     */
    public static boolean pending(NpcDefinition definition, NpcState state) {
        // Nomads are never pending, even when their definition names a structure.
        return definition.home().structure().isPresent()
                && !definition.isNomad() && state.homeStructure().isEmpty();
    }

    /**
     * Claims the nearest instance of the character's home structure, starting from {@code from}.
     * Returns whether the character has a home structure afterwards.
     */
    public static boolean claim(
            ServerLevel level, NpcKey key, NpcState state, NpcDefinition def,
            BlockPos from, @Nullable StoryNpc body
    ) {
        if (!pending(def, state)) {
            // Not pending: reports whether a structure was already adopted, so repeated calls are
            // harmless.
            return state.homeStructure().isPresent();
        }
        ContentRef<Structure> ref = def.home().structure().orElseThrow();
        Optional<Shrines.Start> start = Shrines.nearestStart(level, ref, from);
        if (start.isEmpty()) {
            return false;
        }
        return claimAt(level, key, state, def, start.get().structure(), start.get().box(), body);
    }

    /**
     * Claims the known structure instance {@code box} of type {@code structure}: a bed when the
     * character sleeps at home and one is free, a standing spot otherwise. {@code body}, when it is in
     * {@code level}, gets its home updated as well.
     */
    public static boolean claimAt(
            ServerLevel level, NpcKey key, NpcState state, NpcDefinition def,
            Identifier structure, BoundingBox box, @Nullable StoryNpc body
    ) {
        if (!pending(def, state)) {
            return state.homeStructure().isPresent();
        }
        Identifier self = key.key().identifier();
        // only a character that sleeps at home takes a bed
        Optional<BlockPos> bed = def.sleepsAtHome() ? bedIn(level, self, def, structure, box) : Optional.empty();
        // A character that sleeps at home but finds no free bed still adopts the structure through
        // a standing spot.
        Optional<BlockPos> spot = bed.isPresent() ? bed : standingIn(level, box);
        if (spot.isEmpty()) {
            return false;
        }
        state.setHome(level.dimension(), spot.get());
        state.setHomeStructure(Optional.of(new NpcState.HomeStructure(structure, box)));
        StoryFingerprints.touch(level);
        // Runs after the home and structure are stored in the state; a standing spot claims
        // nothing.
        bed.ifPresent(b -> HomeLogic.claim(level, key, state, b, null));
        // A body in another level is left alone; the stored state alone carries the new home.
        if (body != null && body.level() == level) {
            body.setHome(spot.get());
        }
        return true;
    }

    public static void tick(StoryNpc npc, ServerLevel level, NpcKey key, NpcState state, NpcDefinition def) {
        if (!pending(def, state) || state.status() != NpcStatus.ALIVE) {
            return;
        }
        // retry once every 100 ticks while awake
        if (npc.homeAge() % 100 == 29 && !npc.isSleeping()) {
            if (claim(level, key, state, def, npc.blockPosition(), npc)) {
                // With no downed section the character teleports home.
                npc.returnHome(def.downed().map(NpcDefinition.Downed::teleportHome).orElse(true));
            }
        }
    }

    /**
     * A free bed in {@code box} without a bed rule: the one nearest to the centre.
     */
    static Optional<BlockPos> bedIn(ServerLevel level, Identifier self, BoundingBox box) {
        // With no definition and no structure the default rule applies, and bedDenied never defers
        // to peers, because its peer check needs a structure.
        return bedIn(level, self, null, null, box);
    }

    /**
     * The rule-aware survey: the bed heads in {@code box} that are free and not {@link #bedDenied
     * denied}, picked by the rule of {@code def}.
     *
     * @param def nullable: without a definition the default rule applies
     */
    static Optional<BlockPos> bedIn(
            ServerLevel level, Identifier self, @Nullable NpcDefinition def,
            @Nullable Identifier structure, BoundingBox box
    ) {
        StoryState story = StoryState.get(level.getServer());
        HomeBed rule = ruleOf(def);
        List<BlockPos> free = new ArrayList<>();
        for (BlockPos bed : bedHeads(level, box)) {
            if (HomeLogic.isFreeBed(story, self, level, bed)
                    && !bedDenied(level, story, self, def, structure, box, bed)) {
                free.add(bed);
            }
        }
        if (free.isEmpty()) {
            return Optional.empty();
        }
        BlockPos centre = box.getCenter();
        Comparator<BlockPos> tie = Comparator.naturalOrder();
        // with an offset, the free bed nearest to the target point wins
        if (rule.offset().isPresent()) {
            BlockPos target = offsetPoint(rule, box);
            // Ties on distance fall back to the natural BlockPos order, so the choice does not
            // depend on the scan order.
            return free.stream().min(Comparator.comparingDouble((BlockPos p) -> p.distSqr(target)).thenComparing(tie));
        }
        // otherwise the rule's pick decides: farthest from or nearest to the centre
        if (rule.pick() == HomeBed.Pick.FARTHEST_FROM_CENTER) {
            return free.stream().max(Comparator.comparingDouble((BlockPos p) -> p.distSqr(centre))
                    .thenComparing(tie.reversed()));
        }
        return free.stream().min(Comparator.comparingDouble((BlockPos p) -> p.distSqr(centre)).thenComparing(tie));
    }

    private static HomeBed ruleOf(@Nullable NpcDefinition def) {
        return def == null ? HomeBed.DEFAULT : def.home().bed().orElse(HomeBed.DEFAULT);
    }

    /**
     * The rule's target point: its `offset`, measured from the structure's minimum corner.
     */
    private static BlockPos offsetPoint(HomeBed rule, BoundingBox box) {
        BlockPos o = rule.offset().orElse(BlockPos.ZERO);
        // For example, min corner (100, 64, 200) and offset (3, 1, -2) give (103, 65, 198). The
        // point may lie outside the box.
        return new BlockPos(box.minX() + o.getX(), box.minY() + o.getY(), box.minZ() + o.getZ());
    }

    /**
     * Every bed head in the bounding box. Empty when the box is too large to scan; columns in chunks
     * that are not loaded are skipped.
     */
    static List<BlockPos> bedHeads(ServerLevel level, BoundingBox box) {
        List<BlockPos> found = new ArrayList<>();
        // Multiplied as longs so large spans cannot overflow int. A box of 100 × 40 × 100 =
        // 400,000 blocks is still scanned.
        if ((long) box.getXSpan() * (long) box.getYSpan() * (long) box.getZSpan() > MAX_SCAN) {
            return found;
        }
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                // The shift floors, so x = -1 falls in chunk -1; dividing by 16 would give 0.
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    continue;
                }
                // Clamped to the level's height, so a box reaching past the build limits reads no
                // positions outside the level.
                for (int y = Math.max(box.minY(), level.getMinY()); y <= Math.min(box.maxY(), level.getMaxY()); y++) {
                    at.set(x, y, z);
                    if (HomeLogic.isBedHead(level.getBlockState(at))) {
                        found.add(at.immutable());
                    }
                }
            }
        }
        return found;
    }

    /**
     * Whether this bed is off the table for {@code self}: either its own rule does not match the bed,
     * or - when its rule is not explicit - another character with an explicit rule for the same
     * structure, not yet bedded elsewhere, wants it (any matching bed without an offset, the matching
     * bed nearest to its offset point otherwise).
     */
    public static boolean bedDenied(
            ServerLevel level, StoryState story, Identifier self, @Nullable NpcDefinition def,
            @Nullable Identifier structure, BoundingBox box, BlockPos bed
    ) {
        HomeBed own = ruleOf(def);
        BlockState state = level.getBlockState(bed);
        if (!own.matches(state)) {
            // our own rule rejects this bed
            return true;
        }
        // without an explicit rule of our own, leave beds to peers whose explicit rule targets
        // this structure
        if (!own.explicit() && structure != null) {
            Registry<NpcDefinition> npcs = level.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY);
            for (Map.Entry<ResourceKey<NpcDefinition>, NpcDefinition> entry : npcs.entrySet()) {
                Identifier id = entry.getKey().identifier();
                NpcDefinition peer = entry.getValue();
                if (id.equals(self) || peer.isNomad() || !peer.sleepsAtHome()) {
                    continue;
                }
                HomeBed rule = peer.home().bed().orElse(HomeBed.DEFAULT);
                // A peer counts only with an explicit rule, a home structure naming this one, and
                // a rule that accepts this bed.
                if (!rule.explicit()
                        || peer.home().structure().isEmpty() || !rule.matches(state)
                        || !HomeLogic.names(level, peer.home().structure().get(), structure)) {
                    continue;
                }
                Optional<NpcState> theirs = story.existingNpc(id);
                // A peer with no state yet still counts as wanting a bed here.
                if (theirs.isPresent() && (theirs.get().bed().isPresent()
                        || theirs.get().homeStructure().filter(h -> !h.box().equals(box)).isPresent())) {
                    // already bedded, or housed in another instance of the structure
                    continue;
                }
                // Without an offset the peer could take any matching bed, so every such bed is
                // kept from us.
                if (rule.offset().isEmpty()) {
                    return true;
                }
                BlockPos target = offsetPoint(rule, box);
                // The peer's nearest bed is taken among all matching beds in the box, free or not.
                // The box is rescanned for each such peer.
                Optional<BlockPos> nearest = bedHeads(level, box).stream()
                        .filter(b -> rule.matches(level.getBlockState(b)))
                        .min(Comparator.comparingDouble((BlockPos p) -> p.distSqr(target))
                                .thenComparing(Comparator.naturalOrder()));
                if (nearest.filter(bed::equals).isPresent()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A standing spot inside {@code box}, searched around its centre.
     */
    static Optional<BlockPos> standingIn(ServerLevel level, BoundingBox box) {
        // Half the larger horizontal span, kept between 2 and 12: a span of 30 gives 12 and a span
        // of 3 gives 2.
        int reach = Math.max(2, Math.min(MAX_REACH, Math.max(box.getXSpan(), box.getZSpan()) / 2));
        return StandingSpots.find(
                        StandingSpots.terrainOf(level), box.getCenter(), reach, Math.max(2, box.getYSpan()))
                .filter(p -> p.getX() >= box.minX() && p.getX() <= box.maxX()
                        && p.getZ() >= box.minZ() && p.getZ() <= box.maxZ())
                // one block below the box is still accepted
                .filter(p -> p.getY() >= box.minY() - 1 && p.getY() <= box.maxY());
    }

    /**
     * Describes the character's home structure, or the one it is still waiting for, including the bed
     * rule when there is one.
     */
    public static Optional<String> describe(Optional<NpcDefinition> def, NpcState state) {
        Optional<NpcState.HomeStructure> taken = state.homeStructure();
        if (taken.isPresent()) {
            BoundingBox box = taken.get().box();
            // False when the stored home position lies outside the adopted box, for example after
            // the home was changed later.
            boolean inside = state.home().filter(h -> box.isInside(h.pos())).isPresent();
            Optional<HomeBed> rule = def.flatMap(d -> d.home().bed());
            // Without a definition the character is assumed to sleep at home.
            boolean sleeps = def.map(NpcDefinition::sleepsAtHome).orElse(true);
            String noBed = sleeps && inside && state.bed().isEmpty()
                    ? " - no free bed" + rule.map(r -> " that fits the rule").orElse("")
                    + " in it: stands on the ground, no bed of its own" : "";
            return Optional.of("  home structure: " + taken.get().structure()
                    + " at " + box.getCenter().toShortString()
                    + (inside ? "" : " (the home has moved away from it)")
                    + noBed
                    + rule.map(StructureHomes::bedRule).orElse(""));
        }
        return def.flatMap(d -> d.home().structure())
                .map(ref -> "  home structure: " + ref + " (not found or not loaded yet, tried every ~5 s)"
                        + def.flatMap(d -> d.home().bed()).map(b -> bedRule(b)).orElse(""));
    }

    private static String bedRule(HomeBed rule) {
        StringBuilder out = new StringBuilder(", bed rule:");
        rule.color().ifPresent(c -> out.append(" color=").append(c.getName()));
        rule.beds().ifPresent(b -> out.append(" beds=").append(b));
        rule.offset().ifPresent(o -> out.append(" offset=").append(o.toShortString()));
        out.append(" pick=").append(rule.pick().getSerializedName());
        return out.toString();
    }
}
