package de.seltavel.wover.structure.api.sdf.shape;
import de.seltavel.wunderlib.math.sdf.Aabb;
import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BPrimitive;
import de.seltavel.wunderlib.math.sdf.BRoof;
import de.seltavel.wunderlib.math.sdf.Scalar;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

final class SdfBuildingGenerator {
    /** Direction indices. */
    static final int DIR_DOWN = 0;
    static final int DIR_UP = 1;
    static final int DIR_NORTH = 2;   // -Z
    static final int DIR_SOUTH = 3;   // +Z
    static final int DIR_WEST = 4;    // -X
    static final int DIR_EAST = 5;    // +X

    /** Slot priorities. */
    private static final int PRIO_GABLE = 0;
    private static final int PRIO_SHELL = 1;
    private static final int PRIO_ROOM_INTERIOR = 2;
    private static final int PRIO_FLOOR = 3;
    private static final int PRIO_PARTITION = 4;
    private static final int PRIO_CARPET_PILLAR = 5;
    private static final int PRIO_STAIR = 6;
    private static final int PRIO_ROOF = 7;
    private static final int PRIO_OPENING = 8;
    private static final int PRIO_LADDER = 9;

    // ---------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------

    private final ResolveContext c;
    private final SdfBuilding spec;
    private final double wallThickness;
    private final int wallRole;
    private final int floorRole;
    private final int partitionRole;
    private final int roofRole;
    private final int interiorRole;

    /** Temporary role for the building body. */
    private final int bodyTempRole;

    /** Per-level story bounds in world-Y. */
    private final Map<Integer, StoryBounds> stories = new TreeMap<>();
    /** Resolved masses including attachments (in declaration order). */
    private final List<ResolvedMass> masses = new ArrayList<>();
    /** Boxes of shape attachments. */
    private final List<Aabb> shapeAttachmentBoxes = new ArrayList<>();
    private final List<BGroup.Slot> slots = new ArrayList<>();
    private final List<RoomInstance> rooms = new ArrayList<>();
    private final List<PartitionWall> partitions = new ArrayList<>();
    /** Split lines produced by partition subdivision. */
    private final List<PartitionSplit> partitionSplits = new ArrayList<>();
    private final List<RoomTypeInfo> roomTypes = new ArrayList<>();

    // ---------------------------------------------------------------------
    // Internal records
    // ---------------------------------------------------------------------

    /**
     * Vertical bounds for one story. {@code level} is the level number;
     * {@code y0 <= y1} are the world-Y interval spanned by this story.
     */
    record StoryBounds(
            int level,
            double y0,
            double y1,
            double height,
            Optional<SdfBuilding.StairSpec> stairs
    ) {
        /**
         * floor rounds toward negative infinity, so a basement y0 of -2.5 gives block -3.
         */
        int floorBlockY() { return (int) Math.floor(y0); }

        int ceilBlockY() { return (int) Math.floor(y1); }
    }

    /**
     * Resolved mass or attachment with its footprint, levels and vertical span.
     */
    record ResolvedMass(
            String name,
            double cx,
            double cz,
            double hw,
            double hd,
            BRoof.Footprint footprint,
            Set<Integer> levels,
            int minLevel,
            int maxLevel,
            double minY,
            double maxY,
            SdfBuilding.WallStyleSpec wallStyle,
            SdfBuilding.UndersideSpec underside,
            Optional<SdfRoof> roof,
            boolean isAttachment,
            @Nullable ResolvedMass parent
    ) {
        boolean contains2D(double x, double z, double inset) {
            // Extents never drop below 0.5, even with a large inset, so the ellipse test below
            // never divides by zero.
            double ex = Math.max(0.5, hw - inset);
            double ez = Math.max(0.5, hd - inset);
            double dx = x - cx;
            double dz = z - cz;
            if (footprint == BRoof.Footprint.RECT) {
                // The small tolerance keeps cells lying exactly on the boundary inside despite
                // rounding error.
                return Math.abs(dx) <= ex + 1e-6 && Math.abs(dz) <= ez + 1e-6;
            } else {
                // CIRCLE / diamond—treat as ellipse for inside-test purposes
                return (dx * dx) / (ex * ex) + (dz * dz) / (ez * ez) <= 1.000001;
            }
        }

        /**
         * The owning mass of this attachment, or null for a base mass.
         */
        @Nullable
        public ResolvedMass parent() {
            return parent;
        }
    }

