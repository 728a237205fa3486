package de.seltavel.wover.portal.impl.detect;

import de.seltavel.wover.portal.api.PortalEffect;
import de.seltavel.wover.portal.api.PortalLight;
import de.seltavel.wover.portal.api.WoverPortalBlock;
import de.seltavel.wover.portal.api.ignition.PortalIgnition;
import de.seltavel.wover.portal.api.shape.ClosedSignature;
import de.seltavel.wover.portal.api.shape.PortalCell;
import de.seltavel.wover.portal.api.shape.PortalFloodFill;
import de.seltavel.wover.portal.api.shape.PortalVariant;
import de.seltavel.wover.portal.impl.PortalEventsImpl;
import de.seltavel.wover.portal.impl.PortalInstanceHook;
import de.seltavel.wover.portal.impl.ignition.ClosedIgnition;
import de.seltavel.wover.portal.impl.ignition.FireIgnition;
import de.seltavel.wover.portal.impl.ignition.KeystoneIgnition;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

import org.jetbrains.annotations.Nullable;

/**
 * The portal lighting engine.
 *
 * <p>Construction goes through {@link ClosedSignature} + {@link PortalFloodFill}:
 * <ul>
 *   <li><b>interior</b> + enclosed frame + matching anchor → anchor-matched light;
 *   <li><b>interior</b> + free-shape frame → bounded flood, clamped to the portal's
 *       declared bounds;
 *   <li><b>keystone</b> placement → light the interior of a matching anchor plan;
 *   <li><b>fire / fluid / use-item</b> ignition sources → light from the source's interior
 *       position.
 * </ul>
 * Index lookups are narrowed to the event block's type ({@link PortalIndex#forBlock}); closed
 * candidates are filtered by the quantized neighbour signature; candidates that share interior
 * classification share one flood.
 */
public final class PortalDetector {
    /**
     * ANY accepts every runtime and carries no ignition; only FIRE and FLUID force the start cell
     * to count as interior in the classifier.
     */
    public static final int ANY = 0, FIRE = 1, FLUID = 2, USE_ITEM = 3;

    private static final Direction[] DIRS = Direction.values();
    private static final BlockPos.MutableBlockPos NB = new BlockPos.MutableBlockPos();

    /** @param cells portal block positions (long-packed) */
    public record Found(
            PortalRuntime runtime, Direction.Axis axis,
            @org.jetbrains.annotations.Nullable PortalVariant variant,
            LongList cells, @org.jetbrains.annotations.Nullable PortalIgnition ignition) {
    }

    private PortalDetector() {
    }

    /** Standalone interior scan that lights the match. */
    @org.jetbrains.annotations.Nullable
    public static Found lightFromInterior(ServerLevel level, BlockPos start, int kind,
            @org.jetbrains.annotations.Nullable Fluid fluid,
            @org.jetbrains.annotations.Nullable ItemStack stack,
            @org.jetbrains.annotations.Nullable Player player, boolean playerAction) {
        Found f = findFromInterior(level, start, kind, fluid, stack, playerAction);
        // A vetoed light returns null, the same result as finding no match.
        return f == null ? null : (light(level, f, player) ? f : null);
    }

