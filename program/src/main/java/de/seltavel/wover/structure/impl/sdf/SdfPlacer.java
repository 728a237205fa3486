/*
 * Turns a blueprint's signed-distance shapes into blocks over one bounding box at a time. Each
 * role's resolved material picks the block for a cell. The private place method culls the
 * blueprint to the box and walks every cell in x, z, y order, writing through a Target and
 * recording what it wrote in Cells. It then runs its follow-up passes in a fixed order: leaves,
 * loose plants, seals, washing and decorations. Each pass reads the blocks the earlier ones wrote.
 * One MaterialSample and several SdfHit objects are reused cell after cell, so every pick is
 * preceded by a fill of the sample. A system property can run each box twice and log where the two
 * passes differ.
 */
package de.seltavel.wover.structure.impl.sdf;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wover.structure.api.sdf.MaterialSample;
import de.seltavel.wover.structure.api.sdf.PlacementMode;
import de.seltavel.wover.structure.api.sdf.ResolvedMaterial;
import de.seltavel.wover.structure.api.sdf.SdfDecoration;
import de.seltavel.wover.structure.api.sdf.SdfMaterial;
import de.seltavel.wover.structure.api.sdf.SdfSeal;
import de.seltavel.wunderlib.math.sdf.Aabb;
import de.seltavel.wunderlib.math.sdf.BFoot;
import de.seltavel.wunderlib.math.sdf.Blueprint;
import de.seltavel.wunderlib.math.sdf.SdfContext;
import de.seltavel.wunderlib.math.sdf.SdfHash;
import de.seltavel.wunderlib.math.sdf.SdfHit;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.DoubleBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * Turns the shapes of a blueprint into blocks, box by box, using the material
 * of each shape's role.
 */
public final class SdfPlacer {
    /** Where blocks are read from and written to. */
    public interface Target {
        /**
         * Read by the placement modes, sealing, washing and decorating, and also for cells outside
         * the box: the chunk-aligned area of Runs and the columns of Falls up to their top.
         */
        BlockState get(int x, int y, int z);

        /**
         * Every block this class writes goes through here. In the verifying run, these calls are
         * recorded and compared in order.
         */
        void set(int x, int y, int z, BlockState state);

        /** The highest y that may be read above a box, or {@link Integer#MIN_VALUE} for none. */
        default int ceiling() {
            // With this default, Runs and Falls take box.maxY as their top, and clearing trees
            // stops at box.maxY, so nothing above the box is read for them.
            return Integer.MIN_VALUE;
        }

        /** Whether a plant can stay at the given position. */
        default boolean survives(int x, int y, int z, BlockState plant) {
            // With this default, clearStranded never removes anything.
            return true;
        }

        /** Whether flowing fluid would wash the block away. */
        default boolean washedAway(BlockState state) {
            // With this default, lets reduces to looseBlock, and decorations are never held back
            // for being flooded.
            return false;
        }

        /** Whether trees standing above carved cells are left in place. */
        default boolean sparesTrees() {
            // With this default, clearLoosePlants also clears trees standing above carved cells.
            return false;
        }
    }

    /**
     * Whether a dry block is washed away by flowing fluids, as named by the
     * block tag; blocks that can hold a liquid are not.
     */
    public static boolean washedAwayByFluids(BlockState state) {
        // Air, and any block that already carries a fluid state, answers false before the tag is
        // looked at.
        if (state.isAir() || !state.getFluidState().isEmpty()) return false;
        // Blocks that can hold a liquid are excluded even when the tag names them.
        if (state.getBlock() instanceof LiquidBlockContainer) return false;
        return state.is(BlockTags.WASHED_AWAY_BY_FLUIDS);
    }

    /**
     * The whole shape; each box works on a culled copy of it, but Neighbours and LeafWalk read
     * this one.
     */
    private final Blueprint blueprint;
    /**
     * Copied into every sample, so materials can pick by height relative to this y.
     */
    private final int originY;
    /**
     * Indexed by blueprint role id. An entry is null where no material was given, unless the role
     * is interior or air.
     */
    private final ResolvedMaterial[] byRole;

    /** The largest iso of any role's material. */
    private final double maxIso;

    /** How far around a box shapes are kept when the box is placed. */
    private final double margin;

    /** The margin for role distances and for the reference pass. */
    private final double roleMargin;

    /**
     * One blueprint restricted to each role that some material asks distances for. It is culled
     * per box so that sample.roles can measure the distance to that role alone.
     */
    private final Map<String, Blueprint> roleBlueprints = new HashMap<>();

    /** Per fluid role, the role its seal is made of, or -1. */
    private final int[] sealRole;
    /** Per sealing role, the roles its fluid may run into without leaking, or null. */
    private final boolean[][] sealDrains;

    /** How far below the shape any seal may be placed. */
    private final int sealReach;

    /**
     * Set when at least one role has a seal; otherwise the fluid cell list and the seal pass are
     * skipped.
     */
    private final boolean sealing;
    /**
     * Set when any material has decorations; this enables the near bitset and the decoration pass,
     * and widens box() and the margins.
     */
    private final boolean decorating;
    /**
     * Set when any role carves; together with decorating, it decides whether box() grows by two
     * rows on top or only one.
     */
    private final boolean carving;

    /** Per role, whether it is wood that holds leaves; null when no material has leaves. */
    @Nullable
    private final boolean[] holdsLeaves;

    /** How far past the largest iso a cell still counts as near the shape for decorations. */
    private static final double DECORATION_REACH = 2.5;

    /** Whether boxes are placed part by part instead of with the whole local blueprint. */
    private static final boolean PARTS =
            !Boolean.getBoolean("wover.sdf.noParts");

    /** Places every box twice, as reference and as configured, and logs where the two differ. */
    private static final boolean VERIFY = Boolean.getBoolean("wover.sdf.verifyPlacement");
    /**
     * The counters are shared by every placer and reported by verified(): boxes compared, blocks
     * written by the real pass, and boxes that differed.
     */
    private static final java.util.concurrent.atomic.AtomicLong VERIFIED =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong VERIFIED_BLOCKS =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong VERIFY_FAILED =
            new java.util.concurrent.atomic.AtomicLong();