    /**
     * Per-room-type resolved dimension ranges + furnishing parameters.
     */
    record RoomTypeInfo(
            /** Index into {@link #roomTypes}. */
            int index,
            String name,
            SdfBuilding.RoomTypeSpec spec,
            double weight,
            int minW, int minD,
            int maxW, int maxD,
            double aspectMin, double aspectMax,
            double lighting
    ) {
    }

    /**
     * One room on a specific level. The cell rectangle (minX, maxX, minZ, maxZ)
     * is the inclusive span of the room's footprint cells.
     */
    static final class RoomInstance {
        final int roomId;
        final int level;
        final ResolvedMass mass;
        final int minX, maxX;       // inclusive
        final int minZ, maxZ;       // inclusive
        final double floorY;
        final StoryBounds story;
        RoomTypeInfo roomType; // not final: may be reassigned after construction
        final List<int[]> doorways = new ArrayList<>();
        final List<int[]> windows = new ArrayList<>();
        /**
         * Cell keys (x, 0, z) of stair cells in this room; missing-floor cells are
         * recorded here as well.
         */
        final Set<Long> stairCells = new HashSet<>();
        /**
         * Cell keys (x, 0, z) where this room's own floor is absent.
         */
        final Set<Long> missingFloorCells = new HashSet<>();

        RoomInstance(
                int roomId, int level, ResolvedMass mass,
                int minX, int maxX, int minZ, int maxZ,
                StoryBounds story, RoomTypeInfo roomType
        ) {
            this.roomId = roomId;
            this.level = level;
            this.mass = mass;
            this.minX = minX;
            this.maxX = maxX;
            this.minZ = minZ;
            this.maxZ = maxZ;
            this.story = story;
            // floorY is fixed to the story's lower bound when the room is built.
            this.floorY = story.y0();
            this.roomType = roomType;
        }

        int width() { return maxX - minX + 1; }

        int depth() { return maxZ - minZ + 1; }

        /**
         * Never below 1, so callers can divide by the area.
         */
        int area() { return Math.max(1, width() * depth()); }

        double centerX() { return (minX + maxX) * 0.5; }

        double centerZ() { return (minZ + maxZ) * 0.5; }

        /**
         * True if world-(x, z) lies within this room's rectangle and, for
         * non-rectangular masses, inside the mass footprint.
         */
        boolean containsCell(int x, int z) {
            if (x < minX || x > maxX || z < minZ || z > maxZ) return false;
            if (mass.footprint() != BRoof.Footprint.RECT) {
                // For non-rectangular masses the cell is tested against the footprint shrunk by
                // one block, which keeps room cells off the curved outer wall.
                return mass.contains2D(x, z, 1.0);
            }
            return true;
        }

        void markStairCell(int x, int z) {
            stairCells.add(BlockPos.asLong(x, 0, z));
        }

        void markMissingFloorCell(int x, int z) {
            long k = BlockPos.asLong(x, 0, z);
            missingFloorCells.add(k);
            // A missing-floor cell is also a stair cell, so isStairCell and isNearStairCell report
            // it too.
            stairCells.add(k); // also counts as a stair cell
        }

        boolean isStairCell(int x, int z) {
            return stairCells.contains(BlockPos.asLong(x, 0, z));
        }

        /**
         * This scans a (2 * dist + 1) square around the cell, so dist 0 tests only the cell itself
         * and a negative dist always returns false.
         */
        boolean isNearStairCell(int x, int z, int dist) {
            for (int dx = -dist; dx <= dist; dx++) {
                for (int dz = -dist; dz <= dist; dz++) {
                    if (stairCells.contains(BlockPos.asLong(x + dx, 0, z + dz))) return true;
                }
            }
            return false;
        }