    /**
     * Match an interior position against the indexed portals (no light). {@code playerAction}
     * unlocks the bounded interior-ray search for flat (vertical-axis) portals when no
     * neighbouring block yields a candidate.
     */
    @org.jetbrains.annotations.Nullable
    public static Found findFromInterior(ServerLevel level, BlockPos start, int kind,
            @org.jetbrains.annotations.Nullable Fluid fluid,
            @org.jetbrains.annotations.Nullable ItemStack stack, boolean playerAction) {
        PortalIndex index = PortalIndex.current();
        if (index.isEmpty()) return null;

        List<PortalRuntime> cands = null;
        for (Direction d : DIRS) {
            // Only runtimes whose index contains a neighbour's block type become candidates;
            // contains keeps each runtime once.
            PortalRuntime[] rts = index.forBlock(level.getBlockState(NB.setWithOffset(start, d)).getBlock());
            if (rts == null) continue;
            for (PortalRuntime rt : rts) {
                if ((cands == null || !cands.contains(rt)) && acceptsKind(rt, kind, fluid, stack)) {
                    if (cands == null) cands = new ArrayList<>(4);
                    cands.add(rt);
                }
            }
        }
        // The ray search is a fallback: it needs a player action and no neighbour candidates.
        if (cands == null && playerAction && index.horizontal().length > 0) {
            cands = rayCandidates(level, index, start, kind, fluid, stack);
        }
        if (cands == null) return null;
        // Source permission filters both neighbour and ray candidates.
        cands.removeIf(rt -> !rt.allowsSource(level, start));
        if (cands.isEmpty()) return null;

        // Detection priority: lower rank first.
        cands.sort((a, b) -> Integer.compare(a.rank, b.rank));

        List<FillEntry> fills = new ArrayList<>(3);
        for (PortalRuntime rt : cands) {
            for (Direction.Axis axis : rt.axes) {
                // Shared fill bounds: candidates with the same classification
                // deduplicate to ONE flood per plane (largest bounds, highest priority);
                // distinct portals keep their own classification + bounds.
                PortalRuntime rep = rt;
                // The shared flood uses the largest bounds of the same-classification group on
                // this axis; each runtime still checks its own size afterwards. For example,
                // bounds of 5x4 and 8x3 give a flood of 8x4.
                int maxA = rt.fillMaxA(axis);
                int maxB = rt.fillMaxB(axis);
                for (PortalRuntime o : cands) {
                    if (o == rt || !o.sameClassification(rt) || !hasAxis(o, axis)) continue;
                    // Only a strictly lower rank replaces rep, so all members of the group resolve
                    // to the same rep and reuse one cached flood.
                    if (o.rank < rep.rank) rep = o;
                    maxA = Math.max(maxA, o.fillMaxA(axis));
                    maxB = Math.max(maxB, o.fillMaxB(axis));
                }
                PortalFloodFill.Result fill = null;
                for (FillEntry e : fills) {
                    if (e.rep() == rep && e.axis() == axis) {
                        fill = e.result();
                        break;
                    }
                }
                if (fill == null) {
                    fill = PortalFloodFill.fill(classifier(level, rep, kind, fluid, start),
                            axis, start.getX(), start.getY(), start.getZ(), 1, 1, maxA, maxB);
                    fills.add(new FillEntry(rep, axis, fill));
                }
                // An invalid flood rejects only this axis; the loop moves on to other axes and
                // candidates.
                if (!fill.isValid()) continue;

                PortalIgnition ig = ignitionFor(rt, kind, fluid, stack);
                if (rt.variants == null) {
                    // Free-shape: the whole interior IS the portal; size must fit.
                    if (rt.fitsSize(axis, fill.width(), fill.height())) {
                        // Candidates are walked in rank order, so the first fitting match wins.
                        return new Found(rt, axis, null, fill.cells(), ig);
                    }
                } else {
                    // Anchor-matched: shared fill, per-candidate variant lookup by the
                    // interior mask + frame verification around it.
                    for (PortalVariant v : rt.variants.find(axis, fill.toMask())) {
                        if (verifyAroundFill(level, rt, v, fill, start)) {
                            return new Found(rt, axis, v, fill.cells(), ig);
                        }
                    }
                }
            }
        }
        return null;
    }

    private static final int[] RAY_DX = {1, -1, 0, 0}, RAY_DZ = {0, 0, 1, -1};

    /**
     * Bounded interior-ray candidate search for flat portals: a ray in each of the four
     * horizontal directions must hit, within the global horizontal reach, a frame block of
     * a horizontal portal; the candidates are the portals common to all four hits.
     */
    @org.jetbrains.annotations.Nullable
    private static List<PortalRuntime> rayCandidates(ServerLevel level, PortalIndex index,
            BlockPos start, int kind,
            @org.jetbrains.annotations.Nullable Fluid fluid,
            @org.jetbrains.annotations.Nullable ItemStack stack) {
        int reach = index.horizontalReach();
        List<PortalRuntime> common = null;
        for (int d = 0; d < 4; d++) {
            PortalRuntime[] hit = null;
            // The ray reaches one block past reach, so a frame right after an interior of length
            // reach is still hit. With reach 3, offsets 1 to 4 are read.
            for (int i = 1; i <= reach + 1; i++) {
                BlockState s = level.getBlockState(NB.set(start.getX() + RAY_DX[d] * i, start.getY(), start.getZ() + RAY_DZ[d] * i));
                PortalRuntime[] rts = index.forBlock(s.getBlock());
                if (rts != null) {
                    hit = rts;
                    break;
                }
                if (!passable(index, s, kind, fluid)) break; // wall that no frame is
            }
            if (hit == null) return null; // opening into the void = still not closed
            List<PortalRuntime> here = new ArrayList<>(2);
            for (PortalRuntime rt : hit) {
                // Only runtimes whose first axis is Y count as flat-portal hits.
                if (rt.axes[0] == Direction.Axis.Y && acceptsKind(rt, kind, fluid, stack)) {
                    here.add(rt);
                }
            }
            if (here.isEmpty()) return null;
            if (common == null) common = here;
            else {
                // The candidates narrow to portals hit in all four directions; one empty direction
                // rejects the search.
                common.retainAll(here);
                if (common.isEmpty()) return null;
            }
        }
        return common;
    }

