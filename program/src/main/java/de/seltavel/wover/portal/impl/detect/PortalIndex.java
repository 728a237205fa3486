package de.seltavel.wover.portal.impl.detect;

import de.seltavel.wover.block.api.classify.Classifications;
import de.seltavel.wover.entrypoint.LibWoverPortal;
import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.PortalKinds;
import de.seltavel.wover.portal.api.PortalRegistry;
import de.seltavel.wover.portal.api.WoverPortalBlock;
import de.seltavel.wover.portal.api.shape.PortalOrientation;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * An immutable, reference-swapped snapshot of every {@link PortalRuntime}, plus
 * the per-block index that makes break/place/fluid lookups (the hot path)
 * O(1)-ish.
 *
 * <p>{@link #current()} never returns null and never throws; before the first
 * rebuild (or after {@link #clear()}) it is the empty index. Use {@code current}
 * from any thread without locking.
 */
public final class PortalIndex {
    private static final PortalRuntime[] NONE = new PortalRuntime[0];
    private static final PortalIndex EMPTY = new PortalIndex(new Reference2ObjectOpenHashMap<>(), NONE);

    private static volatile PortalIndex current = EMPTY;

    private final Reference2ObjectOpenHashMap<Block, PortalRuntime[]> byFrameBlock;
    private final PortalRuntime[] all;
    private final PortalRuntime[] horizontal;
    private final int horizontalReach;

    private PortalIndex(Reference2ObjectOpenHashMap<Block, PortalRuntime[]> byFrameBlock, PortalRuntime[] all) {
        this.byFrameBlock = byFrameBlock;
        this.all = all;

        List<PortalRuntime> h = new ArrayList<>();
        int reach = 0;
        for (PortalRuntime r : all) {
            if (r.axes[0] == Direction.Axis.Y) {
                h.add(r);
                // Only horizontal portals count. Both extents are taken, so a 3 x 5 fill and a 5 x
                // 3 fill both give a reach of 5.
                reach = Math.max(reach, Math.max(r.fillMaxA(Direction.Axis.Y), r.fillMaxB(Direction.Axis.Y)));
            }
        }
        this.horizontal = h.toArray(NONE);
        this.horizontalReach = reach;
    }

    /** The horizontal (ground) portals. */
    public PortalRuntime[] horizontal() {
        return horizontal;
    }

    /** The largest fill extent of any horizontal portal. */
    public int horizontalReach() {
        return horizontalReach;
    }

    public static PortalIndex current() {
        return current;
    }

    public boolean isEmpty() {
        // This checks the frame-block map, not all(), so portals whose frame and keystone sets are
        // all empty leave the index empty.
        return byFrameBlock.isEmpty();
    }

    /** Portals that could involve this block as frame or keystone (or null). */
    @Nullable
    public PortalRuntime[] forBlock(Block block) {
        return byFrameBlock.get(block);
    }

    /** {@code true} if the block could be part of some portal's structure. */
    public boolean isFrameLike(BlockState state) {
        return byFrameBlock.containsKey(state.getBlock());
    }

    /** Every portal, sorted by priority descending then id. */
    public PortalRuntime[] all() {
        return all;
    }

    /** The runtime built from a given Definition (or {@code null}). */
    @Nullable
    public PortalRuntime runtimeOf(PortalDefinition definition) {
        for (PortalRuntime r : all) {
            // This is identity: it matches only the definition instance that was installed, not an
            // equal copy.
            if (r.definition == definition) return r;
        }
        return null;
    }

    /** The runtime for a portal id (or {@code null}). */
    @Nullable
    public PortalRuntime find(ResourceKey<PortalDefinition> key) {
        for (PortalRuntime r : all) {
            if (r.key.equals(key)) return r;
        }
        return null;
    }

    /** Rebuild the index from the portal registry. */
    public static void rebuild(HolderLookup.Provider registries) {
        List<Entry> entries = new ArrayList<>();
        registries.lookup(PortalRegistry.PORTAL_REGISTRY).ifPresent(lookup ->
                lookup.listElements().forEach(h -> entries.add(new Entry(h.key(), h.value()))));
        install(entries);
    }

    public record Entry(ResourceKey<PortalDefinition> key, PortalDefinition definition) {}

    /**
     * Install from a concrete list. Sorts by priority desc, then id, assigns
     * {@code rank} in that order.
     */
    public static synchronized void install(List<Entry> entries) {
        List<Entry> sorted = new ArrayList<>(entries);
        // Priority is negated so higher priorities sort first. Ties fall back to the id string, so
        // the order does not depend on registry iteration.
        sorted.sort(Comparator.<Entry>comparingInt(e -> -e.definition().priority())
                .thenComparing(e -> e.key().identifier().toString()));

        List<PortalRuntime> runtimes = new ArrayList<>();
        for (Entry e : sorted) {
            // The rank is the count of portals already kept, so skipped entries use no rank and
            // ranks run 0..n-1, equal to each portal's position in all().
            PortalRuntime r = create(e, runtimes.size());
            if (r != null) runtimes.add(r);
        }

        Map<Block, List<PortalRuntime>> frames = new HashMap<>();
        Map<WoverPortalBlock, List<PortalRuntime>> byPortal = new HashMap<>();
        for (PortalRuntime r : runtimes) {
            for (Block b : r.frameLikeBlocks) {
                // A block shared by several portals maps to all of them. Runtimes are visited in
                // rank order, so each array from forBlock is in priority order too.
                frames.computeIfAbsent(b, k -> new ArrayList<>()).add(r);
            }
            byPortal.computeIfAbsent(r.portalBlock, k -> new ArrayList<>()).add(r);
        }

        Reference2ObjectOpenHashMap<Block, PortalRuntime[]> map = new Reference2ObjectOpenHashMap<>();
        frames.forEach((b, l) -> map.put(b, l.toArray(NONE)));

        // A portal_block with no surviving definition is fail-safe "not a portal".
        for (Block b : BuiltInRegistries.BLOCK) {
            // Only blocks absent from byPortal are reset here. The rest are overwritten below, so
            // no definition from an earlier install survives.
            if (b instanceof WoverPortalBlock wb && !byPortal.containsKey(wb)) {
                wb.setDefinitions(new PortalDefinition[0]);
                wb.setFrameBlocks(null);
            }
        }
        // Each portal block gets its definitions and an identity-based set of
        // all frame-like blocks of its portals.
        byPortal.forEach((wb, list) -> {
            PortalDefinition[] defs = new PortalDefinition[list.size()];
            Set<Block> guard = new ReferenceOpenHashSet<>();
            for (int i = 0; i < defs.length; i++) {
                defs[i] = list.get(i).definition;
                guard.addAll(list.get(i).frameLikeBlocks);
            }
            wb.setDefinitions(defs);
            wb.setFrameBlocks(guard);
        });

        // The index is fully built and the portal blocks already updated before this single
        // volatile write, so readers of current() without a lock get either the whole previous
        // index or the whole new one.
        current = new PortalIndex(map, runtimes.toArray(NONE));

        // This counts only the portals that passed the checks in create.
        LibWoverPortal.C.LOG.info("Portal index: " + runtimes.size() + " portal(s), " + map.size()
                                  + " frame block(s)");
    }

    /** Drop everything (e.g. server stopping). */
    public static synchronized void clear() {
        for (Block b : BuiltInRegistries.BLOCK) {
            if (b instanceof WoverPortalBlock wb) {
                wb.setDefinitions(new PortalDefinition[0]);
                wb.setFrameBlocks(null);
            }
        }
        current = EMPTY;
    }

    @Nullable
    private static PortalRuntime create(Entry e, int rank) {
        PortalDefinition d = e.definition();
        String id = e.key().identifier().toString();

        if (!(d.portalBlock().getBlock() instanceof WoverPortalBlock wb)) {
            LibWoverPortal.C.LOG.error("Portal " + id + " is skipped: its portal_block "
                                       + d.portalBlock().getBlock()
                                       + " is not a block of the Kind wover:technical/portal (a WoverPortalBlock)");
            return null;
        }
        // A portal_block classified with another Kind cannot host a portal.
        var classification = Classifications.of(wb);
        // A block with no classification passes. Only a present classification of a different Kind
        // rejects it.
        if (classification.isPresent() && classification.get().kind() != PortalKinds.PORTAL) {
            LibWoverPortal.C.LOG.error("Portal " + id + " is skipped: its portal_block " + wb
                                       + " has the Kind " + classification.get().kind()
                                       + " instead of wover:technical/portal");
            return null;
        }
        // A vertical portal needs both horizontal axes, a horizontal one the Y axis.
        for (Direction.Axis axis : d.orientation() == PortalOrientation.VERTICAL
                ? new Direction.Axis[] {Direction.Axis.X, Direction.Axis.Z}
                : new Direction.Axis[] {Direction.Axis.Y}) {
            // A vertical portal is rejected unless both X and Z are allowed.
            if (!wb.axes().allows(axis)) {
                LibWoverPortal.C.LOG.error("Portal " + id + " is skipped: it is " + d.orientation()
                                           + " but its portal_block " + wb
                                           + " cannot have the axis " + axis
                                           + " (axes: " + wb.axes() + ")");
                return null;
            }
        }

        Set<Block> frame = blocks(d.frame());
        // No keystone gives an empty set, so frame-like blocks equal the frame blocks.
        Set<Block> keystone = d.keystone().map(PortalIndex::blocks).orElseGet(ReferenceOpenHashSet::new);
        if (frame.isEmpty()) {
            LibWoverPortal.C.LOG.warn("Portal " + id + " has an empty frame (a tag without entries?)");
        }

        // Null is kept on purpose: the runtime then falls back to its default interior test.
        Set<Block> interior = d.interior().map(PortalIndex::blocks).orElse(null);

        return new PortalRuntime(e.key(), d, rank, wb, frame, keystone, interior);
    }

    private static Set<Block> blocks(HolderSet<Block> set) {
        Set<Block> out = new ReferenceOpenHashSet<>();
        // Walks the whole block registry once per call. An empty holder set yields an empty set.
        for (Block b : BuiltInRegistries.BLOCK) {
            if (set.contains(b.builtInRegistryHolder())) out.add(b);
        }
        return out;
    }
}