        boolean isMissingFloor(int x, int z) {
            return missingFloorCells.contains(BlockPos.asLong(x, 0, z));
        }

        /**
         * True if this cell is both inside the room AND solid floor (not a hole).
         */
        boolean hasSolidFloorAt(int x, int z) {
            return containsCell(x, z) && !isMissingFloor(x, z);
        }

    }

    /**
     * Partition wall between two rooms on the same level, oriented along X or Z.
     */
    record PartitionWall(
            int level,
            RoomInstance roomA,
            RoomInstance roomB,
            boolean alongX,
            int coord,
            int start,
            int end
    ) {
        /**
         * start and end are both inclusive, so start == end gives a length of 1.
         */
        int length() { return end - start + 1; }
    }

    /**
     * Split line inside a mass produced by partition subdivision.
     */
    record PartitionSplit(
            int level,
            ResolvedMass mass,
            RoomInstance labelRoom,
            boolean alongX,
            int coord,
            int start,
            int end
    ) {
    }

    SdfBuildingGenerator(ResolveContext c, SdfBuilding spec) {
        this.c = c;
        this.spec = spec;
        // Wall thickness is never below 0.5.
        this.wallThickness = Math.max(0.5,
                spec.wallThickness().resolveConstant(c.sub("wall_thickness")));
        this.wallRole = c.role(spec.wallRole());
        this.floorRole = c.role(spec.floorRole());
        this.partitionRole = c.role(spec.partitionRole());
        this.roofRole = c.role(spec.roofRole());
        this.interiorRole = c.role("interior");
        this.bodyTempRole = c.role("__building_body");
    }

    // ---------------------------------------------------------------------
    // Top-level pipeline
    // ---------------------------------------------------------------------

    BNode generate() {
        // The order matters: stories must exist before masses read their Y bounds, and room types
        // before subdivision.
        resolveStories();
        resolveMassesAndAttachments();
        resolveRoomTypes();
        subdivideAllLevels();

        buildVolumetricShellAndFloors();
        buildStairsPillarsAndCarpets();
        placePortalsStepsAndAnchors();
        furnishBuildingAndExterior();

        // A building that produced no slots is rejected rather than returned as an empty group.
        if (slots.isEmpty()) {
            throw new IllegalArgumentException("building: generated no geometry");
        }
        // A single slot is returned unwrapped, without a group around it.
        return slots.size() == 1 ? slots.getFirst().child() : new BGroup(slots, 0);
    }

    // ---------------------------------------------------------------------
    // Pass 1 — resolve levels & stories
    // ---------------------------------------------------------------------