    /**
     * Rays may pass the source's own opening (blocks that can be ignited or held fluid
     * can be portal interior — the later flood verifies cellwise).
     */
    private static boolean passable(PortalIndex index, BlockState s, int kind,
            @org.jetbrains.annotations.Nullable Fluid fluid) {
        // Air and fire let a ray pass for every kind.
        if (s.isAir() || s.is(net.minecraft.tags.BlockTags.FIRE)) return true;
        if (kind == FLUID && fluid != null && s.getBlock() instanceof LiquidBlock
                && s.getFluidState().getType() == fluid) return true;
        // The interior of any horizontal portal is passable, not just the candidates; the flood
        // checks cells later.
        for (PortalRuntime rt : index.horizontal()) {
            if (rt.isInterior(s)) return true;
        }
        return false;
    }

    private record FillEntry(PortalRuntime rep, Direction.Axis axis, PortalFloodFill.Result result) {
    }

    private static boolean hasAxis(PortalRuntime rt, Direction.Axis axis) {
        for (Direction.Axis a : rt.axes) if (a == axis) return true;
        return false;
    }

    private static boolean acceptsKind(PortalRuntime rt, int kind,
            @org.jetbrains.annotations.Nullable Fluid fluid,
            @org.jetbrains.annotations.Nullable ItemStack stack) {
        return switch (kind) {
            case FIRE -> rt.fire;
            // FLUID without a fluid, and USE_ITEM without a stack, accept nothing.
            case FLUID -> fluid != null && rt.fluidIgnition(fluid) != null;
            case USE_ITEM -> stack != null && rt.useItemIgnition(stack) != null;
            default -> true;
        };
    }

    @org.jetbrains.annotations.Nullable
    private static PortalIgnition ignitionFor(PortalRuntime rt, int kind,
            @org.jetbrains.annotations.Nullable Fluid fluid,
            @org.jetbrains.annotations.Nullable ItemStack stack) {
        return switch (kind) {
            case FIRE -> FireIgnition.INSTANCE;
            case FLUID -> fluid == null ? null : rt.fluidIgnition(fluid);
            case USE_ITEM -> stack == null ? null : rt.useItemIgnition(stack);
            default -> null;
        };
    }

    /** Flood classifier: 1 = frame, 2 = interior, 0 = anything else. */
    private static de.seltavel.wover.portal.api.shape.PortalFloodFill.Classifier classifier(ServerLevel level,
            PortalRuntime rt, int kind,
            @org.jetbrains.annotations.Nullable Fluid fluid, BlockPos start) {
        // The classifier gets its own cursor, separate from NB, for the reads it makes during the
        // flood.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final int sx = start.getX(), sy = start.getY(), sz = start.getZ();
        // For fire and fluid ignition the start position itself always classifies as interior.
        final boolean forceStart = kind == FIRE || kind == FLUID;
        return (x, y, z) -> {
            BlockState s = level.getBlockState(pos.set(x, y, z));
            // The frame test runs before the forced start, so a frame block at start still
            // classifies as frame.
            if (rt.frameLikeBlocks.contains(s.getBlock())) return 1;
            // This lets the start cell count as interior even when its current state matches none
            // of the checks below.
            if (forceStart && x == sx && y == sy && z == sz) return 2;
            if (rt.isInterior(s)) return 2;
            if (kind == FIRE && s.is(net.minecraft.tags.BlockTags.FIRE)) return 2;
            if (kind == FLUID && fluid != null && s.getBlock() instanceof LiquidBlock
                    && s.getFluidState().getType() == fluid) return 2;
            return 0;
        };
    }