    /** The order in which the neighbours of a cell are asked what it is attached to. */
    private static final Direction[] ATTACH_ORDER = {Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST,
            Direction.EAST, Direction.UP};
    /** The order in which the neighbours of a cell are asked where it is open. */
    private static final Direction[] OPEN_ORDER = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST,
            Direction.UP, Direction.DOWN};

    /**
     * Resolves each role's material with the seed mixed with the role name's hash, so equal seeds
     * and role names give the same randomness. It gathers the largest iso, reach and role reach,
     * and checks and indexes the seals. It throws IllegalArgumentException when a non-fluid role
     * has a seal, or when a seal names a role that has no material or one that carves.
     */
    public SdfPlacer(
            Blueprint blueprint,
            int originY,
            Map<String, SdfMaterial> materials,
            long seed
    ) {
        this.blueprint = blueprint;
        this.originY = originY;
        this.byRole = new ResolvedMaterial[blueprint.roles().size()];
        // The maxima start at zero, so maxIso, margin and roleMargin never take a negative iso or
        // reach into account.
        double iso = 0;
        double reach = 0;
        double roleReach = 0;
        Set<String> distanceRoles = new HashSet<>();
        for (int i = 0; i < byRole.length; i++) {
            String role = blueprint.roles().get(i);
            SdfMaterial m = materials.get(role);
            // A missing material is tolerated for any role; only interior and air get a default,
            // and the other roles stay null and are skipped everywhere.
            if (m == null && ("interior".equals(role) || "air".equals(role))) {
                // Interior and air roles without a material carve to air.
                m = new SdfMaterial(PlacementMode.CARVE, 0, Optional.empty(),
                        List.of(), Optional.empty());
            }
            if (m != null) {
                // Each role gets its own seed derived from the placer's seed and the role name.
                ResolvedMaterial r = m.resolve(
                        SdfHash.combine(seed, SdfHash.hash(role)));
                byRole[i] = r;
                iso = Math.max(iso, r.iso());
                reach = Math.max(reach, r.reach());
                roleReach = Math.max(roleReach, r.roleReach());
                distanceRoles.addAll(r.roleDistances());
            }
        }
        this.maxIso = iso;
        this.sealRole = new int[byRole.length];
        this.sealDrains = new boolean[byRole.length][];
        int sealDown = 0;
        boolean anySeal = false;
        boolean anyDecor = false;
        boolean anyCarve = false;
        // The checks need a second loop, because a seal may name a role whose material is resolved
        // later in the first loop.
        for (int i = 0; i < byRole.length; i++) {
            // Every role starts with -1, so only fluid roles that have a seal get a seal role.
            sealRole[i] = -1;
            if (byRole[i] == null) continue;
            if (byRole[i].mode() == PlacementMode.CARVE) {
                anyCarve = true;
            }
            if (byRole[i].decorations().length > 0) {
                anyDecor = true;
            }
            SdfSeal seal = byRole[i].seal();
            if (seal == null) continue;
            if (!byRole[i].isFluid()) {
                throw new IllegalArgumentException(
                        "role '" + blueprint.roles().get(i) +
                        "': a seal needs a role that carves a fluid");
            }
            // roleId answers below zero for a name that is not a role of the blueprint, and that
            // case is rejected as well.
            int target = blueprint.roleId(seal.role());
            if (target < 0 || byRole[target] == null
                || byRole[target].mode() == PlacementMode.CARVE) {
                throw new IllegalArgumentException(
                        "role '" + blueprint.roles().get(i) +
                        "': the seal role '" + seal.role() +
                        "' is not a role of the shape with a material that places blocks");
            }
            sealRole[i] = target;
            // Drain names that are not roles are silently ignored; without drains, the entry stays
            // null and leaks() skips the drain test.
            if (!seal.drains().isEmpty()) {
                sealDrains[i] = new boolean[byRole.length];
                for (String name : seal.drains()) {
                    int id = blueprint.roleId(name);
                    if (id >= 0) {
                        sealDrains[i][id] = true;
                    }
                }
            }
            // The deepest reach of any seal; box() grows downward by this much.
            sealDown = Math.max(sealDown, seal.reach());
            anySeal = true;
        }
        this.sealReach = sealDown;
        this.sealing = anySeal;
        this.decorating = anyDecor;
        this.carving = anyCarve;
        // Marks every role that some material lists as leaf wood. It stays null when no material
        // lists any, which turns LeafWalk off.
        boolean[] holds = null;
        for (ResolvedMaterial r : byRole) {
            if (r == null || r.leafWoods().isEmpty()) continue;
            if (holds == null) holds = new boolean[byRole.length];
            for (String wood : r.leafWoods()) {
                int id = blueprint.roleId(wood);
                if (id >= 0) holds[id] = true;
            }
        }
        this.holdsLeaves = holds;
        // Decorations and seals look further around a cell than plain placement.
        this.margin = Math.max(reach, 0) + iso + (decorating || anySeal ? 3 : 1);
        // Uses the larger of reach and role reach, so roleMargin is never smaller than margin.
        this.roleMargin = Math.max(Math.max(reach, roleReach), 0) + iso
                + (decorating || anySeal ? 3 : 1);
        // A role whose restriction yields null is left out, and sample.roles then reports it as
        // far away (1.0E30).
        for (String role : distanceRoles) {
            Blueprint r = blueprint.restrict(List.of(role));
            if (r != null) roleBlueprints.put(role, r);
        }
    }

    public double maxIso() {
        return maxIso;
    }

    /** The block box of a blueprint grown by the iso, or null when it is empty or unbounded. */
    @Nullable
    public static BoundingBox boxOf(Blueprint blueprint, double iso) {
        // Negative iso values are treated as zero when growing the bounds.
        Aabb b = blueprint.bounds(Math.max(0, iso));
        if (b.isEmpty() || !b.isFinite()) return null;
        // Both ends are floored, so the box holds the block at each end. For example, x bounds 2.3
        // to 7.0 give blocks 2 to 7.
        return new BoundingBox(
                (int) Math.floor(b.minX()), (int) Math.floor(b.minY()), (int) Math.floor(b.minZ()),
                (int) Math.floor(b.maxX()), (int) Math.floor(b.maxY()), (int) Math.floor(b.maxZ())
        );
    }

    @Nullable
    public BoundingBox box() {
        // The shape's own block box; null means nothing needs to be placed.
        BoundingBox b = boxOf(blueprint, maxIso);
        if (b == null) return null;
        // Decorations sit one block outside the shape, seals may reach further down.
        int side = decorating ? 1 : 0;
        return new BoundingBox(
                b.minX() - side, b.minY() - Math.max(sealReach, side), b.minZ() - side,
                b.maxX() + side,
                b.maxY() + (!decorating && !carving ? 1 : 2),
                b.maxZ() + side
        );
    }

    public int place(Target target, BoundingBox box) {
        return place(target, box, Grounds.NONE);
    }

    /**
     * A null ground places with no grounds at all, the same as the two-argument form.
     */
    public int place(Target target, BoundingBox box,
                     @Nullable DoubleBinaryOperator ground) {
        return place(target, box, Grounds.of(ground));
    }

    /** The grounds the shapes may read, one name per ground. */
    public record Grounds(List<String> names, List<SdfContext.Ground> table) {
        public static final Grounds NONE = new Grounds(List.of(), List.of());

        /**
         * Names and heights are matched by position. The lists are copied with List.copyOf, so
         * later changes to the caller's lists do not reach the record, and null elements are
         * rejected.
         */
        public Grounds {
            if (names.size() != table.size()) {
                throw new IllegalArgumentException("one name per ground");
            }
            names = List.copyOf(names);
            table = List.copyOf(table);
        }

        public static Grounds of(@Nullable DoubleBinaryOperator primary) {
            // A single ground named terrain, built as a floor from the height function.
            return primary == null ? NONE : new Grounds(List.of("terrain"),
                    List.of(SdfContext.Ground.floor(primary)));
        }

        /** The height of the first ground, or null when there is none. */
        @Nullable
        public DoubleBinaryOperator primary() {
            // This is the height that fill() stores in sample.ground and that leaks() compares
            // against.
            return table.isEmpty() ? null : table.getFirst().height();
        }

        @Nullable
        public DoubleBinaryOperator byName(String name) {
            // Unknown names answer null, just like an empty table.
            int i = names.indexOf(name);
            return i < 0 ? null : table.get(i).height();
        }
    }

    /**
     * Without the property, this is a single pass, divided or not according to PARTS. With it, a
     * reference pass over the whole local blueprint writes only into an overlay. The real pass
     * then writes the target, and every write of both passes is logged and compared. The count
     * returned is the real pass's.
     */
    public int place(Target target, BoundingBox box, Grounds grounds) {
        if (!VERIFY) return place(target, box, grounds, PARTS);
        LongArrayList wantAt = new LongArrayList();
        LongArrayList gotAt = new LongArrayList();
        List<BlockState> want = new ArrayList<>();
        List<BlockState> got = new ArrayList<>();
        // The reference pass writes into an overlay, so the target stays untouched
        // for the pass that really writes.
        Map<Long, BlockState> overlay = new HashMap<>();
        // Reads see this pass's own earlier writes through the overlay, so its later stages find
        // the blocks they would find in a real write.
        place(new Target() {
            public BlockState get(int x, int y, int z) {
                BlockState s = overlay.get(BlockPos.asLong(x, y, z));
                return s != null ? s : target.get(x, y, z);
            }

            public void set(int x, int y, int z, BlockState state) {
                long at = BlockPos.asLong(x, y, z);
                overlay.put(at, state);
                wantAt.add(at);
                want.add(state);
            }

            public int ceiling() {
                return target.ceiling();
            }

            public boolean survives(int x, int y, int z, BlockState plant) {
                return target.survives(x, y, z, plant);
            }

            public boolean washedAway(BlockState state) {
                return target.washedAway(state);
            }

            public boolean sparesTrees() {
                return target.sparesTrees();
            }
        }, box, grounds, false);
        // Each write is recorded and then forwarded unchanged to the real target.
        int written = place(new Target() {
            public BlockState get(int x, int y, int z) {
                return target.get(x, y, z);
            }

            public void set(int x, int y, int z, BlockState state) {
                gotAt.add(BlockPos.asLong(x, y, z));
                got.add(state);
                target.set(x, y, z, state);
            }

            public int ceiling() {
                return target.ceiling();
            }

            public boolean survives(int x, int y, int z, BlockState plant) {
                return target.survives(x, y, z, plant);
            }

            public boolean washedAway(BlockState state) {
                return target.washedAway(state);
            }

            public boolean sparesTrees() {
                return target.sparesTrees();
            }
        }, box, grounds, PARTS);
        long verified = VERIFIED.incrementAndGet();
        VERIFIED_BLOCKS.addAndGet(got.size());
        // Every write is compared, in order.
        if (!wantAt.equals(gotAt) || !want.equals(got)) {
            // Only the first 20 differing boxes are logged, across all placers.
            if (VERIFY_FAILED.incrementAndGet() <= 20) {
                LibWoverStructure.C.log.error("wover:sdf placement differs from the reference in "
                        + box + ": " + got.size() + " blocks written, the reference writes "
                        + want.size() + differences(wantAt, want, gotAt, got));
            }
        }
        // A summary is logged on every 50th compared box.
        if (verified % 50 == 0) {
            LibWoverStructure.C.log.info("wover:sdf verified " + verified + " boxes, "
                    + VERIFIED_BLOCKS.get() + " blocks, " + VERIFY_FAILED.get() + " differ");
        }
        return written;
    }

    /** Describes the first positions whose final block differs between the two passes. */
    private static String differences(
            LongArrayList wantAt, List<BlockState> want,
            LongArrayList gotAt, List<BlockState> got
    ) {
        // Keeps the last state written at each position. Positions keep their order of first
        // write, so the description follows the order of placement.
        Map<Long, BlockState> wanted = new java.util.LinkedHashMap<>();
        Map<Long, BlockState> written = new java.util.LinkedHashMap<>();
        for (int i = 0; i < want.size(); i++) wanted.put(wantAt.getLong(i), want.get(i));
        for (int i = 0; i < got.size(); i++) written.put(gotAt.getLong(i), got.get(i));
        StringBuilder b = new StringBuilder();
        int n = 0;
        Set<Long> all = new java.util.LinkedHashSet<>(wanted.keySet());
        all.addAll(written.keySet());
        for (Long at : all) {
            BlockState w = wanted.get(at);
            BlockState g = written.get(at);
            if (java.util.Objects.equals(w, g)) continue;
            // n keeps counting past six, so the message gives the total of differing positions but
            // describes only the first six.
            if (n++ >= 6) continue;
            b.append("; at ").append(BlockPos.of(at).toShortString())
                    .append(' ').append(g == null ? "nothing" : g.toString())
                    .append(" for ").append(w == null ? "nothing" : w.toString());
        }
        // When no position differs in its final block, the lists differed only in order or in
        // repeated writes.
        return (n == 0 ? "; the same blocks in the end, written in another order" : "; " + n + " positions differ") + b;
    }

    public static long[] verified() {
        // A snapshot of the three counters: boxes compared, blocks written, and boxes that
        // differed.
        return new long[]{VERIFIED.get(), VERIFIED_BLOCKS.get(), VERIFY_FAILED.get()};
    }

    /** Places a box either divided into parts, or as the reference pass over the whole local blueprint. */
    int place(Target target, BoundingBox box, Grounds grounds, boolean divide) {
        if (divide) return place(target, box, grounds, true, false);
        // The reference pass switches referenceCull on only for its own duration. The finally
        // block switches it off again even when placement throws.
        BFoot.referenceCull(true);
        try {
            return place(target, box, grounds, false, true);
        } finally {
            BFoot.referenceCull(false);
        }
    }

    private int place(Target target, BoundingBox box, Grounds grounds, boolean divide, boolean reference) {
        DoubleBinaryOperator ground = grounds.primary();
        // The box as a half-open Aabb, so block maxX covers space up to maxX + 1.
        Aabb area = new Aabb(
                box.minX(), box.minY(), box.minZ(),
                box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1
        );
        // The reference pass culls with roleMargin, which is at least as wide as margin.
        double margin = reference ? roleMargin : this.margin;
        Blueprint local = blueprint.cull(area, margin);
        // When no shape comes within the margin of the box, nothing is written and none of the
        // follow-up passes run.
        if (local == null) return 0;
        Map<String, Blueprint> roleLocals = new HashMap<>();
        for (Map.Entry<String, Blueprint> e : roleBlueprints.entrySet()) {
            Blueprint b = e.getValue().cull(area, roleMargin);
            if (b != null) {
                roleLocals.put(e.getKey(), b);
            }
        }
        int written = 0;

        // One context is shared by the main hit and, through Neighbours, by the neighbour queries.
        SdfContext context = SdfContext.withGrounds(margin, grounds.table());
        SdfHit hit = new SdfHit(context).reference(reference);
        // Role distances are read from the role's own shapes, at the sampled cell.
        SdfHit roleHit = new SdfHit(SdfContext.withGrounds(roleMargin, grounds.table())).reference(reference);
        MaterialSample sample = new MaterialSample();
        // Without grounds, sample.grounds stays null, rather than a lookup that would always
        // answer null.
        sample.grounds = grounds.table().isEmpty() ? null : grounds::byName;
        sample.originY = originY;
        // The lambda reads sample.x, y and z when it is called, so it measures at whichever cell
        // was filled last.
        sample.roles = role -> {
            Blueprint b = roleLocals.get(role);
            if (b == null) return 1.0E30;
            b.eval(sample.x + 0.5, sample.y + 0.5, sample.z + 0.5, roleHit);
            return roleHit.d;
        };
        // Neighbours evaluates the unculled blueprint, so its answers do not depend on how far
        // this box culled.
        sample.neighbours = new Neighbours(blueprint, context, sample, reference);
        // A flat list with four ints per cell (x, y, z, role). It exists only when some role
        // seals.
        IntArrayList fluidCells = sealing ? new IntArrayList() : null;
        Cells cells = new Cells(box);
        // Leaves are held back and placed once their distance to wood is known.
        LeafWalk leaves = holdsLeaves == null ? null : new LeafWalk(box);
        // Only the divided pass splits the box into 4x4x4 parts. The reference pass evaluates the
        // whole culled blueprint at every cell.
        Parts parts = divide ? new Parts(local, box, margin) : null;
        BitSet near = decorating ? new BitSet(cells.volume()) : null;
        // Carriers are tracked only with parts. Without them, decorate() evaluates the neighbours
        // directly.
        BitSet carriers = decorating && parts != null ? new BitSet(cells.volume()) : null;
        double nearIso = maxIso + DECORATION_REACH;
        boolean anyFluid = false;
        // The loops run x, z, y, the same order as Cells and Parts index their arrays, and within
        // a column y rises.
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                Blueprint part = local;
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    // A part is looked up at the start of each column and at each 4-cell step in
                    // y. When it is null, y jumps to the last row of that cell, and the loop's
                    // increment moves on to the next cell. For example, with minY 60 and y 64: (4
                    // | 3) = 7, so y becomes 67 and the loop continues at 68.
                    if (parts != null && (y == box.minY() || (y - box.minY() & Parts.MASK) == 0)
                            && (part = parts.at(x, y, z)) == null) {
                        y = box.minY() + (y - box.minY() | Parts.MASK);
                        continue;
                    }
                    part.eval(x + 0.5, y + 0.5, z + 0.5, hit);
                    // A cell is marked near before any role check, so cells with no role or no
                    // material can still receive decorations.
                    if (near != null && hit.d < nearIso) {
                        near.set(cells.index(x, y, z));
                    }
                    // maxIso rejects most empty cells before the role's own iso is looked up.
                    if (hit.role < 0 || hit.d >= maxIso) continue;
                    ResolvedMaterial material = byRole[hit.role];
                    if (material == null || hit.d >= material.iso()) continue;
                    // A cell is marked as a carrier once it lies inside its decorated role, even
                    // if pick later yields nothing or the mode skips it.
                    if (carriers != null && material.decorations().length > 0) {
                        carriers.set(cells.index(x, y, z));
                    }

                    fill(sample, hit, x, y, z, ground);
                    BlockState state = material.pick(sample);
                    // A null pick leaves the world unchanged, and the cell is not marked written.
                    if (state == null) continue;
                    // KEEP_EXISTING writes only where the world holds air or a replaceable block.
                    // REPLACE_SOLID writes only where it does not. Other modes, including CARVE,
                    // write whatever is there.
                    if (material.mode() == PlacementMode.KEEP_EXISTING) {
                        if (!notGround(target.get(x, y, z))) continue;
                    } else if (material.mode() == PlacementMode.REPLACE_SOLID
                            && notGround(target.get(x, y, z))) {
                        continue;
                    }
                    // Leaves are held back and neither written nor marked here; finish() writes
                    // them with their distance. Wood positions and the positions of other blocks
                    // with a distance property are remembered as sources and paths.
                    if (leaves != null && material.mode() != PlacementMode.CARVE) {
                        if (sample.leaf) {
                            leaves.leaf(x, y, z, state);
                            continue;
                        }
                        if (holdsLeaves[hit.role]) {
                            leaves.wood(x, y, z);
                        } else if (state.hasProperty(BlockStateProperties.DISTANCE)) {
                            // Leaves of other roles pass the distance on without being placed later.
                            leaves.through(x, y, z);
                        }
                    }
                    target.set(x, y, z, state);
                    written++;
                    // The cell is recorded as written, and as carved or as fluid, for the passes
                    // that follow.
                    cells.mark(x, y, z, material.mode() == PlacementMode.CARVE, material.isFluid());
                    anyFluid |= material.isFluid();
                    // sealRole is non-negative only for fluid roles that have a seal, so only
                    // those cells are queued for sealing.
                    if (fluidCells != null && sealRole[hit.role] >= 0) {
                        fluidCells.add(x);
                        fluidCells.add(y);
                        fluidCells.add(z);
                        fluidCells.add(hit.role);
                    }
                }
            }
        }

        // The leaves go first, so that clearLoosePlants sees them as written cells. The returned
        // pruned cells later stop decorations hanging off leaves that were never placed.
        BitSet pruned = leaves == null ? null : leaves.finish(target, local, margin,
                hit, sample, ground, cells);
        if (leaves != null) written += leaves.written;
        written += clearLoosePlants(target, box, cells);

        // Sealing runs after loose plants are cleared and before washing, so water is judged
        // against the sealed basin.
        if (fluidCells != null && !fluidCells.isEmpty()) written += seal(
                target, box, local, hit, sample, ground, fluidCells
        );

        // Fluid the part placed washes away loose blocks it touches or reaches.
        if (anyFluid) {
            // washAway handles the cells next to the part's fluid. washReach follows where that
            // fluid would flow inside the readable chunks.
            written += washAway(target, box, cells);
            written += washReach(target, new Runs(target, box, cells));
        }

        // Decorations go last, so they see every block the earlier passes wrote or removed.
        if (decorating) {
            written += decorate(
                    target, box, local, context, hit, sample, ground, cells, near,
                    pruned, parts, carriers
            );
        }
        return written;
    }

    /**
     * The blueprint culled per 4x4x4 cell of a box, through coarser groups of
     * 8x16x8 blocks, cached as the cells are asked for.
     */
    private static final class Parts {
        /**
         * Fine cells are 4 blocks on a side. A coarse group spans 2 fine cells in x and z and 4 in
         * y, which makes 8x16x8 blocks.
         */
        static final int MASK = 3;
        private static final int SHIFT = 2;
        private static final int COARSE_XZ = 1;
        private static final int COARSE_Y = 2;
        /**
         * Marks a cell that culled to nothing, so it is not culled again. A plain null means the
         * cell has not been asked for yet.
         */
        private static final Object NOTHING = new Object();

        private final Blueprint whole;
        private final BoundingBox box;
        private final double margin;
        private final int nz, ny, cnz, cny;
        private final Object[] fine;
        private final Object[] coarse;

        Parts(Blueprint whole, BoundingBox box, double margin) {
            this.whole = whole;
            this.box = box;
            this.margin = margin;
            // Rounds up. For example, a span of 10 gives ((9 >> 2) + 1) = 3 fine cells.
            int nx = ((box.getXSpan() - 1) >> SHIFT) + 1;
            this.nz = ((box.getZSpan() - 1) >> SHIFT) + 1;
            this.ny = ((box.getYSpan() - 1) >> SHIFT) + 1;
            this.cnz = ((nz - 1) >> COARSE_XZ) + 1;
            this.cny = ((ny - 1) >> COARSE_Y) + 1;
            this.fine = new Object[nx * nz * ny];
            this.coarse = new Object[(((nx - 1) >> COARSE_XZ) + 1) * cnz * cny];
        }

        /**
         * The cell's area is clipped to the box, so the last cells along an axis may be smaller
         * than full size.
         */
        private Aabb area(int px, int py, int pz, int shiftXz, int shiftY) {
            int x0 = box.minX() + (px << shiftXz);
            int y0 = box.minY() + (py << shiftY);
            int z0 = box.minZ() + (pz << shiftXz);
            return new Aabb(
                    x0, y0, z0,
                    Math.min(x0 + (1 << shiftXz), box.maxX() + 1),
                    Math.min(y0 + (1 << shiftY), box.maxY() + 1),
                    Math.min(z0 + (1 << shiftXz), box.maxZ() + 1)
            );
        }

        /** The culled blueprint for the cell holding the block, or null when nothing is near it. */
        @Nullable
        Blueprint at(int x, int y, int z) {
            int px = (x - box.minX()) >> SHIFT;
            int py = (y - box.minY()) >> SHIFT;
            int pz = (z - box.minZ()) >> SHIFT;
            // Cells are indexed x, z, y, so one column's cells sit next to each other.
            int i = (px * nz + pz) * ny + py;
            Object part = fine[i];
            if (part == null) {
                int cx = px >> COARSE_XZ;
                int cy = py >> COARSE_Y;
                int cz = pz >> COARSE_XZ;
                int ci = (cx * cnz + cz) * cny + cy;
                Object group = coarse[ci];
                if (group == null) {
                    // The group is culled from the whole blueprint once. Each fine cell then culls
                    // from its group's smaller result, and a group that culls to nothing makes all
                    // of its cells empty without further culling.
                    Blueprint b = whole.cull(area(cx, cy, cz, SHIFT + COARSE_XZ, SHIFT + COARSE_Y), margin);
                    coarse[ci] = group = b == null ? NOTHING : b;
                }
                if (group == NOTHING) {
                    part = NOTHING;
                } else {
                    Blueprint b = ((Blueprint) group).cull(area(px, py, pz, SHIFT, SHIFT), margin);
                    part = b == null ? NOTHING : b;
                }
                fine[i] = part;
            }
            return part == NOTHING ? null : (Blueprint) part;
        }
    }

    /**
     * Collects the leaves of a box and places them once their distance to the
     * nearest wood is known, including wood of the shape outside the box.
     */
    private final class LeafWalk {
        /** The farthest a leaf may be from wood. */
        static final int HELD = 6;

        private static final byte NOTHING = 0;
        private static final byte LEAF = 1;
        private static final byte WOOD = 2;

        private final BoundingBox box;
        private final IntArrayList leafAt = new IntArrayList();
        /** The state of each leaf, in the order of {@link #leafAt}. */
        private final List<BlockState> leafStates = new ArrayList<>();
        private final IntArrayList woodAt = new IntArrayList();
        private final IntArrayList throughAt = new IntArrayList();
        /**
         * The bounds of the collected leaves. finish() searches for wood only within HELD of them.
         */
        private int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        private int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        /** How many leaves were written. */
        int written;

        LeafWalk(BoundingBox box) {
            this.box = box;
        }

        private static void add(IntArrayList list, int x, int y, int z) {
            list.add(x);
            list.add(y);
            list.add(z);
        }

        void leaf(int x, int y, int z, BlockState state) {
            add(leafAt, x, y, z);
            leafStates.add(state);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }

        void wood(int x, int y, int z) {
            add(woodAt, x, y, z);
        }

        void through(int x, int y, int z) {
            add(throughAt, x, y, z);
        }

        /**
         * Places the leaves that are close enough to wood, with their distance
         * set, and returns the cells of the leaves that were pruned, or null.
         */
        @Nullable
        BitSet finish(
                Target target,
                Blueprint local,
                double margin,
                SdfHit h,
                MaterialSample sample,
                @Nullable DoubleBinaryOperator ground,
                Cells cells
        ) {
            // With no leaves, nothing is written and no cells are pruned.
            if (leafStates.isEmpty()) return null;
            // The region around the leaves that wood may be found in, limited to the shape.
            int x0 = minX - HELD;
            int y0 = minY - HELD;
            int z0 = minZ - HELD;
            int x1 = maxX + HELD;
            int y1 = maxY + HELD;
            int z1 = maxZ + HELD;
            var all = SdfPlacer.boxOf(SdfPlacer.this.blueprint, SdfPlacer.this.maxIso);
            if (all != null) {
                x0 = Math.max(x0, Math.min(all.minX(), minX));
                y0 = Math.max(y0, Math.min(all.minY(), minY));
                z0 = Math.max(z0, Math.min(all.minZ(), minZ));
                x1 = Math.min(x1, Math.max(all.maxX(), maxX));
                y1 = Math.min(y1, Math.max(all.maxY(), maxY));
                z1 = Math.min(z1, Math.max(all.maxZ(), maxZ));
            }
            int sx = x1 - x0 + 1;
            int sy = y1 - y0 + 1;
            int sz = z1 - z0 + 1;

            // One byte per region cell, indexed x, z, y like Cells.
            byte[] kind = new byte[sx * sy * sz];
            BoundingBox region = new BoundingBox(x0, y0, z0, x1, y1, z1);
            // Cells outside the box are read from the shape; the reference pass uses the local blueprint.
            Blueprint around = x0 >= box.minX() && y0 >= box.minY() && z0 >= box.minZ()
                    && x1 <= box.maxX() && y1 <= box.maxY() && z1 <= box.maxZ() ? null
                    : h.isReference() ? local
                    : SdfPlacer.this.blueprint.cull(new Aabb(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1), margin);
            if (around != null) {
                Parts parts = new Parts(around, region, margin);
                for (int x = x0; x <= x1; x++) {
                    for (int z = z0; z <= z1; z++) {
                        Blueprint part = around;
                        int y = y0;
                        boolean fresh = true;
                        for (; y <= y1; y++) {
                            // Cells inside the box were recorded while placing.
                            if (SdfPlacer.inside(box, x, y, z)) {
                                y = box.maxY();
                                fresh = true;
                                continue;
                            }
                            // Parts are looked up at 4-cell steps counted from y0, and again after
                            // a jump.
                            if (fresh || (((y - y0) & Parts.MASK) == 0)) {
                                fresh = false;
                                part = parts.at(x, y, z);
                                if (part == null) {
                                    // Empty parts are skipped to their last row, in the same way
                                    // as in the main loop.
                                    y = y0 + ((y - y0) | Parts.MASK);
                                    fresh = true;
                                    continue;
                                }
                            }
                            part.eval(x + 0.5, y + 0.5, z + 0.5, h);
                            if (h.role < 0 || h.d >= maxIso) continue;
                            ResolvedMaterial material = byRole[h.role];
                            if (material == null || h.d >= material.iso()) continue;
                            // Carved cells are neither wood nor leaves, so they stay NOTHING and
                            // block the distance walk.
                            if (material.mode() == PlacementMode.CARVE) continue;
                            fill(sample, h, x, y, z, ground);
                            BlockState state = material.pick(sample);
                            if (state == null) continue;
                            int i = ((x - x0) * sz + (z - z0)) * sy + (y - y0);
                            // The same classification as in the main loop: leaves by sample.leaf,
                            // wood by holdsLeaves, and other blocks with a distance property as
                            // leaves the distance passes through.
                            if (sample.leaf) {
                                kind[i] = LEAF;
                            } else if (holdsLeaves[h.role]) {
                                kind[i] = WOOD;
                            } else if (state.hasProperty(BlockStateProperties.DISTANCE)) {
                                kind[i] = LEAF;
                            }
                        }
                    }
                }
            }
            // Leaves are marked last, so a position in more than one list ends up as LEAF.
            // Positions outside the region are skipped in mark().
            mark(kind, woodAt, WOOD, x0, y0, z0, sx, sy, sz);
            mark(kind, throughAt, LEAF, x0, y0, z0, sx, sy, sz);
            mark(kind, leafAt, LEAF, x0, y0, z0, sx, sy, sz);

            // Breadth-first distance from wood through leaves.
            byte[] distance = new byte[kind.length];
            // 7 is one more than HELD and means not reached.
            Arrays.fill(distance, (byte) 7);
            IntArrayList front = new IntArrayList();
            IntArrayList next = new IntArrayList();
            for (int i = 0; i < kind.length; i++) {
                if (kind[i] == WOOD) {
                    distance[i] = 0;
                    front.add(i);
                }
            }
            int stepX = sz * sy;
            int stepZ = sy;
            // Each round moves one step from wood, and only into LEAF cells whose distance it
            // lowers. It stops after HELD rounds or when nothing changed.
            for (int d = 1; d <= HELD && !front.isEmpty(); d++) {
                for (int k = 0; k < front.size(); k++) {
                    int i = front.getInt(k);
                    // Undoes the x, z, y index: y varies fastest, then z, then x.
                    int y = i % sy;
                    int z = (i / sy) % sz;
                    int x = i / stepX;
                    if (x > 0) step(kind, distance, next, i - stepX, d);
                    if (x < sx - 1) step(kind, distance, next, i + stepX, d);
                    if (z > 0) step(kind, distance, next, i - stepZ, d);
                    if (z < sz - 1) step(kind, distance, next, i + stepZ, d);
                    if (y > 0) step(kind, distance, next, i - 1, d);
                    if (y < sy - 1) step(kind, distance, next, i + 1, d);
                }
                IntArrayList t = front;
                front = next;
                next = t;
                next.clear();
            }

            // Leaves too far from wood are pruned unless they are persistent.
            BitSet pruned = null;
            // Leaves unreached within HELD steps are pruned unless the state is persistent. A
            // persistent leaf that is not reached is written with distance 7. For example, a leaf
            // two steps from a log gets distance 2.
            for (int k = 0; k < leafStates.size(); k++) {
                int x = leafAt.getInt(k * 3);
                int y = leafAt.getInt(k * 3 + 1);
                int z = leafAt.getInt(k * 3 + 2);
                BlockState state = leafStates.get(k);
                int d = distance[((x - x0) * sz + (z - z0)) * sy + (y - y0)];
                if (d > HELD && !(state.hasProperty(BlockStateProperties.PERSISTENT)
                        && state.getValue(BlockStateProperties.PERSISTENT))) {
                    // Allocated only when the first leaf is pruned; decorate() then skips carriers
                    // at these cells.
                    if (pruned == null) pruned = new BitSet(cells.volume());
                    pruned.set(cells.index(x, y, z));
                } else {
                    state = state.setValue(BlockStateProperties.DISTANCE, Math.max(1, d));
                    target.set(x, y, z, state);
                    // Written leaves count as placed, so clearLoosePlants checks what stands above
                    // them.
                    cells.mark(x, y, z, false, false);
                    written++;
                }
            }
            return pruned;
        }

        /**
         * Positions outside the region are dropped; the recorded lists hold positions from inside
         * the box.
         */
        private static void mark(byte[] kind, IntArrayList at, byte what,
                                 int x0, int y0, int z0, int sx, int sy, int sz) {
            for (int k = 0; k < at.size(); k += 3) {
                int x = at.getInt(k) - x0;
                int y = at.getInt(k + 1) - y0;
                int z = at.getInt(k + 2) - z0;
                if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) continue;
                kind[(x * sz + z) * sy + y] = what;
            }
        }

        private static void step(byte[] kind, byte[] distance, IntArrayList next, int i, int d) {
            // Only LEAF cells carry distance; wood, blocked cells and empty cells are never
            // entered.
            if (kind[i] != LEAF) return;
            if (distance[i] > d) {
                distance[i] = (byte) d;
                next.add(i);
            }
        }
    }

    /** Which cells of the box were written, carved, or filled with fluid. */
    private static final class Cells {
        private final BoundingBox box;
        private final int zSpan, ySpan;
        private final BitSet written, carved, fluid;

        Cells(BoundingBox box) {
            this.box = box;
            this.zSpan = box.getZSpan();
            this.ySpan = box.getYSpan();
            long volume = (long) box.getXSpan() * zSpan * ySpan;
            // The bit index is an int, so a box with more cells than Integer.MAX_VALUE is rejected
            // here.
            if (volume > Integer.MAX_VALUE) {
                throw new IllegalArgumentException(
                        "the box is too large: " + box);
            }
            this.written = new BitSet((int) volume);
            this.carved = new BitSet((int) volume);
            this.fluid = new BitSet((int) volume);
        }

        /** The index of a block of the box, in x, z, y order. */
        int index(int x, int y, int z) {
            // y varies fastest, then z, then x. Neighbours in y differ by 1, in z by ySpan, and in
            // x by ySpan * zSpan.
            return ((x - box.minX()) * zSpan + (z - box.minZ())) * ySpan
                    + (y - box.minY());
        }

        int volume() {
            // Computed in int; the constructor has already made sure it fits.
            return box.getXSpan() * zSpan * ySpan;
        }

        void mark(int x, int y, int z, boolean carve, boolean withFluid) {
            int i = index(x, y, z);
            written.set(i);
            if (carve) carved.set(i);
            if (withFluid) fluid.set(i);
        }

        boolean fluid(int x, int y, int z) {
            return fluid.get(index(x, y, z));
        }

        boolean written(int x, int y, int z) {
            return written.get(index(x, y, z));
        }

        boolean carved(int x, int y, int z) {
            return carved.get(index(x, y, z));
        }
    }

    /**
     * Clears what is left loose above the topmost written cell of each run:
     * plants, trees and falling blocks above carved cells, stranded plants
     * above placed ones, and upper halves whose lower half was replaced.
     */
    private int clearLoosePlants(Target target, BoundingBox box, Cells cells) {
        int removed = 0;

        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                for (int y = box.minY(); y < box.maxY(); y++) {
                    if (!cells.written(x, y, z) || cells.written(x, y + 1, z)) continue;
                    if (cells.carved(x, y, z)) {
                        // The fluid flag tells the clearing whether the carved cell below now
                        // holds fluid.
                        removed += LooseBlocks.clearPlantAbove(
                                target, x, y + 1, z, box.maxY(), cells.fluid(x, y, z)
                        );
                        if (!target.sparesTrees()) {
                            // Tree clearing may go above the box, up to the target's ceiling.
                            removed += LooseBlocks.clearTreeAbove(target, x, y + 1, z,
                                    Math.max(box.maxY(), target.ceiling()));
                        }
                        removed += LooseBlocks.settleFallingAbove(
                                target, x, y + 1, z, box.minY(), box.maxY()
                        );
                    } else {
                        BlockState above = target.get(x, y + 1, z);
                        if (!LooseBlocks.isUpperHalf(above)) {
                            removed += clearStranded(target, box, above, x, y + 1, z);
                            continue;
                        }
                        // An upper half over a different block has lost its lower half.
                        BlockState now = target.get(x, y, z);
                        if (now.getBlock() != above.getBlock()) {
                            // The upper half becomes the block form of its own fluid state, so a
                            // waterlogged half leaves its fluid behind.
                            target.set(x, y + 1, z, above.getFluidState().createLegacyBlock());
                            removed++;
                        }
                    }
                }
            }
        }

        return removed;
    }

    /** Clears a loose block, and what stands on it, when it cannot survive where it is. */
    private static int clearStranded(Target target, BoundingBox box, BlockState plant, int x, int y, int z) {
        // Only a loose block that the target says cannot stay is cleared, starting with the block
        // itself and up to the top of the box.
        if (!LooseBlocks.isLoose(plant) || target.survives(x, y, z, plant)) return 0;
        return LooseBlocks.clearPlantAbove(target, x, y, z, box.maxY(), false);
    }

    /** The sides and the cell below that fluid washes into. */
    private static final int[] WASH_X = {1, -1, 0, 0, 0};
    private static final int[] WASH_Y = {0, 0, 0, 0, -1};
    private static final int[] WASH_Z = {0, 0, 1, -1, 0};

    /** Clears loose blocks next to fluid source cells the part placed. */
    private int washAway(Target target, BoundingBox box, Cells cells) {
        int removed = 0;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    if (!cells.fluid(x, y, z)) continue;
                    boolean source = false;
                    boolean asked = false;
                    for (int k = 0; k < WASH_X.length; k++) {
                        int nx = x + WASH_X[k], ny = y + WASH_Y[k], nz = z + WASH_Z[k];
                        if (!inside(box, nx, ny, nz) || cells.fluid(nx, ny, nz)) continue;
                        BlockState there = target.get(nx, ny, nz);
                        if (there.isAir() || !there.getFluidState().isEmpty()
                                || there.hasProperty(BlockStateProperties.WATERLOGGED)) continue;
                        if (!LooseBlocks.isLoose(there)) continue;
                        // Whether the fluid cell is a source is read at most once, and only when
                        // there is a loose neighbour to clear.
                        if (!asked) {
                            asked = true;
                            source = target.get(x, y, z).getFluidState().isSource();
                        }
                        // Flowing fluid washes nothing here; the first loose neighbour found ends
                        // the cell's check.
                        if (!source) break;
                        removed += LooseBlocks.clearPlantAbove(target, nx, ny, nz, box.maxY(), false);
                    }
                }
            }
        }
        return removed;
    }

    /** How far up a cell is checked for fluid that would flood it. */
    private static final int FLOOD_REACH = 24;

    /** How far above a fluid surface a falling block is looked for. */
    private static final int FALL_REACH = 12;

    /** Clears loose blocks that fluid flowing from the part's sources reaches. */
    private static int washReach(Target target, Runs runs) {
        int removed = 0;
        // Each reached cell is cleared up to the top of the readable area rather than only the
        // box.
        for (long at : runs.all()) {
            removed += LooseBlocks.clearPlantAbove(target,
                    BlockPos.getX(at), BlockPos.getY(at), BlockPos.getZ(at), runs.maxY, false);
        }
        return removed;
    }

    /** Copies what the hit found at a cell into the sample. */
    private void fill(MaterialSample sample, SdfHit hit, int x, int y, int z, @Nullable DoubleBinaryOperator ground) {
        sample.x = x;
        sample.y = y;
        sample.z = z;
        // The support starts at the cell itself. decorate() then moves it to the carrier block.
        sample.supportX = x;
        sample.supportY = y;
        sample.supportZ = z;
        sample.sdf = hit.d;
        sample.depth = hit.depth;
        sample.index = hit.index;
        sample.instance = hit.instance;
        sample.lx = hit.lx;
        sample.ly = hit.ly;
        sample.lz = hit.lz;
        sample.pathT = hit.pathT;
        sample.axis = hit.axis;
        sample.slopeDir = hit.slopeDir;
        sample.level = hit.level;
        sample.roomId = hit.roomId;
        sample.roomType = hit.roomType;
        sample.roomHeight = hit.roomHeight;
        sample.roleId = hit.role;
        // attached and leaf are reset on every fill, so values set while picking one cell never
        // carry over to the next.
        sample.attached = -2;
        sample.leaf = false;
        // NaN stands for no ground, so comparisons against it come out false.
        sample.ground = ground == null ? Double.NaN : ground.applyAsDouble(x, z);
    }

    /** Answers a sample's questions about the cells around it, from the shape. */
    private final class Neighbours implements MaterialSample.Neighbours {
        private final Blueprint bp;
        /**
         * A hit of its own, so questions asked during a pick do not overwrite the caller's hit.
         */
        private final SdfHit h;
        private final MaterialSample s;

        Neighbours(Blueprint bp, SdfContext context, MaterialSample s, boolean reference) {
            this.bp = bp;
            this.h = new SdfHit(context).reference(reference);
            this.s = s;
        }

        /**
         * Solid here means inside the iso of a role that places blocks; carved roles and roles
         * without a material do not count.
         */
        private boolean solid(int x, int y, int z) {
            bp.eval(x + 0.5, y + 0.5, z + 0.5, h);
            if (h.role < 0) return false;
            ResolvedMaterial m = byRole[h.role];
            return m != null && m.mode() != PlacementMode.CARVE && h.d < m.iso();
        }

        @Override
        public int attached() {
            for (Direction d : ATTACH_ORDER) {
                if (solid(s.x + d.getStepX(), s.y + d.getStepY(), s.z + d.getStepZ())) {
                    // The answer is the direction's 3D data value (0 to 5), or -1 when no
                    // neighbour is solid.
                    return d.get3DDataValue();
                }
            }
            return -1;
        }

        /**
         * The counterpart of solid: inside the iso of a carving role.
         */
        private boolean carved(int x, int y, int z) {
            bp.eval(x + 0.5, y + 0.5, z + 0.5, h);
            if (h.role < 0) return false;
            ResolvedMaterial m = byRole[h.role];
            return m != null && m.mode() == PlacementMode.CARVE && h.d < m.iso();
        }

        @Override
        public int open() {
            for (Direction d : OPEN_ORDER) {
                if (carved(s.x + d.getStepX(), s.y + d.getStepY(), s.z + d.getStepZ())) {
                    return d.get3DDataValue();
                }
            }
            return -1;
        }

        /** How many cells of the sample's role follow its support in a direction, up to max. */
        @Override
        public int run(Direction dir, int max) {
            // Counts from the support, not from the sample cell, so a decoration measures along
            // its carrier. For example, with the support at y 64, direction UP, and the same role
            // at 65 and 66 but not at 67, the result is 2.
            int role = s.roleId;
            if (role < 0 || byRole[role] == null) return 0;
            double iso = byRole[role].iso();
            int n = 0;
            int x = s.supportX;
            int y = s.supportY;
            int z = s.supportZ;
            for (; n < max; n++) {
                x += dir.getStepX();
                y += dir.getStepY();
                z += dir.getStepZ();
                bp.eval(x + 0.5, y + 0.5, z + 0.5, h);
                // Written as !(d < iso), so a NaN distance also ends the run.
                if (h.role != role || !(h.d < iso)) break;
            }
            return n;
        }
    }

    private static boolean looseBlock(BlockState b) {
        // Air or replaceable, and only when no fluid is in the block.
        return b.getFluidState().isEmpty() && (b.isAir() || b.canBeReplaced());
    }

    /** Whether fluid may pass through the block. */
    private static boolean lets(Target target, BlockState b) {
        return looseBlock(b) || target.washedAway(b);
    }

    /**
     * Inclusive on every face, like BoundingBox.
     */
    private static boolean inside(BoundingBox box, int x, int y, int z) {
        return x >= box.minX() && x <= box.maxX() && y >= box.minY() && y <= box.maxY()
                && z >= box.minZ() && z <= box.maxZ();
    }

    /** Whether fluid of the role would flow out through the cell. */
    private boolean leaks(Target target, BoundingBox box, Blueprint local, SdfHit h, MaterialSample sample,
                          int x, int y, int z, @Nullable DoubleBinaryOperator ground, int fluidRole) {
        boolean[] drains = sealDrains[fluidRole];
        if (drains != null) {
            local.eval(x + 0.5, y + 0.5, z + 0.5, h);
            if (h.role >= 0 && drains[h.role] && h.d < 0.0) return false;
        }
        if (inside(box, x, y, z)) {
            if (!lets(target, target.get(x, y, z))) return false;
            SdfSeal seal = byRole[fluidRole].seal();
            // The row below the box is treated as not holding fluid, so a passable bottom cell
            // leaks.
            return seal == null || !seal.openToFluid() || y - 1 < box.minY()
                    || target.get(x, y - 1, z).getFluidState().isEmpty();
        }
        // Outside the box, the shape and the ground decide.
        local.eval(x + 0.5, y + 0.5, z + 0.5, h);
        ResolvedMaterial m = h.role < 0 ? null : byRole[h.role];
        if (m != null && h.d < m.iso()) {
            // Carved air lets fluid out; carved fluid joins it and does not count as a leak.
            if (m.mode() == PlacementMode.CARVE) return !m.isFluid();
            // A placing role holds the fluid when its pick yields a block. REPLACE_SOLID roles
            // fall through to the ground test.
            if (m.mode() != PlacementMode.REPLACE_SOLID) {
                fill(sample, h, x, y, z, ground);
                if (m.pick(sample) != null) return false;
            }
        }
        // A cell at or above the floored ground height leaks. For example, ground 63.4 means y 63
        // leaks and y 62 holds. Without a ground, nothing outside leaks unless the shape carves
        // air there.
        return ground != null && y >= Math.floor(ground.applyAsDouble(x, z));
    }

    /**
     * Seals the fluid cells the part placed: cells that leak sideways or down
     * are replaced by their seal, and gaps below the lowest fluid of a column
     * are bridged or shelled.
     */
    private int seal(Target target, BoundingBox box, Blueprint local, SdfHit hit, MaterialSample sample,
                     @Nullable DoubleBinaryOperator ground, IntArrayList cells) {
        // A probe hit of its own, so leaks() can evaluate while putSeal() is using hit.
        SdfHit probe = new SdfHit(hit.ctx).reference(hit.isReference());
        int width = box.getZSpan();
        int columns = box.getXSpan() * width;
        int[] lowest = new int[columns];
        int[] lowestRole = new int[columns];
        Arrays.fill(lowest, Integer.MAX_VALUE);
        int written = 0;
        // Marks the cells already sealed in the first round, so the second round skips them.
        boolean[] done = new boolean[cells.size() / 4];
        for (int i = 0; i < cells.size(); i += 4) {
            int x = cells.getInt(i);
            int y = cells.getInt(i + 1);
            int z = cells.getInt(i + 2);
            int role = cells.getInt(i + 3);
            boolean leak = false;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (leaks(target, box, local, probe, sample, x + d.getStepX(), y, z + d.getStepZ(), ground, role)) {
                    leak = true;
                    break;
                }
            }
            if (leak) {
                written += putSeal(target, box, local, hit, sample, ground, x, y, z, sealRole[role]);
                done[i / 4] = true;
            } else {
                int c = (x - box.minX()) * width + (z - box.minZ());
                // Only unsealed cells set the lowest cell of a column, so a sealed bottom cell
                // does not hide the fluid above it.
                if (y < lowest[c]) {
                    lowest[c] = y;
                    lowestRole[c] = role;
                }
            }
        }
        for (int i = 0; i < cells.size(); i += 4) {
            if (done[i / 4]) continue;
            int x = cells.getInt(i);
            int y = cells.getInt(i + 1);
            int z = cells.getInt(i + 2);
            int role = cells.getInt(i + 3);
            // The lowest cell of each column is left to the bridging round.
            if (y != lowest[(x - box.minX()) * width + (z - box.minZ())]
                    && leaks(target, box, local, probe, sample, x, y - 1, z, ground, role)) {
                written += putSeal(target, box, local, hit, sample, ground, x, y, z, sealRole[role]);
            }
        }
        for (int c = 0; c < columns; c++) {
            if (lowest[c] == Integer.MAX_VALUE) continue;
            int x = box.minX() + c / width;
            int z = box.minZ() + c % width;
            int role = lowestRole[c];
            SdfSeal seal = byRole[role].seal();
            int bed = sealRole[role];
            int gap = 0;
            int y = lowest[c] - 1;
            boolean grounded = false;
            boolean wet = false;
            // Walks down over passable cells, at most bridgeDepth + 1 of them. gap counts the
            // passable cells passed. The walk stops at the first block fluid cannot pass, noting
            // whether that block is dry ground or fluid.
            for (; y >= box.minY() && gap <= seal.bridgeDepth(); gap++, y--) {
                BlockState b = target.get(x, y, z);
                if (!lets(target, b)) {
                    grounded = b.getFluidState().isEmpty();
                    wet = !grounded;
                    break;
                }
            }
            // No gap needs no bridge, and fluid below means the column already joins other fluid.
            if (gap == 0 || wet) continue;
            // For example, with bridgeDepth 2 and lowest fluid at 70: air at 69 and 68 over stone
            // at 67 gives gap 2 on dry ground, so 69 and 68 are filled. Air at 69, 68 and 67 gives
            // gap 3, and the column gets a shell instead.
            if (gap <= seal.bridgeDepth() && grounded) {
                // A short gap down to solid ground is filled completely.
                for (int fy = lowest[c] - 1; fy > lowest[c] - 1 - gap; fy--) {
                    written += putSeal(target, box, local, hit, sample, ground, x, fy, z, bed);
                }
                continue;
            }
            // Otherwise the fluid gets a shell below it.
            for (int fy = lowest[c] - 1; fy > lowest[c] - 1 - seal.shell() && fy >= box.minY()
                    && lets(target, target.get(x, fy, z)); fy--) {
                written += putSeal(target, box, local, hit, sample, ground, x, fy, z, bed);
            }
        }
        return written;
    }

    private int putSeal(Target target, BoundingBox box, Blueprint local, SdfHit hit, MaterialSample sample,
                        @Nullable DoubleBinaryOperator ground, int x, int y, int z, int role) {
        // The shape is evaluated again at the seal cell so the sample describes that cell. The
        // role id is then switched to the seal role, so the seal material picks as if the cell
        // were its own.
        local.eval(x + 0.5, y + 0.5, z + 0.5, hit);
        fill(sample, hit, x, y, z, ground);
        sample.roleId = role;
        BlockState state = byRole[role].pick(sample);
        if (state == null) return 0;
        target.set(x, y, z, state);
        // Above the box nothing is checked; otherwise, a loose block left standing on the new seal
        // is cleared when it cannot stay.
        if (y + 1 > box.maxY()) return 1;
        return 1 + clearStranded(target, box, target.get(x, y + 1, z), x, y + 1, z);
    }

    private static boolean notGround(BlockState b) {
        // The same test KEEP_EXISTING and REPLACE_SOLID use to tell empty space from ground.
        return b.isAir() || b.canBeReplaced();
    }

    private static boolean freeForPlant(BlockState b) {
        // Fluid blocks count as free, but waterlogged blocks do not, since they are not
        // LiquidBlock.
        return b.isAir() || b.getBlock() instanceof LiquidBlock;
    }

    /** Places the decorations of the carriers around every free cell near the shape. */
    private int decorate(Target target, BoundingBox box, Blueprint local, SdfContext context, SdfHit hit,
                         MaterialSample sample, @Nullable DoubleBinaryOperator ground, Cells cells, BitSet near,
                         @Nullable BitSet pruned, @Nullable Parts parts, @Nullable BitSet carriers) {
        SdfHit carrierHit = new SdfHit(context).reference(hit.isReference());
        SdfHit volumeHit = new SdfHit(context.asVolume()).reference(hit.isReference());
        SdfHit calmHit = new SdfHit(context).reference(hit.isReference());
        Direction[] dirs = Direction.values();
        BlockState[] picked = new BlockState[6];
        int[] rule = new int[6];
        int[] roleOf = new int[6];
        // Both are built once per box. Runs follows the flow only when reaches() is first asked.
        Falls falls = new Falls(target, box);
        Runs runs = new Runs(target, box, cells, local, new SdfHit(context).reference(hit.isReference()), sample,
                ground, near);
        int written = 0;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    if (!near.get(cells.index(x, y, z))) continue;
                    BlockState there = target.get(x, y, z);
                    if (!freeForPlant(there)) continue;
                    boolean liquid = there.getBlock() instanceof LiquidBlock;
                    // Without parts, the cell is evaluated here; hit also feeds fluidTop. With
                    // parts, a dry cell needs a carrier next to it, and only liquid cells are
                    // evaluated.
                    if (carriers == null) {
                        local.eval(x + 0.5, y + 0.5, z + 0.5, hit);
                        if (!(hit.d < maxIso + DECORATION_REACH)) continue;
                    } else {
                        if (!liquid && !anyCarrier(box, cells, carriers, x, y, z)) continue;
                        if (liquid) {
                            partAt(parts, local, box, x, y, z).eval(x + 0.5, y + 0.5, z + 0.5, hit);
                        }
                    }
                    if (liquid) {
                        // A fluid-top decoration, when placed, takes the cell, and no carrier
                        // decoration is tried there.
                        int top = fluidTop(target, box, local, carrierHit, sample, ground, there, x, y, z, hit);
                        if (top >= 0) {
                            written += top;
                            continue;
                        }
                    }
                    int volume = 0;
                    int calm = 0;
                    int dry = 0;
                    boolean any = false;
                    // The directions run in Direction.values() order, which is also the order in
                    // which place() picks the first decoration.
                    for (int k = 0; k < 6; k++) {
                        Direction toCarrier = dirs[k];
                        picked[k] = null;
                        int cx = x + toCarrier.getStepX();
                        int cy = y + toCarrier.getStepY();
                        int cz = z + toCarrier.getStepZ();
                        // Neighbours outside the box, or all neighbours when carriers are not
                        // tracked, are evaluated from the shape. Inside the box, only marked
                        // carriers are evaluated.
                        if (carriers == null || !inside(box, cx, cy, cz)) {
                            local.eval(cx + 0.5, cy + 0.5, cz + 0.5, carrierHit);
                        } else {
                            if (!carriers.get(cells.index(cx, cy, cz))) continue;
                            partAt(parts, local, box, cx, cy, cz).eval(cx + 0.5, cy + 0.5, cz + 0.5, carrierHit);
                        }
                        int role = carrierHit.role;
                        if (role < 0) continue;
                        ResolvedMaterial m = byRole[role];
                        if (m == null || m.decorations().length == 0 || carrierHit.d >= m.iso()) continue;
                        Direction outward = toCarrier.getOpposite();
                        // Fluid carries decorations only on its surface, from below.
                        boolean fluidCarrier = m.isFluid() && toCarrier == Direction.DOWN;
                        if (m.mode() == PlacementMode.CARVE && !fluidCarrier) continue;
                        if (fluidCarrier) {
                            // A surface decoration needs an air cell over a fluid source block
                            // inside the box.
                            if (!there.isAir() || !inside(box, cx, cy, cz)) continue;
                            BlockState water = target.get(cx, cy, cz);
                            if (!(water.getBlock() instanceof LiquidBlock)
                                    || !water.getFluidState().isSource()) continue;
                        } else {
                            // A REPLACE_SOLID carrier that is still air or replaceable was not
                            // placed, and a pruned leaf was never written; neither carries
                            // anything.
                            if (m.mode() == PlacementMode.REPLACE_SOLID && inside(box, cx, cy, cz)
                                    && notGround(target.get(cx, cy, cz)) || pruned != null
                                    && inside(box, cx, cy, cz) && pruned.get(cells.index(cx, cy, cz))) {
                                continue;
                            }
                            fill(sample, carrierHit, cx, cy, cz, ground);
                            // The carrier must pick a block here, and a decoration must not rest
                            // on a falling block that would fall.
                            if (m.pick(sample) == null || toCarrier == Direction.DOWN
                                    && unstable(target, box, cx, cy, cz)) {
                                continue;
                            }
                        }
                        // The sample now describes the decoration cell, with its support at the
                        // carrier and attached set to the direction toward it.
                        fill(sample, carrierHit, x, y, z, ground);
                        sample.supportX = cx;
                        sample.supportY = cy;
                        sample.supportZ = cz;
                        sample.attached = toCarrier.get3DDataValue();
                        SdfDecoration.Resolved[] decorations = m.decorations();
                        for (int j = 0; j < decorations.length; j++) {
                            SdfDecoration.Resolved d = decorations[j];
                            // Fluid-top rules belong to fluidTop(). Surface rules apply only to
                            // fluid carriers, and other rules only to solid carriers that have the
                            // outward face.
                            if (d.on() == SdfDecoration.On.FLUID_TOP
                                    || (d.on() == SdfDecoration.On.FLUID_SURFACE) != fluidCarrier
                                    || !fluidCarrier && !d.hasFace(outward)) continue;
                            if (!fluidCarrier && d.side() != SdfDecoration.Side.BOTH) {
                                // Decided once per cell: 1 means the cell lies inside the volume
                                // (distance below zero), and 2 means outside.
                                if (volume == 0) {
                                    local.eval(x + 0.5, y + 0.5, z + 0.5, volumeHit);
                                    volume = volumeHit.d < 0.0 ? 1 : 2;
                                }
                                if ((d.side() == SdfDecoration.Side.INSIDE) != (volume == 1)) continue;
                            }
                            BlockState state = m.pickDecoration(j, sample);
                            if (state == null) continue;
                            if (fluidCarrier) {
                                // Decided once per cell: 1 means calm and not reached by flow.
                                // calm() and runs.reaches() may refill the shared sample through
                                // the seal checks, so it is filled again for this carrier
                                // afterwards.
                                if (calm == 0) {
                                    calm = calm(target, box, local, calmHit, falls, x, y, z)
                                            && !runs.reaches(x, y, z) ? 1 : 2;
                                    fill(sample, carrierHit, x, y, z, ground);
                                    sample.supportX = cx;
                                    sample.supportY = cy;
                                    sample.supportZ = cz;
                                    sample.attached = toCarrier.get3DDataValue();
                                }
                                // Rough fluid gets no surface decoration from this carrier at all.
                                if (calm == 2) break;
                            }
                            if (!fluidCarrier && !liquid && target.washedAway(state)) {
                                // Blocks that fluid would wash away go only where no fluid floods
                                // or flows. Decided once per cell, with the sample refilled
                                // afterwards for the same reason as above.
                                if (dry == 0) {
                                    dry = !flooded(target, box, local, calmHit, sample, ground, x, y, z)
                                            && !runs.reaches(x, y, z) ? 1 : 2;
                                    fill(sample, carrierHit, x, y, z, ground);
                                    sample.supportX = cx;
                                    sample.supportY = cy;
                                    sample.supportZ = cz;
                                    sample.attached = toCarrier.get3DDataValue();
                                }
                                // Unlike calmness, a wet cell only skips this rule, so a later
                                // rule that fluid does not wash away can still be chosen.
                                if (dry == 2) continue;
                            }
                            picked[k] = state;
                            rule[k] = j;
                            roleOf[k] = role;
                            any = true;
                            break;
                        }
                    }
                    if (any) {
                        written += place(target, box, there, dirs, picked, rule, roleOf, x, y, z);
                    }
                }
            }
        }
        return written;
    }

    /** Whether any neighbour of the cell is a carrier; cells on the box's faces always count. */
    private static boolean anyCarrier(BoundingBox box, Cells cells, BitSet carriers, int x, int y, int z) {
        // Neighbours beyond the box's faces are not in the bitset, so a face cell cannot be ruled
        // out and is always checked fully.
        if (x == box.minX() || x == box.maxX() || y == box.minY() || y == box.maxY() || z == box.minZ()
                || z == box.maxZ()) return true;
        int i = cells.index(x, y, z);
        // The offsets follow the Cells index: 1 for y, ySpan for z, and ySpan * zSpan for x.
        return carriers.get(i - 1) || carriers.get(i + 1) || carriers.get(i - cells.ySpan)
                || carriers.get(i + cells.ySpan) || carriers.get(i - cells.ySpan * cells.zSpan)
                || carriers.get(i + cells.ySpan * cells.zSpan);
    }

    private static Blueprint partAt(@Nullable Parts parts, Blueprint local, BoundingBox box, int x, int y, int z) {
        if (parts == null) return local;
        Blueprint part = parts.at(x, y, z);
        // An empty part falls back to the local blueprint, so the caller always has something to
        // evaluate.
        return part == null ? local : part;
    }

    /** Whether the fluid surface at the cell is still: no fluid or falling blocks above, no fluid around. */
    private boolean calm(Target target, BoundingBox box, Blueprint local, SdfHit h, Falls falls, int x, int y, int z) {
        if (wet(target, box, local, h, x, y + 1, z)) return false;
        if (falls.over(x, y, z)) return false;
        // Only the first four entries of CALM_AROUND, the direct sides, are checked for shape
        // fluid outside the box.
        for (int k = 0; k < 4; k++) {
            int nx = x + CALM_AROUND[k][0];
            int nz = z + CALM_AROUND[k][2];
            if (nx < box.minX() || nx > box.maxX() || nz < box.minZ() || nz > box.maxZ()) {
                for (int up = y + 2; up <= box.maxY(); up++) {
                    if (wetShape(local, h, nx, up, nz)) return false;
                }
            }
        }
        for (int up = y + 1; up <= box.maxY() && up <= y + FALL_REACH; up++) {
            BlockState above = target.get(x, up, z);
            if (above.isAir()) continue;
            if (above.getBlock() instanceof FallingBlock) return false;
            break;
        }
        for (int[] d : CALM_AROUND) {
            if (wet(target, box, local, h, x + d[0], y + d[1], z + d[2])) return false;
        }
        return true;
    }

    /** Whether fluid above or beside the column of the cell would flow onto it. */
    private boolean flooded(
            Target target, BoundingBox box, Blueprint local, SdfHit h,
            MaterialSample sample, @Nullable DoubleBinaryOperator ground,
            int x, int y, int z
    ) {
        // Scans upward from the cell, at most FLOOD_REACH rows and never past the box. Fluid above
        // floods the cell, and a block fluid cannot pass shields it from everything higher. At
        // each row, the four sides are checked too.
        for (int up = y; up <= box.maxY() && up <= y + FLOOD_REACH; up++) {
            if (up > y) {
                BlockState above = target.get(x, up, z);
                if (!above.getFluidState().isEmpty()) return true;
                if (!lets(target, above)) return false;
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int nx = x + d.getStepX(), nz = z + d.getStepZ();
                if (inside(box, nx, up, nz)) {
                    if (!target.get(nx, up, nz).getFluidState().isEmpty()) return true;
                } else if (wetShape(local, h, nx, up, nz)
                        && !sealedBeyond(target, box, local, h, sample, ground, nx, up, nz, h.role)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the fluid role has a seal that its cell would be sealed with, because it leaks sideways. */
    private boolean sealedBeyond(Target target, BoundingBox box, Blueprint local, SdfHit h, MaterialSample sample,
                                 @Nullable DoubleBinaryOperator ground, int x, int y, int z, int fluidRole) {
        // The same test as the first sealing round: a sealed role whose cell leaks sideways gets
        // replaced by its seal.
        if (sealRole[fluidRole] < 0) return false;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (leaks(target, box, local, h, sample, x + d.getStepX(), y, z + d.getStepZ(), ground, fluidRole)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Where fluid flowing from sources spreads: down through open cells, and a
     * few cells sideways over solid ground.
     */
    private final class Runs {
        /** How far fluid spreads sideways over solid ground. */
        static final int SPREAD = 7;

        private final Target target;
        private final BoundingBox box;
        private final Cells cells;
        private final Blueprint local;
        private final SdfHit h;
        private final MaterialSample asked;
        @Nullable
        private final DoubleBinaryOperator ground;
        private final BitSet near;
        private final boolean own;
        /**
         * The readable area is the box widened to whole 16-block chunks in x and z. For example, x
         * 37 to 50 becomes 32 to 63. y runs from the box's bottom up to maxY.
         */
        private final int minX, maxX, minZ, maxZ, maxY;
        /**
         * Maps each reached cell to the spread it had left there. It is created on first use, and
         * a missing key reads as 0.
         */
        private Long2IntOpenHashMap reached;

        /** Flow from the sources around the box and from the shape's fluid behind its faces. */
        Runs(Target target, BoundingBox box, Cells cells, Blueprint local, SdfHit h,
             MaterialSample asked, @Nullable DoubleBinaryOperator ground, BitSet near) {
            this.asked = asked;
            this.target = target;
            this.box = box;
            this.cells = cells;
            this.local = local;
            this.h = h;
            this.ground = ground;
            this.near = near;
            this.own = false;
            // Widened to chunk bounds by clearing or setting the four low bits.
            this.minX = box.minX() & ~15;
            this.maxX = box.maxX() | 15;
            this.minZ = box.minZ() & ~15;
            this.maxZ = box.maxZ() | 15;
            // Up to Falls.REACH above the box, but not past the target's ceiling, and never below
            // the box's top. With the default ceiling, maxY is box.maxY.
            this.maxY = Math.max(box.maxY(),
                    Math.min(target.ceiling(), box.maxY() + Falls.REACH));
        }

        /** Flow from the fluid sources the part placed itself. */
        Runs(Target target, BoundingBox box, Cells cells) {
            this.asked = null;
            this.target = target;
            this.box = box;
            this.cells = cells;
            this.local = null;
            this.h = null;
            this.ground = null;
            this.near = null;
            this.own = true;
            this.minX = box.minX() & ~15;
            this.maxX = box.maxX() | 15;
            this.minZ = box.minZ() & ~15;
            this.maxZ = box.maxZ() | 15;
            this.maxY = Math.max(box.maxY(),
                    Math.min(target.ceiling(), box.maxY() + Falls.REACH));
        }

        /** Every cell the flow reaches. */
        LongSet all() {
            if (reached == null) follow();
            return reached.keySet();
        }

        /** Whether the flow reaches the cell. */
        boolean reaches(int x, int y, int z) {
            if (reached == null) follow();
            return reached.containsKey(BlockPos.asLong(x, y, z));
        }

        /** Whether the cell lies in the chunks around the box that may be read. */
        private boolean read(int x, int y, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ
                    && y >= box.minY() && y <= maxY;
        }

        private void follow() {
            reached = new Long2IntOpenHashMap();
            ArrayDeque<int[]> open = new ArrayDeque<>();
            if (own) {
                for (int i = cells.fluid.nextSetBit(0); i >= 0; i = cells.fluid.nextSetBit(i + 1)) {
                    // Undoes the Cells index: y varies fastest, then z, then x.
                    int y = box.minY() + i % cells.ySpan;
                    int z = box.minZ() + (i / cells.ySpan) % cells.zSpan;
                    int x = box.minX() + i / (cells.ySpan * cells.zSpan);
                    if (target.get(x, y, z).getFluidState().isSource()) {
                        for (Direction d : Direction.Plane.HORIZONTAL) {
                            enter(open, x + d.getStepX(), y, z + d.getStepZ(), SPREAD);
                        }
                    }
                }
                run(open);
                return;
            }
            // Fluid of the shape just outside the box's side faces.
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int x = box.minX(); x <= box.maxX(); x++) {
                    edge(open, x, y, box.minZ(), 0, -1);
                    edge(open, x, y, box.maxZ(), 0, 1);
                }
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    edge(open, box.minX(), y, z, -1, 0);
                    edge(open, box.maxX(), y, z, 1, 0);
                }
            }
            // Fluid sources already in the readable area.
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int y = box.minY(); y <= maxY; y++) {
                        if (target.get(x, y, z).getFluidState().isSource()) {
                            for (Direction d : Direction.Plane.HORIZONTAL) {
                                enter(open, x + d.getStepX(), y, z + d.getStepZ(), SPREAD);
                            }
                        }
                    }
                }
            }
            run(open);
        }

        private void run(ArrayDeque<int[]> open) {
            while (!open.isEmpty()) {
                int[] at = open.poll();
                int x = at[0], y = at[1], z = at[2], left = at[3];
                // Fluid falls first, and only spreads sideways over what holds it.
                if (!read(x, y - 1, z)) continue;
                BlockState below = target.get(x, y - 1, z);
                if (!below.getFluidState().isEmpty()) continue;
                // Falling restores the full spread. Over a blocking cell, it spreads sideways with
                // one less: a flow entered with 7 reaches 6 more cells sideways, and a cell with 1
                // left spreads no further.
                if (lets(target, below)) {
                    enter(open, x, y - 1, z, SPREAD);
                } else if (left > 1) {
                    for (Direction d : Direction.Plane.HORIZONTAL) {
                        enter(open, x + d.getStepX(), y, z + d.getStepZ(), left - 1);
                    }
                }
            }
        }

        /** Starts a flow at a face cell when the shape has unsealed fluid right outside it. */
        private void edge(ArrayDeque<int[]> open, int x, int y, int z, int dx, int dz) {
            // Only face cells near the shape are started from, and only when they are dry and
            // passable.
            if (!near.get(cells.index(x, y, z))) return;
            BlockState state = target.get(x, y, z);
            if (!state.getFluidState().isEmpty() || !SdfPlacer.this.lets(target, state)) return;
            if (!SdfPlacer.this.wetShape(local, h, x + dx, y, z + dz)) return;
            // The role the shape found just outside, left in h by wetShape().
            int role = h.role;
            if (SdfPlacer.this.sealedBeyond(
                    target, box, local, h, asked, ground, x + dx, y, z + dz, role
            )) return;
            enter(open, x, y, z, SPREAD);
        }

        private void enter(ArrayDeque<int[]> open, int x, int y, int z, int left) {
            if (!read(x, y, z)) return;
            BlockState state = target.get(x, y, z);
            if (!state.getFluidState().isEmpty() || !SdfPlacer.lets(target, state)) return;
            // A cell is visited again only with more spread left.
            long i = BlockPos.asLong(x, y, z);
            // A cell is visited again only with more spread left. Since spread only falls when
            // moving sideways, the walk ends.
            if (reached.get(i) >= left) return;
            reached.put(i, left);
            open.add(new int[]{x, y, z, left});
        }
    }

    /**
     * The highest fluid in each column of the placement area, for deciding
     * whether fluid lies above a cell or beside it.
     */
    private static final class Falls {
        /**
         * How far above the box the columns are searched for fluid, capped by the target's
         * ceiling.
         */
        static final int REACH = 48;

        private static final int UNREAD = Integer.MIN_VALUE;
        /**
         * NONE sorts below every real y but differs from UNREAD, so an empty column is cached and
         * not scanned again.
         */
        private static final int NONE = -Integer.MAX_VALUE;
        private final Target target;
        private final BoundingBox box;
        private final int top;
        private final int[] highest;

        Falls(Target target, BoundingBox box) {
            this.target = target;
            this.box = box;
            this.top = Math.max(box.maxY(), Math.min(target.ceiling(), box.maxY() + REACH));
            this.highest = new int[box.getXSpan() * box.getZSpan()];
            Arrays.fill(highest, UNREAD);
        }

        private int highest(int x, int z) {
            // Columns outside the box answer NONE without being read, so over() only sees fluid
            // within the box's columns.
            if (x < box.minX() || x > box.maxX() || z < box.minZ() || z > box.maxZ()) return NONE;
            int i = (x - box.minX()) * box.getZSpan() + (z - box.minZ());
            int y = highest[i];
            if (y != UNREAD) return y;
            y = NONE;
            // Scans downward from the top, so the first fluid found is the highest.
            for (int yy = top; yy >= box.minY(); yy--) {
                if (!target.get(x, yy, z).getFluidState().isEmpty()) {
                    y = yy;
                    break;
                }
            }
            highest[i] = y;
            return y;
        }

        /** Whether fluid lies higher than y in the column or in one beside it. */
        boolean over(int x, int y, int z) {
            return highest(x, z) > y || highest(x + 1, z) > y || highest(x - 1, z) > y
                    || highest(x, z + 1) > y || highest(x, z - 1) > y;
        }
    }

    /** The cells around a fluid surface cell that must be dry for it to count as calm. */
    private static final int[][] CALM_AROUND = {
            {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1},
            {2, 0, 0}, {-2, 0, 0}, {0, 0, 2}, {0, 0, -2},
            {1, 0, 1}, {1, 0, -1}, {-1, 0, 1}, {-1, 0, -1},
            {1, 1, 0}, {-1, 1, 0}, {0, 1, 1}, {0, 1, -1},
    };

    /** Whether the cell holds fluid: read from the target inside the box, from the shape outside it. */
    private boolean wet(Target target, BoundingBox box, Blueprint local, SdfHit h, int x, int y, int z) {
        // Inside the box, the world already holds what was placed; outside it, only the shape can
        // tell.
        return inside(box, x, y, z)
                ? !target.get(x, y, z).getFluidState().isEmpty()
                : wetShape(local, h, x, y, z);
    }

    /** Whether the shape places fluid at the cell. */
    private boolean wetShape(Blueprint local, SdfHit h, int x, int y, int z) {
        // Leaves h holding the role at the cell, which callers read right afterwards.
        local.eval(x + 0.5, y + 0.5, z + 0.5, h);
        if (h.role < 0) return false;
        ResolvedMaterial m = byRole[h.role];
        return m != null && m.isFluid() && h.d < m.iso();
    }

    /**
     * Places a fluid-top decoration in the topmost fluid cell of a role, and
     * returns how many blocks it wrote, or -1 when none fits.
     */
    private int fluidTop(Target target, BoundingBox box, Blueprint local, SdfHit above, MaterialSample sample,
                         @Nullable DoubleBinaryOperator ground, BlockState there, int x, int y, int z, SdfHit hit) {
        int role = hit.role;
        if (role < 0) return -1;
        ResolvedMaterial m = byRole[role];
        if (m == null || !m.hasFluidTop() || !m.isFluid() || !(hit.d < m.iso())) return -1;
        local.eval(x + 0.5, y + 1.5, z + 0.5, above);
        if (above.role == role && above.d < m.iso()) return -1;
        fill(sample, hit, x, y, z, ground);
        // -1 marks that the decoration rests on no carrier.
        sample.attached = -1;
        SdfDecoration.Resolved[] decorations = m.decorations();
        for (int j = 0; j < decorations.length; j++) {
            if (decorations[j].on() != SdfDecoration.On.FLUID_TOP) continue;
            BlockState base = m.pickDecoration(j, sample);
            if (base == null) continue;
            FluidState fluid = there.getFluidState();
            if (!DecorationStates.fitsFluid(base, fluid)) continue;
            if (!DecorationStates.isTwoTall(base)) {
                target.set(x, y, z, DecorationStates.withFluid(base, fluid));
                return 1;
            }
            if (y + 1 > box.maxY() || y - 1 < box.minY()) continue;
            BlockState over = target.get(x, y + 1, z);
            BlockState under = target.get(x, y - 1, z);
            if (!over.isAir() || notGround(under) || !under.getFluidState().isEmpty()) continue;
            BlockState lower = DecorationStates.withFluid(base, fluid);
            target.set(x, y, z, DecorationStates.lowerHalf(lower));
            // The upper half takes the fluid state of the block it replaces, which is empty here
            // since that block is air.
            target.set(x, y + 1, z,
                    DecorationStates.withFluid(DecorationStates.upperHalf(lower), over.getFluidState()));
            return 2;
        }
        return -1;
    }

    /** Whether a falling block at the cell would fall, because what is below it gives way. */
    private static boolean unstable(Target target, BoundingBox box, int x, int y, int z) {
        // Only falling blocks can be unstable. Below the box's bottom, nothing is checked, and the
        // block counts as stable.
        if (!(target.get(x, y, z).getBlock() instanceof FallingBlock)) return false;
        return y - 1 >= box.minY() && LooseBlocks.givesWay(target.get(x, y - 1, z));
    }

    /**
     * Places the first picked decoration, oriented towards every carrier that
     * picked the same block by the same rule, and returns how many blocks were written.
     */
    private int place(Target target, BoundingBox box, BlockState there, Direction[] dirs, BlockState[] picked,
                      int[] rule, int[] roleOf, int x, int y, int z) {
        int first = -1;
        for (int k = 0; k < 6; k++) {
            if (picked[k] != null) {
                first = k;
                break;
            }
        }
        BlockState base = picked[first];
        List<Direction> carriers = new ArrayList<>(2);
        for (int k = first; k < 6; k++) {
            if (picked[k] != null && rule[k] == rule[first] && roleOf[k] == roleOf[first]
                    && picked[k].getBlock() == base.getBlock()) {
                carriers.add(dirs[k]);
            }
        }
        FluidState fluid = there.getFluidState();
        // A decoration that does not fit the cell's fluid, or that cannot be oriented toward its
        // carriers, writes nothing.
        if (!DecorationStates.fitsFluid(base, fluid)) return 0;
        BlockState state = DecorationStates.orient(base, carriers);
        if (state == null) return 0;
        state = DecorationStates.withFluid(state, fluid);
        // A two-tall decoration needs a free cell above within the box whose fluid also fits.
        // Otherwise nothing is written.
        if (DecorationStates.isTwoTall(state)) {
            if (y + 1 > box.maxY()) return 0;
            BlockState above = target.get(x, y + 1, z);
            if (!freeForPlant(above) || !DecorationStates.fitsFluid(state, above.getFluidState())) return 0;
            target.set(x, y, z, DecorationStates.lowerHalf(state));
            target.set(x, y + 1, z,
                    DecorationStates.withFluid(DecorationStates.upperHalf(state), above.getFluidState()));
            return 2;
        }
        target.set(x, y, z, state);
        return 1;
    }
}