    private void resolveStories() {
        // Index level specs by level number.
        Map<Integer, SdfBuilding.LevelSpec> byLevel = new TreeMap<>();
        for (int i = 0; i < spec.levels().size(); i++) {
            SdfBuilding.LevelSpec ls = spec.levels().get(i);
            byLevel.put(ls.level(), ls);
        }
        // Collect every level used by level specs, masses and attachments.
        Set<Integer> allLevels = new TreeSet<>(byLevel.keySet());
        for (SdfBuilding.MassSpec ms : spec.masses()) {
            allLevels.addAll(ms.levels());
            for (SdfBuilding.AttachmentSpec as : ms.attachments()) {
                allLevels.addAll(as.levels());
            }
        }
        // Falling back to level 0 keeps Collections.max and min below from throwing on an empty
        // set.
        if (allLevels.isEmpty()) allLevels.add(0);

        // Story heights: at least 3, or 5 when the level has no spec.
        Map<Integer, Double> heights = new TreeMap<>();
        for (int lvl : allLevels) {
            SdfBuilding.LevelSpec ls = byLevel.get(lvl);
            // Declared levels are clamped to at least 3 blocks. A level that is used but has no
            // spec gets 5.
            double h = ls != null
                    ? Math.max(3.0, ls.height().resolveConstant(c.sub("level_h:" + lvl)))
                    : 5.0;
            heights.put(lvl, h);
        }
        // Floor (zero level) starts at y=0; lifts up.
        double curUp = 0.0;
        int maxLvl = Collections.max(allLevels);
        // Levels 0 and up are stacked from y = 0, and undeclared levels in the gap still use 5
        // blocks of height. For example, levels {0, 2} with height 4 give level 0 [0, 4], a
        // skipped level 1 of 5, and level 2 [9, 13].
        for (int lvl = 0; lvl <= maxLvl; lvl++) {
            double h = heights.getOrDefault(lvl, 5.0);
            if (allLevels.contains(lvl)) {
                SdfBuilding.LevelSpec ls = byLevel.get(lvl);
                stories.put(lvl, new StoryBounds(lvl, curUp, curUp + h, h,
                        ls == null ? Optional.empty() : ls.stairs()));
            }
            curUp += h;
        }
        // Basements: level -1 sits below floor at y in [-h, 0]; -2 below that.
        double curDown = 0.0;
        int minLvl = Collections.min(allLevels);
        // Basements stack downward from y = 0, so level -1 spans [-h, 0] and level -2 spans [-h1 -
        // h2, -h1].
        for (int lvl = -1; lvl >= minLvl; lvl--) {
            double h = heights.getOrDefault(lvl, 5.0);
            if (allLevels.contains(lvl)) {
                SdfBuilding.LevelSpec ls = byLevel.get(lvl);
                stories.put(lvl, new StoryBounds(lvl,
                        curDown - h, curDown, h,
                        ls == null ? Optional.empty() : ls.stairs()));
            }
            curDown -= h;
        }
    }

    // ---------------------------------------------------------------------
    // Pass 2 — resolve mass + attachment bounds
    // ---------------------------------------------------------------------

    private void resolveMassesAndAttachments() {
        for (int i = 0; i < spec.masses().size(); i++) {
            SdfBuilding.MassSpec ms = spec.masses().get(i);
            // The context key includes both the index and the name, so two masses with the same
            // name still resolve separately.
            ResolveContext mc = c.sub("mass:" + i + ":" + ms.name());
            double[] dims = resolveFootprintDims(mc, ms.footprint(),
                    /*default w*/ 10, /*default d*/ 10);
            // Snap the half extents so they end in .5 and the walls sit on cell edges.
            double hw = Math.floor(dims[0] * 0.5) + 0.5;
            double hd = Math.floor(dims[1] * 0.5) + 0.5;
            double cx = 0;
            double cz = 0;
            if (ms.offset().isPresent()) {
                double[] off = ms.offset().get().resolve(mc, "offset");
                // Round the centre to whole cells so walls and doors stay on the grid.
                cx = Math.rint(off[0]);
                cz = Math.rint(off[2]);
            }
            // A mass with no levels defaults to level 0 alone.
            Set<Integer> lvls = new TreeSet<>(
                    ms.levels().isEmpty() ? List.of(0) : ms.levels());
            int minL = Collections.min(lvls);
            int maxL = Collections.max(lvls);
            // stories must already hold minL and maxL. resolveStories has to run first, and a
            // level missing from stories makes this lookup return null.
            double minY = stories.get(minL).y0();
            double maxY = stories.get(maxL).y1();

            ResolvedMass parent = new ResolvedMass(
                    ms.name(), cx, cz, hw, hd, ms.footprint().type(),
                    lvls, minL, maxL, minY, maxY,
                    ms.wallStyle(), ms.underside(), ms.roof(),
                    false, null);
            masses.add(parent);

            // Resolve attachments
            for (int j = 0; j < ms.attachments().size(); j++) {
                SdfBuilding.AttachmentSpec as = ms.attachments().get(j);
                ResolveContext ac = mc.sub("att:" + j + ":" + as.name());
                // Attachments whose conditions fail are skipped before their probability is
                // resolved.
                if (!conditionsMatch(ac, as.when())) continue;
                double prob = as.probability().resolveConstant(ac.sub("probability"));
                if (prob <= 0.0) continue;
                // A random draw is made only for probabilities strictly between 0 and 1, so 1 or
                // more always attaches and 0 or less never does.
                if (prob < 1.0 && ac.random("prob_draw") >= prob) continue;
                if (as.shape().isPresent()) {
                    resolveShapeAttachment(ac, parent, as);
                } else {
                    resolveMassAttachment(ac, parent, as);
                }
            }
        }
    }