    /** {@code start} + fill bounds touching its plane ⇒ mask is complete; verify the frame around it. */
    private static boolean verifyAroundFill(ServerLevel level, PortalRuntime rt, PortalVariant v,
            PortalFloodFill.Result fill, BlockPos start) {
        Direction.Axis axis = v.axis();
        // The fill lies in start's plane, so f comes from start.
        int f = Plane.f(axis, start.getX(), start.getY(), start.getZ());
        // This shifts the variant grid so its interior lines up with the fill. For example, a fill
        // minimum of 10 with interiorOffsetA 1 gives origin 9.
        int originA = Plane.a(axis, fill.minX(), fill.minZ()) - v.interiorOffsetA();
        int originB = Plane.b(axis, fill.minY(), fill.minZ()) - v.interiorOffsetB();
        for (int cb = 0; cb < v.height(); cb++) {
            for (int ca = 0; ca < v.width(); ca++) {
                PortalCell c = v.cell(ca, cb);
                // Interior cells are already fixed by the mask, so only frame and keystone cells
                // are read.
                if (c != PortalCell.FRAME && c != PortalCell.KEYSTONE) continue;
                BlockState s = stateAt(level, axis, originA + ca, originB + cb, f);
                boolean ok = c == PortalCell.FRAME ? rt.isFrame(s) : rt.isKeystone(s);
                if (!ok) return false;
            }
        }
        return true;
    }

    private static BlockState stateAt(BlockGetter level, Direction.Axis axis, int a, int b, int f) {
        return level.getBlockState(NB.set(Plane.x(axis, a, f), Plane.y(axis, b, f), Plane.z(axis, a, b, f)));
    }

    /** Does a fire ignition at {@code pos} have a matching interior? */
    public static boolean fireWouldLight(ServerLevel level, BlockPos pos, boolean playerAction) {
        return findFromInterior(level, pos, FIRE, null, null, playerAction) != null;
    }

    /**
     * Place-time hook: tries keystone ignition first, then closed-frame matching
     * (match, verify around, light).
     */
    public static boolean onBlockPlaced(ServerLevel level, BlockPos pos, BlockState state,
            @org.jetbrains.annotations.Nullable Player player) {
        PortalRuntime[] rts = PortalIndex.current().forBlock(state.getBlock());
        if (rts == null) return false;
        // Keystone lighting takes precedence; closed matching runs only when it lights nothing.
        if (lightByKeystone(level, pos, state, rts, player)) return true;
        return lightByClosed(level, pos, state, rts, player);
    }

    /** Blockstate evaluations forced by closed-portal placement matching (closed path). */
    public static long closedReads = 0;

    private static final int[] CUBE = new int[27];
    /** 3x3x3 blockstate grid held flat across one block placement. */
    private static final BlockState[] CUBE_STATES = new BlockState[27];
    private static final LevelWorld LEVEL_WORLD = new LevelWorld();

    /**
     * Placement-local {@link ClosedWorld} over the server level. The placed block is
     * captured directly, the cells of the 3x3x3 that the indexed portals declare are
     * materialised into {@link #CUBE_STATES} once per placement, and those cells are
     * answered from that grid; all other positions are read from the level.
     */
    private static final class LevelWorld implements ClosedWorld {
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        ServerLevel level;
        PortalRuntime rt;
        int cx, cy, cz, cached;

        void begin(ServerLevel level, BlockPos p, BlockState placed, int mask) {
            this.level = level;
            this.cx = p.getX();
            this.cy = p.getY();
            this.cz = p.getZ();
            // cell 13 is the centre of the cube, i.e. the placed block
            int m = mask & ~(1 << 13);
            cached = m | 1 << 13;
            CUBE_STATES[13] = placed;
            while (m != 0) {
                int n = Integer.numberOfTrailingZeros(m);
                // This clears the lowest set bit, so each requested cell is read exactly once.
                m &= m - 1;
                closedReads++;
                // Bit n maps to offset (n % 3 - 1, n / 3 % 3 - 1, n / 9 - 1), so 0 is (-1,-1,-1),
                // 13 is (0,0,0) and 26 is (1,1,1).
                CUBE_STATES[n] = level.getBlockState(pos.set(cx + n % 3 - 1, cy + n / 3 % 3 - 1, cz + n / 9 - 1));
            }
        }

        void end() {
            // Clearing here keeps no level or states between placements, and cached 0 sends every
            // kind() to the level.
            Arrays.fill(CUBE_STATES, null);
            level = null;
            rt = null;
            cached = 0;
        }

        @Override
        public int kind(int x, int y, int z) {
            int dx = x - cx, dy = y - cy, dz = z - cz;
            if (dx >= -1 && dx <= 1 && dy >= -1 && dy <= 1 && dz >= -1 && dz <= 1) {
                // NeighbourSignature.cell must use the same index layout as begin, or cached
                // states would answer for the wrong positions.
                int n = NeighbourSignature.cell(dx, dy, dz);
                // Cube cells outside the cached mask still fall through to a level read.
                if ((cached & 1 << n) != 0) return rt.kindOf(CUBE_STATES[n]);
            }
            closedReads++;
            return rt.kindOf(level.getBlockState(pos.set(x, y, z)));
        }
    }

    /** Match the quantized signature, free-flood, verify, light. */
    private static boolean lightByClosed(ServerLevel level, BlockPos pos, BlockState state,
            PortalRuntime[] rts, @org.jetbrains.annotations.Nullable Player player) {
        int mask = 0;
        for (PortalRuntime rt : rts) {
            // One pre-read of the union of all closed masks serves every closed runtime.
            if (rt.closed) mask |= rt.closedCubeMask;
        }
        if (mask == 0) return false;

        final int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        LevelWorld world = LEVEL_WORLD;
        world.begin(level, pos, state, mask);
        // The finally block runs end() on every return and exception from the loops.
        try {
            for (PortalRuntime rt : rts) {
                if (!rt.closed) continue;
                // The cached states are shared, but kinds are computed through the current
                // runtime.
                world.rt = rt;
                int center = rt.kindOf(state); // the placed block carries a real kind, not AIR
                NeighbourSignature.readCube(world, x, y, z, rt.closedCubeMask, CUBE);
                for (Direction.Axis axis : rt.axes) {
                    int sig = NeighbourSignature.encode(axis, CUBE);

                    ClosedPlans plans = rt.closedPlans;
                    if (plans != null) {
                        // A. anchor-matched: each plan is one anchor port of one variant.
                        for (int i = plans.next(world, axis, sig, center, x, y, z, 0);
                             i >= 0 && rt.allowsSource(level, pos);
                             i = plans.next(world, axis, sig, center, x, y, z, i + 1)) {
                            AnchorPlan plan = plans.plan(axis, i);
                            int oa = Plane.a(axis, x, z) - plan.a();
                            int ob = Plane.b(axis, y, z) - plan.b();
                            var found = new Found(rt, axis, plan.variant(),
                                    interiorCells(plan.variant(), oa, ob, Plane.f(axis, x, y, z)),
                                    ClosedIgnition.INSTANCE);
                            // A vetoed plan falls through to the next plan.
                            if (light(level, found, player)) return true;
                        }
                    } else if (NeighbourSignature.mayCloseFreeShape(sig)) {
                        // B. free-shape: the whole inside IS the portal. mayCloseFreeShape
                        // quick-filters signatures that cannot close a shape.
                        int maxA = rt.fillMaxA(axis), maxB = rt.fillMaxB(axis);
                        for (int i = ClosedFree.nextEnclosed(world, axis, x, y, z, sig, 0, maxA, maxB);
                             i >= 0 && rt.allowsSource(level, pos);
                             i = ClosedFree.nextEnclosed(world, axis, x, y, z, sig, i + 1, maxA, maxB)) {
                            int f = Plane.f(axis, x, y, z);
                            // The flood starts at enclosed neighbour i of the placed block, offset
                            // within the plane.
                            int na = Plane.a(axis, x, z) + ClosedSignature.NEIGHBOUR_A[i];
                            int nb = Plane.b(axis, y, z) + ClosedSignature.NEIGHBOUR_B[i];
                            BlockPos start = new BlockPos(Plane.x(axis, na, f), Plane.y(axis, nb, f), Plane.z(axis, na, nb, f));
                            // ANY means no forced start and no fire or fluid interior, so only
                            // rt.isInterior cells fill.
                            var fill = PortalFloodFill.fill(classifier(level, rt, ANY, null, start),
                                    axis, start.getX(), start.getY(), start.getZ(), 1, 1, maxA, maxB);
                            if (!fill.isValid() || !rt.fitsSize(axis, fill.width(), fill.height())) continue;
                            var found = new Found(rt, axis, null, fill.cells(), ClosedIgnition.INSTANCE);
                            if (light(level, found, player)) return true;
                        }
                    }
                }
            }
            return false;
        } finally {
            world.end();
        }
    }