    private static boolean conditionsMatch(ResolveContext ctx, List<SdfPool.Condition> conditions) {
        // Every condition must hold, and an empty list matches. Each condition resolves in its own
        // context keyed by its index.
        for (int i = 0; i < conditions.size(); i++) {
            SdfPool.Condition cond = conditions.get(i);
            if (!cond.holds(ctx.sub("when:" + i))) return false;
        }
        return true;
    }

    private static BPrimitive box(double hw, double hy, double hd, int role) {
        return new BPrimitive(BPrimitive.Kind.BOX, role, new Scalar[]{
                new Scalar.Const(hw * 2),
                new Scalar.Const(hy * 2),
                new Scalar.Const(hd * 2)
        });
    }

    private static BPrimitive cylinder(double radius, double hy, int role) {
        return new BPrimitive(BPrimitive.Kind.CYLINDER, role, new Scalar[]{
                new Scalar.Const(radius),
                new Scalar.Const(hy * 2)
        });
    }

    private static BPrimitive sphere(double radius, int role) {
        return new BPrimitive(BPrimitive.Kind.SPHERE, role, new Scalar[]{
                new Scalar.Const(radius)
        });
    }

    /**
     * Resolve a footprint's (worldWidth, worldDepth) using sensible defaults if
     * none of the size / radius fields are present.
     */
    private static double[] resolveFootprintDims(
            ResolveContext ctx, SdfBuilding.FootprintSpec fp,
            double defW, double defD
    ) {
        if (fp.size().isPresent()) {
            List<NumberValue> s = fp.size().get();
            return new double[]{
                    Math.max(2, s.get(0).resolveConstant(ctx.sub("w"))),
                    Math.max(2, s.get(1).resolveConstant(ctx.sub("d")))
            };
        }
        if (fp.radius().isPresent()) {
            // Radius is clamped to at least 1.5, so the footprint is at least 3 blocks across.
            double r = Math.max(1.5, fp.radius().get().resolveConstant(ctx.sub("r")));
            return new double[]{2 * r, 2 * r};
        }
        return new double[]{defW, defD};
    }