    /** A keystone block with keystone ignition lights the interior of a matching plan. */
    private static boolean lightByKeystone(ServerLevel level, BlockPos pos, BlockState state,
            PortalRuntime[] rts, @org.jetbrains.annotations.Nullable Player player) {
        for (PortalRuntime rt : rts) {
            if (!rt.keystoneIgnition || !rt.isKeystone(state)) continue;
            if (!rt.allowsSource(level, pos)) continue;
            for (Direction.Axis axis : rt.axes) {
                int f = Plane.f(axis, pos.getX(), pos.getY(), pos.getZ());
                int pa = Plane.a(axis, pos.getX(), pos.getZ());
                int pb = Plane.b(axis, pos.getY(), pos.getZ());
                for (AnchorPlan plan : rt.keystonePlans(axis)) {
                    // Every cell is checked here, including the interior, unlike verifyAroundFill.
                    if (!matches(level, rt, plan, pa - plan.a(), pb - plan.b(), f)) continue;
                    var found = new Found(rt, axis, plan.variant(),
                            interiorCells(plan.variant(), pa - plan.a(), pb - plan.b(), f),
                            KeystoneIgnition.INSTANCE);
                    if (light(level, found, player)) return true;
                }
            }
        }
        return false;
    }

    /** Every cell of the variant must hold its declared type. */
    static boolean matches(BlockGetter level, PortalRuntime rt, AnchorPlan plan, int originA, int originB, int f) {
        PortalVariant v = plan.variant();
        Direction.Axis axis = v.axis();
        int w = v.width();
        // Cells are read in plan order and the check stops at the first mismatch. idx is
        // row-major: with w 4, idx 6 is ca 2, cb 1.
        for (int idx : plan.order()) {
            int ca = idx % w, cb = idx / w;
            BlockState s = stateAt(level, axis, originA + ca, originB + cb, f);
            boolean ok = switch (v.cell(ca, cb)) {
                case FRAME -> rt.isFrame(s);
                case KEYSTONE -> rt.isKeystone(s);
                case PORTAL -> rt.isInterior(s);
                // Cell types other than frame, keystone and portal are not checked.
                default -> true;
            };
            if (!ok) return false;
        }
        return true;
    }

    private static LongList interiorCells(PortalVariant v, int originA, int originB, int f) {
        LongList out = new LongArrayList();
        Direction.Axis axis = v.axis();
        for (int cb = 0; cb < v.height(); cb++) {
            for (int ca = 0; ca < v.width(); ca++) {
                if (v.cell(ca, cb) != PortalCell.PORTAL) continue;
                int a = originA + ca, b = originB + cb;
                out.add(BlockPos.asLong(Plane.x(axis, a, f), Plane.y(axis, b, f), Plane.z(axis, a, b, f)));
            }
        }
        return out;
    }

    /**
     * Light the interior. {@code false} = vetoed, nothing touched.
     */
    public static boolean light(ServerLevel level, Found f, @org.jetbrains.annotations.Nullable Player player) {
        PortalRuntime rt = f.runtime();
        var event = new PortalLight(level, rt.key, rt.definition, f.axis(), f.cells(), f.variant(), f.ignition(), player);
        // The veto runs before any block is changed, so false leaves the level untouched.
        if (!PortalEventsImpl.BEFORE_LIGHT.allow(event)) return false;

        WoverPortalBlock block = rt.portalBlock;
        BlockState state = block.withAxis(rt.definition.portalBlock(), f.axis());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double cx = 0, cy = 0, cz = 0;
        LongList cells = f.cells();
        for (int i = 0; i < cells.size(); i++) {
            pos.set(cells.getLong(i));
            // update clients, skip neighbour shape updates
            level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            // This sums block centres for the effect position. Cells at x 0 and 1 give (0.5 + 1.5)
            // / 2 = 1.0.
            cx += pos.getX() + 0.5;
            cy += pos.getY() + 0.5;
            cz += pos.getZ() + 0.5;
        }
        // This runs after every cell is set, so all lit positions are in place.
        WoverPortalBlock.withPart(level, cells);

        Optional<PortalEffect> fx = rt.definition.effects().ignite();
        // Without cells the average would be NaN, so no effect plays.
        if (fx.isPresent() && !cells.isEmpty()) {
            PortalEffectsPlayer.play(level, fx.get(), cx / cells.size(), cy / cells.size(), cz / cells.size());
        }
        // The instance hook sees the event before AFTER_LIGHT listeners.
        PortalInstanceHook.onLit(event);
        PortalEventsImpl.AFTER_LIGHT.emit(event);
        return true;
    }

}