    private void resolveMassAttachment(
            ResolveContext ac,
            ResolvedMass parent,
            SdfBuilding.AttachmentSpec as
    ) {
        double along = as.offset().map(o -> o.resolveConstant(ac.sub("offset"))).orElse(0.0);
        // Extension depth is at least 2 and defaults to 4 when unset.
        double extDepth = as.depth().map(d -> Math.max(2.0, d.resolveConstant(ac.sub("depth")))).orElse(4.0);
        BRoof.Footprint fpType = as.footprint().map(SdfBuilding.FootprintSpec::type).orElse(BRoof.Footprint.RECT);

        // Resolve footprint.
        double w, d;
        if (as.footprint().isPresent()) {
            // With an explicit footprint and no size or radius, both dimensions fall back to
            // extDepth.
            double[] dims = resolveFootprintDims(ac, as.footprint().get(), extDepth, extDepth);
            w = dims[0];
            d = dims[1];
        } else {
            // Default rectangular extension protruding side-out from parent.
            String side = as.side().orElse("east").toLowerCase(Locale.ROOT);
            // Without a footprint, side also decides the shape: east and west extensions are
            // extDepth wide and span the parent's full depth, while other sides span the parent's
            // full width. An absent side counts as east here.
            if ("east".equals(side) || "west".equals(side)) {
                w = extDepth;
                d = parent.hd() * 2;
            } else {
                w = parent.hw() * 2;
                d = extDepth;
            }
        }
        double hw = Math.floor(w * 0.5) + 0.5;
        double hd = Math.floor(d * 0.5) + 0.5;

        // Resolve placement
        double cx = parent.cx();
        double cz = parent.cz();
        // anchor takes precedence over side. With neither set, the attachment stays centred on the
        // parent.
        Optional<String> posSpec = as.anchor().or(as::side);
        if (posSpec.isPresent()) {
            String anchor = posSpec.get().toLowerCase(Locale.ROOT);
            switch (anchor) {
                case "ne", "north_east", "corner_ne" -> {
                    // hw - 0.5 is the distance from the centre to the outermost cell centre, so
                    // the attachment is centred on the parent's corner cell. For example, parent
                    // cx 0 with hw 5.5 gives cx 5.
                    cx = Math.rint(parent.cx() + (parent.hw() - 0.5));
                    cz = Math.rint(parent.cz() - (parent.hd() - 0.5));
                }
                case "nw", "north_west", "corner_nw" -> {
                    cx = Math.rint(parent.cx() - (parent.hw() - 0.5));
                    cz = Math.rint(parent.cz() - (parent.hd() - 0.5));
                }
                case "se", "south_east", "corner_se" -> {
                    cx = Math.rint(parent.cx() + (parent.hw() - 0.5));
                    cz = Math.rint(parent.cz() + (parent.hd() - 0.5));
                }
                case "sw", "south_west", "corner_sw" -> {
                    cx = Math.rint(parent.cx() - (parent.hw() - 0.5));
                    cz = Math.rint(parent.cz() + (parent.hd() - 0.5));
                }
                // Wall-anchored: overlaps the parent by the wall thickness.
                case "wall_north" -> {
                    cx = Math.rint(parent.cx() + along);
                    // The near edge ends wallThickness inside the parent. For example, parent cz
                    // 0, parent hd 5.5, hd 2.5 and wallThickness 1 give cz -7. The near edge is
                    // then at -4.5, one block past the parent's north edge at -5.5.
                    cz = Math.rint(parent.cz() - parent.hd() - hd + wallThickness);
                }
                case "wall_south" -> {
                    cx = Math.rint(parent.cx() + along);
                    cz = Math.rint(parent.cz() + parent.hd() + hd - wallThickness);
                }
                case "wall_east" -> {
                    cx = Math.rint(parent.cx() + parent.hw() + hw - wallThickness);
                    cz = Math.rint(parent.cz() + along);
                }
                case "wall_west" -> {
                    cx = Math.rint(parent.cx() - parent.hw() - hw + wallThickness);
                    cz = Math.rint(parent.cz() + along);
                }
                // Adjacent placement: overlaps the parent by one block.
                case "north" -> {
                    cx = Math.rint(parent.cx() + along);
                    // Same placement as wall_north, but the overlap is always exactly one block
                    // whatever the wall thickness.
                    cz = Math.rint(parent.cz() - parent.hd() - hd + 1);
                }
                case "south" -> {
                    cx = Math.rint(parent.cx() + along);
                    cz = Math.rint(parent.cz() + parent.hd() + hd - 1);
                }
                case "east" -> {
                    cx = Math.rint(parent.cx() + parent.hw() + hw - 1);
                    cz = Math.rint(parent.cz() + along);
                }
                case "west" -> {
                    cx = Math.rint(parent.cx() - parent.hw() - hw + 1);
                    cz = Math.rint(parent.cz() + along);
                }
                // An unrecognised anchor or side falls back to the north-east corner placement.
                default -> {
                    cx = Math.rint(parent.cx() + (parent.hw() - 0.5));
                    cz = Math.rint(parent.cz() - (parent.hd() - 0.5));
                }
            }
        }

        // An attachment with no levels defaults to level 0, and stories must contain its min and
        // max levels for the lookups below.
        Set<Integer> lvls = new TreeSet<>(
                as.levels().isEmpty() ? List.of(0) : as.levels());
        int minL = Collections.min(lvls);
        int maxL = Collections.max(lvls);
        double minY = stories.get(minL).y0();
        double maxY = stories.get(maxL).y1();
        masses.add(new ResolvedMass(
                as.name(), cx, cz, hw, hd, fpType, lvls, minL, maxL, minY, maxY,
                as.wallStyle(), as.underside(), as.roof(), true, parent));
    }
}
