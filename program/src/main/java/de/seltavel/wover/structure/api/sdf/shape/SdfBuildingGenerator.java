/*
 * Turns one SdfBuilding spec into a single signed-distance node tree, plus side outputs: block
 * furnishings and named anchors handed to the ResolveContext. generate() runs fixed passes in
 * order. First, stories are stacked into world-Y bands, masses and attachments get footprints and
 * vertical spans, room types are resolved, and each mass level is cut into rooms with partition
 * lines. Then it emits the shell, floors and partitions, then stairs and ladders, then doors,
 * windows and steps, and last the furniture. Every geometric piece goes into one shared slot list
 * that generate() wraps in a group. Rooms carry stair, missing-floor, doorway and window records
 * that earlier passes write and later passes read, so carpets, doors, windows and furniture avoid
 * cells that stairs claimed and keep doorways walkable.
 */
package de.seltavel.wover.structure.api.sdf.shape;
import de.seltavel.wover.structure.api.markers.SpaceMarkerBlock;
import de.seltavel.wover.structure.impl.markers.SpaceMarkerTemplate;
import de.seltavel.wunderlib.math.sdf.Aabb;
import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BDifference;
import de.seltavel.wunderlib.math.sdf.BFoot;
import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BIntersect;
import de.seltavel.wunderlib.math.sdf.BLabel;
import de.seltavel.wunderlib.math.sdf.BLayers;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BPrimitive;
import de.seltavel.wunderlib.math.sdf.BRoof;
import de.seltavel.wunderlib.math.sdf.BTransform;
import de.seltavel.wunderlib.math.sdf.Profile;
import de.seltavel.wunderlib.math.sdf.Scalar;
import de.seltavel.wunderlib.math.sdf.Taper;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Holds all intermediate state in its own lists, which the passes only append to. An instance
 * therefore serves one generate() call; a second call on the same instance would stack new rooms
 * and slots on top of the first run's.
 */
final class SdfBuildingGenerator {
    /** Direction indices. */
    static final int DIR_DOWN = 0;
    static final int DIR_UP = 1;
    /**
     * Within this class the values 2 to 5 appear as literals with these same meanings:
     * directionFromDelta, the underside quadrant labels, stair step slopes (3 for +Z flights, 5
     * for +X flights) and ladder facings all use them.
     */
    static final int DIR_NORTH = 2;   // -Z
    static final int DIR_SOUTH = 3;   // +Z
    static final int DIR_WEST = 4;    // -X
    static final int DIR_EAST = 5;    // +X

    /** Slot priorities. */
    private static final int PRIO_GABLE = 0;
    /**
     * Passed as the third argument of each BGroup.Slot. The values rise roughly with the pass that
     * emits them, so openings (8) and ladder columns (9) carry higher numbers than the shell (1)
     * and floors (3); some slots pass the bare literals 3, 5, 7, 8 and 9 in the same position.
     */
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
    /**
     * Floored at 0.5 in the constructor. It sets several things that must stay consistent: how far
     * room cells sit inside a mass outline, the shell layer depth (plus 0.25), the overlap of
     * wall-anchored attachments with their parent, and the inset used to clip round rooms.
     */
    private final double wallThickness;
    /**
     * Integer role ids resolved once from the spec's role names; the shell, floor slabs, partition
     * walls and roof cutters use them directly instead of resolving names again.
     */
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
    /**
     * Every piece of geometry from every pass lands here in emission order. generate() returns the
     * lone child when there is exactly one entry and otherwise wraps all slots in one BGroup.
     */
    private final List<BGroup.Slot> slots = new ArrayList<>();
    /**
     * Rooms of all levels in creation order. A room's roomId equals its index here, because each
     * RoomInstance is built with rooms.size() as its id right before being added.
     */
    private final List<RoomInstance> rooms = new ArrayList<>();
    /**
     * Walls between rooms that share an edge in the rectangular multi-room subdivision.
     * placeInternalDoors cuts one door in each, and the shell pass builds wall geometry from them
     * when no split lines exist.
     */
    private final List<PartitionWall> partitions = new ArrayList<>();
    /** Split lines produced by partition subdivision. */
    private final List<PartitionSplit> partitionSplits = new ArrayList<>();
    /**
     * Filled by resolveRoomTypes and never empty afterwards, since a default "main" type is added
     * when the floorplan declares none; each entry's index matches its position in this list.
     */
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
         * Floors toward negative infinity, so a basement story whose y0 is -5.0 gives block -5,
         * and a fractional y0 of 4.5 gives block 4. The floor slab occupies this block and room
         * air starts one above it.
         */
        int floorBlockY() { return (int) Math.floor(y0); }

        /**
         * Block index of the story's top boundary; ceiling markers in furniture templates must
         * land exactly on this Y, and template blocks must stay below it.
         */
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
        /**
         * Tests a point against the footprint shrunk by inset on every side; a negative inset
         * grows it, which callers use (-0.15, -1.5) to include a band just outside the wall. Each
         * shrunk half extent is kept at least 0.5. Example: cx 0, hw 5.5 and inset 1 give ex 4.5,
         * so x 4 passes and x 5 fails.
         */
        boolean contains2D(double x, double z, double inset) {
            double ex = Math.max(0.5, hw - inset);
            double ez = Math.max(0.5, hd - inset);
            double dx = x - cx;
            double dz = z - cz;
            if (footprint == BRoof.Footprint.RECT) {
                // The 1e-6 tolerance keeps points lying exactly on the shrunk edge inside despite
                // floating-point error, such as x 4.5 against an ex of 4.5.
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
        /**
         * Equals this room's index in the generator's rooms list; labelForRoom writes it into
         * every label that belongs to this room.
         */
        final int roomId;
        final int level;
        final ResolvedMass mass;
        final int minX, maxX;       // inclusive
        final int minZ, maxZ;       // inclusive
        /**
         * Copied from story.y0 at construction and written into every label for this room as its
         * floor height.
         */
        final double floorY;
        final StoryBounds story;
        RoomTypeInfo roomType; // not final: may be reassigned after construction
        /**
         * Entries are {x, y, z}. Stair and ladder ends, cut doors and attachment passages add to
         * this list. Window, railing, wall-decor and furniture checks read it to keep openings
         * clear, and furnishing reserves every entry as a walkable cell.
         */
        final List<int[]> doorways = new ArrayList<>();
        /**
         * Entries are {x, sillY, z, outDx, outDz}, one per column of a placed window. Window
         * spacing, wall-cell tests, templates that need a window, and exterior prop placement all
         * read them.
         */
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
            this.floorY = story.y0();
            this.roomType = roomType;
        }

        /**
         * Inclusive cell count: minX 2 and maxX 6 give 5.
         */
        int width() { return maxX - minX + 1; }

        int depth() { return maxZ - minZ + 1; }

        /**
         * Floored at 1; furnishRoom divides it by 8 to get its default item count.
         */
        int area() { return Math.max(1, width() * depth()); }

        /**
         * Half-integer when the span has an even cell count, e.g. minX 2 and maxX 5 give 3.5;
         * callers round it when they need a block coordinate.
         */
        double centerX() { return (minX + maxX) * 0.5; }

        double centerZ() { return (minZ + maxZ) * 0.5; }

        /**
         * True if world-(x, z) lies within this room's rectangle and, for
         * non-rectangular masses, inside the mass footprint.
         */
        boolean containsCell(int x, int z) {
            if (x < minX || x > maxX || z < minZ || z > maxZ) return false;
            if (mass.footprint() != BRoof.Footprint.RECT) {
                // Round and diamond masses also require the cell to lie one block inside the mass
                // outline. This drops the rectangle's corner cells that fall outside the curved
                // wall, so they belong to no room.
                return mass.contains2D(x, z, 1.0);
            }
            return true;
        }

        void markStairCell(int x, int z) {
            // Keys are built with y 0, so the set records columns regardless of height; every
            // lookup in this class builds its key with the same y 0.
            stairCells.add(BlockPos.asLong(x, 0, z));
        }

        void markMissingFloorCell(int x, int z) {
            long k = BlockPos.asLong(x, 0, z);
            missingFloorCells.add(k);
            stairCells.add(k); // also counts as a stair cell
        }

        boolean isStairCell(int x, int z) {
            return stairCells.contains(BlockPos.asLong(x, 0, z));
        }

        /**
         * Scans the square of side 2*dist+1 centred on the cell, so dist 1 covers the whole 3 by 3
         * block, diagonals included.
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
         * Inclusive cell count along the wall, e.g. start 3 and end 7 give 5. It is the wall span
         * handed to the door picker, where entries with a larger minWall are filtered out.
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

    /**
     * Resolves the wall thickness and every role id once, so the passes can work with plain ints.
     * The interior role and the temporary body role use fixed names rather than spec fields.
     */
    SdfBuildingGenerator(ResolveContext c, SdfBuilding spec) {
        this.c = c;
        this.spec = spec;
        // A thickness below 0.5 from the spec is raised to 0.5 here, so shells and room insets
        // never go thinner than half a block.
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
        // Stories must exist first: mass resolution reads the lowest and highest level's bounds
        // from the stories map.
        resolveStories();
        resolveMassesAndAttachments();
        // Room types must be resolved before subdivision, which picks eligible types for each mass
        // level.
        resolveRoomTypes();
        // Rooms, partition walls and split lines are all created here, and every later pass reads
        // them.
        subdivideAllLevels();

        // Shell, room floors, seam fills and partition walls are emitted first; none of them reads
        // stair data.
        buildVolumetricShellAndFloors();
        // This pass places stairs and ladders before carpets and pillars, and it runs before
        // doors, windows and furniture. All of these skip the stair and missing-floor cells the
        // stairs mark.
        buildStairsPillarsAndCarpets();
        // Doors are cut before windows inside this pass, so window placement can keep its distance
        // from every recorded doorway.
        placePortalsStepsAndAnchors();
        // Furniture comes last because it needs each room's final doorways, windows and stair
        // cells.
        furnishBuildingAndExterior();

        if (slots.isEmpty()) {
            throw new IllegalArgumentException("building: generated no geometry");
        }
        // A single slot is returned unwrapped instead of as a one-child group.
        return slots.size() == 1 ? slots.getFirst().child() : new BGroup(slots, 0);
    }

    // ---------------------------------------------------------------------
    // Pass 1 — resolve levels & stories
    // ---------------------------------------------------------------------

    private void resolveStories() {
        // Index level specs by level number.
        Map<Integer, SdfBuilding.LevelSpec> byLevel = new TreeMap<>();
        // A later spec with the same level number replaces an earlier one in byLevel.
        for (int i = 0; i < spec.levels().size(); i++) {
            SdfBuilding.LevelSpec ls = spec.levels().get(i);
            byLevel.put(ls.level(), ls);
        }
        // Collect every level used by level specs, masses and attachments. A mass or attachment
        // with no levels uses level 0, as in pass 2.
        Set<Integer> allLevels = new TreeSet<>(byLevel.keySet());
        for (SdfBuilding.MassSpec ms : spec.masses()) {
            allLevels.addAll(ms.levels().isEmpty() ? List.of(0) : ms.levels());
            for (SdfBuilding.AttachmentSpec as : ms.attachments()) {
                allLevels.addAll(as.levels().isEmpty() ? List.of(0) : as.levels());
            }
        }
        // Only an empty spec (no level specs and no masses) leaves the set empty, since every mass
        // adds at least level 0. The fallback keeps Collections.max and min below from throwing.
        if (allLevels.isEmpty()) allLevels.add(0);

        // Story heights: at least 3, or 5 when the level has no spec.
        Map<Integer, Double> heights = new TreeMap<>();
        for (int lvl : allLevels) {
            SdfBuilding.LevelSpec ls = byLevel.get(lvl);
            double h = ls != null
                    ? Math.max(3.0, ls.height().resolveConstant(c.sub("level_h:" + lvl)))
                    : 5.0;
            heights.put(lvl, h);
        }
        // Floor (zero level) starts at y=0; lifts up.
        double curUp = 0.0;
        // Upward stacking walks every level from 0 to the highest, including unused ones, so a gap
        // still consumes 5 blocks. Example: levels {0, 2} with level 0 at height 4 put level 2 at
        // y 9, after 0 + 4 + 5. A building whose lowest level is 1 starts that level at y 5.
        int maxLvl = Collections.max(allLevels);
        for (int lvl = 0; lvl <= maxLvl; lvl++) {
            double h = heights.getOrDefault(lvl, 5.0);
            // Only used levels get a StoryBounds, but curUp advances either way.
            if (allLevels.contains(lvl)) {
                SdfBuilding.LevelSpec ls = byLevel.get(lvl);
                stories.put(lvl, new StoryBounds(lvl, curUp, curUp + h, h,
                        ls == null ? Optional.empty() : ls.stairs()));
            }
            curUp += h;
        }
        // Basements: level -1 sits below floor at y in [-h, 0]; -2 below that.
        double curDown = 0.0;
        // Basements stack downward from y 0 the same way. Level -1 spans [-h, 0], and with default
        // heights a used level -2 spans [-10, -5] even when -1 is unused. When no level is
        // negative this loop does not run.
        int minLvl = Collections.min(allLevels);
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
        // Each mass is added before its own attachments, so masses keeps every parent ahead of its
        // children. Index 0 is the first declared mass, which the garden uses as its centre.
        for (int i = 0; i < spec.masses().size(); i++) {
            SdfBuilding.MassSpec ms = spec.masses().get(i);
            // All values and random draws for this mass are resolved under a sub-context keyed by
            // its index and name.
            ResolveContext mc = c.sub("mass:" + i + ":" + ms.name());
            double[] dims = resolveFootprintDims(mc, ms.footprint(),
                    /*default w*/ 10, /*default d*/ 10);
            // Snap the half extents so they end in .5 and the walls sit on cell edges.
            double hw = Math.floor(dims[0] * 0.5) + 0.5;
            // Example: a resolved width of 10 gives hw 5.5, so a mass at cx 0 reaches from -5.5 to
            // 5.5 and covers the eleven cells -5 to 5. A width of 11 gives the same, and a width
            // of 9 gives hw 4.5 and nine cells.
            double hd = Math.floor(dims[1] * 0.5) + 0.5;
            double cx = 0;
            double cz = 0;
            if (ms.offset().isPresent()) {
                // Only the X and Z components are used; a mass's height comes from its levels, not
                // from its offset.
                double[] off = ms.offset().get().resolve(mc, "offset");
                // Round the centre to whole cells so walls and doors stay on the grid.
                cx = Math.rint(off[0]);
                cz = Math.rint(off[2]);
            }
            Set<Integer> lvls = new TreeSet<>(
                    ms.levels().isEmpty() ? List.of(0) : ms.levels());
            int minL = Collections.min(lvls);
            int maxL = Collections.max(lvls);
            // These lookups always find an entry, because resolveStories created a story for every
            // level of every mass (level 0 when the list is empty).
            double minY = stories.get(minL).y0();
            double maxY = stories.get(maxL).y1();

            // Base masses have no parent and are not attachments.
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
                // An attachment is dropped when any when-condition fails, when its probability
                // resolves to 0 or less, or when the random draw misses. A dropped attachment adds
                // nothing to masses or slots.
                if (!conditionsMatch(ac, as.when())) continue;
                double prob = as.probability().resolveConstant(ac.sub("probability"));
                if (prob <= 0.0) continue;
                // A probability of 1 or more skips the draw. Otherwise a probability of 0.3 keeps
                // the attachment only when the draw is below 0.3.
                if (prob < 1.0 && ac.random("prob_draw") >= prob) continue;
                // Attachments naming a shape become placed geometry slots and never enter masses;
                // all others become masses with their own rooms, shell and roof.
                if (as.shape().isPresent()) {
                    resolveShapeAttachment(ac, parent, as);
                } else {
                    resolveMassAttachment(ac, parent, as);
                }
            }
        }
    }

    /**
     * All conditions must hold, and an empty list passes. Each condition is evaluated under its
     * own sub-context keyed by its index.
     */
    private static boolean conditionsMatch(ResolveContext ctx, List<SdfPool.Condition> conditions) {
        for (int i = 0; i < conditions.size(); i++) {
            SdfPool.Condition cond = conditions.get(i);
            if (!cond.holds(ctx.sub("when:" + i))) return false;
        }
        return true;
    }

    /**
     * Takes half extents and stores full sizes, so box(1.5, 0.5, 1.5, r) describes a 3 by 1 by 3
     * box; callers wrap it in a translation to its centre.
     */
    private static BPrimitive box(double hw, double hy, double hd, int role) {
        return new BPrimitive(BPrimitive.Kind.BOX, role, new Scalar[]{
                new Scalar.Const(hw * 2),
                new Scalar.Const(hy * 2),
                new Scalar.Const(hd * 2)
        });
    }

    /**
     * The radius is stored as given, while the half height is doubled to a full height.
     */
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
        // Only the first two size entries are read, and each is floored at 2.
        if (fp.size().isPresent()) {
            List<NumberValue> s = fp.size().get();
            return new double[]{
                    Math.max(2, s.get(0).resolveConstant(ctx.sub("w"))),
                    Math.max(2, s.get(1).resolveConstant(ctx.sub("d")))
            };
        }
        if (fp.radius().isPresent()) {
            // The radius is floored at 1.5, so the resulting width and depth are at least 3.
            double r = Math.max(1.5, fp.radius().get().resolveConstant(ctx.sub("r")));
            return new double[]{2 * r, 2 * r};
        }
        // With neither size nor radius the caller's defaults apply: 10 by 10 for masses, extDepth
        // by extDepth for attachments.
        return new double[]{defW, defD};
    }

    private void resolveMassAttachment(
            ResolveContext ac,
            ResolvedMass parent,
            SdfBuilding.AttachmentSpec as
    ) {
        // Shift along the parent's wall, used by the side and wall anchors; corner anchors ignore
        // it.
        double along = as.offset().map(o -> o.resolveConstant(ac.sub("offset"))).orElse(0.0);
        // Depth is floored at 2 and defaults to 4; it sizes how far the extension reaches away
        // from its parent.
        double extDepth = as.depth().map(d -> Math.max(2.0, d.resolveConstant(ac.sub("depth")))).orElse(4.0);
        BRoof.Footprint fpType = as.footprint().map(SdfBuilding.FootprintSpec::type).orElse(BRoof.Footprint.RECT);

        // Resolve footprint.
        double w, d;
        // An explicit footprint uses extDepth as its default in both directions.
        if (as.footprint().isPresent()) {
            double[] dims = resolveFootprintDims(ac, as.footprint().get(), extDepth, extDepth);
            w = dims[0];
            d = dims[1];
        } else {
            // Default rectangular extension protruding side-out from parent.
            String side = as.side().orElse("east").toLowerCase(Locale.ROOT);
            // Without a footprint, east and west extensions take extDepth as width and the
            // parent's full depth. Any other side takes the parent's full width and extDepth as
            // depth. Example: a parent with hd 5.5 on the east side gives d 11.
            if ("east".equals(side) || "west".equals(side)) {
                w = extDepth;
                d = parent.hd() * 2;
            } else {
                w = parent.hw() * 2;
                d = extDepth;
            }
        }
        // Snapped like base masses, so the attachment's walls also sit on cell edges.
        double hw = Math.floor(w * 0.5) + 0.5;
        double hd = Math.floor(d * 0.5) + 0.5;

        // Resolve placement
        double cx = parent.cx();
        double cz = parent.cz();
        // The anchor wins over the side; with neither, the attachment stays centred on its parent.
        Optional<String> posSpec = as.anchor().or(as::side);
        if (posSpec.isPresent()) {
            String anchor = posSpec.get().toLowerCase(Locale.ROOT);
            switch (anchor) {
                // Corner anchors centre the attachment on the parent's outermost corner cell. With
                // parent cx 0 and hw 5.5 that is x 5, so the attachment straddles the corner.
                case "ne", "north_east", "corner_ne" -> {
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
                    // Example: parent cz 0 and hd 5.5, attachment hd 2.5, wall thickness 1 give cz
                    // = rint(-5.5 - 2.5 + 1) = -7. The attachment then spans -9.5 to -4.5 and
                    // overlaps the parent's north wall band from -5.5 to -4.5.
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
                    // Example: parent cz 0 and hd 5.5 with attachment hd 2.5 give cz -7, an
                    // overlap of exactly one block whatever the wall thickness.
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
                // Any unrecognised anchor or side name falls back to the north-east corner
                // placement.
                default -> {
                    cx = Math.rint(parent.cx() + (parent.hw() - 0.5));
                    cz = Math.rint(parent.cz() - (parent.hd() - 0.5));
                }
            }
        }

        // Attachments default to level 0 like masses; their stories exist because resolveStories
        // also collected attachment levels.
        Set<Integer> lvls = new TreeSet<>(
                as.levels().isEmpty() ? List.of(0) : as.levels());
        int minL = Collections.min(lvls);
        int maxL = Collections.max(lvls);
        double minY = stories.get(minL).y0();
        double maxY = stories.get(maxL).y1();
        // Marked as an attachment with its parent. placeInternalDoors later cuts passages from
        // rooms of such masses into neighbouring masses.
        masses.add(new ResolvedMass(
                as.name(), cx, cz, hw, hd, fpType, lvls, minL, maxL, minY, maxY,
                as.wallStyle(), as.underside(), as.roof(), true, parent));
    }

    // ── Shape-based attachment ─────────────────────────
    private void resolveShapeAttachment(ResolveContext ac, ResolvedMass parent, SdfBuilding.AttachmentSpec as) {
        // The caller only comes here when a shape id is present, so this does not throw for those
        // calls.
        Identifier shapeId = as.shape().orElseThrow();
        double along = as.offset().map(o -> o.resolveConstant(ac.sub("offset"))).orElse(0.0);
        // An unknown shape id falls back to a plain 3 by 3 wall-role column from y 0 upward, at
        // least 8 tall. Example: a parent from y 0 to 10 gives chH 15, a column 15 tall.
        SdfShape extShape = c.findShape(shapeId);
        BNode localNode;
        if (extShape != null) {
            ResolveContext sc = ac.enterShape(extShape, as.params(), as.roles(), "shape:" + shapeId);
            localNode = extShape.root().resolve(sc);
        } else {
            // Minimal fallback node if shape not found
            double chH = Math.max(8, parent.maxY - Math.min(0, parent.minY) + 5);
            localNode = new BTransform(Affine.translation(0, chH * 0.5, 0), box(1.5, chH * 0.5, 1.5, wallRole));
        }
        // Measure shape bounds to place on correct wall edge
        Aabb sb = localNode.bounds(0);
        double shw = sb.isEmpty() ? 1.5 : Math.max(1, (sb.maxX() - sb.minX()) * 0.5);
        double shd = sb.isEmpty() ? 1.5 : Math.max(1, (sb.maxZ() - sb.minZ()) * 0.5);
        // Default placement: north wall, centred
        double tx = parent.cx + along;
        double tz = parent.cz - parent.hd;
        int turns = 0; // 0 = original orientation
        String anchorOrSide = as.anchor().or(as::side).orElse("wall_north").toLowerCase(java.util.Locale.ROOT);
        switch (anchorOrSide) {
            case "wall_north", "north" -> {
                tx = parent.cx + along;
                tz = parent.cz - parent.hd - shd + 1.0; // Center shape: local Z extends [-shd, shd]
                turns = 0;
            }
            case "wall_south", "south" -> {
                tx = parent.cx + along;
                tz = parent.cz + parent.hd + shd - 1.0; // Center shape: local Z extends [-shd, shd]
                // Turns are quarter rotations about Y used in the placement transform: 0 north, 1
                // east, 2 south, 3 west, the same mapping as turnsFromOutward.
                turns = 2;
            }
            case "wall_east", "east" -> {
                tx = parent.cx + parent.hw + shw - 1.0; // Center shape: local X extends [-shw, shw]
                tz = parent.cz + along;
                turns = 1;
            }
            case "wall_west", "west" -> {
                tx = parent.cx - parent.hw - shw + 1.0; // Center shape: local X extends [-shw, shw]
                tz = parent.cz + along;
                turns = 3;
            }
            // Corner anchors put the shape centre exactly on the parent's outer corner, with no
            // rotation, and ignore the offset.
            case "corner_ne" -> {
                tx = parent.cx + parent.hw;
                tz = parent.cz - parent.hd;
            }
            case "corner_nw" -> {
                tx = parent.cx - parent.hw;
                tz = parent.cz - parent.hd;
            }
            case "corner_se" -> {
                tx = parent.cx + parent.hw;
                tz = parent.cz + parent.hd;
            }
            case "corner_sw" -> {
                tx = parent.cx - parent.hw;
                tz = parent.cz + parent.hd;
            }
        }
        
        // Snap the chimney centre to the block grid: odd widths on block centres,
        // even widths on block edges, so its faces line up with whole blocks.
        boolean isChimney = as.name().toLowerCase(java.util.Locale.ROOT).contains("chimney")
                || shapeId.getPath().toLowerCase(java.util.Locale.ROOT).contains("chimney");
        if (isChimney) {
            int wBlocks = Math.max(1, (int) Math.round(shw * 2.0));
            int dBlocks = Math.max(1, (int) Math.round(shd * 2.0));
            // Example: shw 1.5 gives 3 blocks, odd, so tx 4.2 rounds to 4. shw 1 gives 2 blocks,
            // even, so tx 4.2 becomes 4.5.
            tx = (wBlocks % 2 == 1) ? Math.round(tx) : Math.floor(tx) + 0.5;
            tz = (dBlocks % 2 == 1) ? Math.round(tz) : Math.floor(tz) + 0.5;
        }
        
        Affine placement = Affine.rotation(0, turns * 90.0, 0).then(Affine.translation(tx, 0, tz));
        
        // The shaft extension, plug and flue below are positioned from tx and tz directly, without
        // the rotation.
        BNode placedNode = new BTransform(placement, localNode);
        // Chimneys use a higher slot order than other attachments.
        slots.add(new BGroup.Slot(placedNode, null, isChimney ? 8 : 7, -1));
        
        // World bounds padded by 0.5 are kept so window, exterior-wall and garden checks treat the
        // attachment as occupied; empty or non-finite bounds are not recorded.
        Aabb worldBox = placedNode.bounds(0.5);
        if (!worldBox.isEmpty() && worldBox.isFinite()) shapeAttachmentBoxes.add(worldBox);
        
        if (isChimney && !sb.isEmpty()) {
            // The flue top must clear the parent's top story by 2, or, with a roof, by roof height
            // (default 4) plus roof thickness plus 2. Example: maxY 10, roof height 4 and
            // thickness 1 give 17.
            double topRequiredY = parent.maxY + 2.0;
            if (parent.roof.isPresent()) {
                double rH = parent.roof.get().height().map(h -> h.resolveConstant(ac.sub("parent_roof_h"))).orElse(4.0);
                double rT = parent.roof.get().thickness().resolveConstant(ac.sub("parent_roof_t"));
                topRequiredY = Math.max(topRequiredY, parent.maxY + rH + rT + 2.0);
            }
            
            double curMaxY = sb.maxY();
            // The target is rounded up to a whole block and never drops below the shape's own top.
            double finalMaxY = Math.max(curMaxY, Math.ceil(topRequiredY));
            // Extend the shaft up to the required height, overlapping the shape slightly to avoid a seam.
            if (finalMaxY > curMaxY + 0.25) {
                // Example: curMaxY 12 and finalMaxY 17 give extH 5.5 and a centre of 11.75 + 2.75
                // = 14.5. The box then spans 11.75 to 17.25 and overlaps the shape by 0.25.
                double extH = (finalMaxY - curMaxY) + 0.5;
                double extCy = (curMaxY - 0.25) + extH * 0.5;
                BNode extBox = new BTransform(Affine.translation(tx, extCy, tz), box(shw, extH * 0.5, shd, wallRole));
                slots.add(new BGroup.Slot(extBox, null, 8, -1));
                
                Aabb extWorld = extBox.bounds(0.5);
                if (!extWorld.isEmpty() && extWorld.isFinite()) {
                    shapeAttachmentBoxes.add(extWorld);
                }
            }
            // Plug below the campfire, carve the flue above it, and place a campfire just below the rim.
            int flueX = (int) Math.round(tx);
            int flueZ = (int) Math.round(tz);
            // rimY is the block just below the top: finalMaxY 17 gives rimY 16 and the campfire at
            // 15.
            int rimY = (int) Math.floor(finalMaxY - 0.5);
            int campfireY = rimY - 1;
            // A wall-role block filling block campfireY - 1, directly under the campfire.
            BNode basePlug = new BTransform(
                    Affine.translation(flueX, campfireY - 0.5, flueZ),
                    box(0.45, 0.5, 0.45, wallRole)
            );
            slots.add(new BGroup.Slot(basePlug, null, 8, -1));

            // An interior-role box over blocks campfireY to campfireY + 2; its slot number 9 is
            // above the 8 of the shaft pieces it passes through.
            BNode flueCut = new BTransform(
                    Affine.translation(flueX, campfireY + 1.5, flueZ),
                    box(0.45, 1.5, 0.45, interiorRole)
            );
            slots.add(new BGroup.Slot(flueCut, null, 9, -1));

            // Recorded as a furnishing block rather than geometry: a lit signal campfire at the
            // flue position.
            c.furnishings().add(new Furnishing("chimney_campfire", List.of(
                    new Furnishing.Block(
                            flueX, campfireY, flueZ,
                            "minecraft:campfire[facing=north,lit=true,signal_fire=true,waterlogged=false]",
                            Optional.empty(),
                            Optional.empty(),
                            0
                    )
            ), Optional.empty()));
        }
    }

    /**
     * Vertical cylinder in local space with distinct X/Z radii, made by scaling a unit cylinder.
     */
    private static BNode newEllipticCylinder(double rx, double hy, double rz, int role) {
        // Equal radii use a plain cylinder. Otherwise a unit-radius cylinder is scaled by rx and
        // rz, so rx 5.5 and rz 3.5 give an elliptic section with those half axes and an unchanged
        // height.
        if (Math.abs(rx - rz) < 1e-6) return cylinder(rx, hy, role);
        return new BTransform(Affine.scale(rx, 1.0, rz), cylinder(1.0, hy, role));
    }
    
    /**
     * Takes the centre, half extents and footprint from the mass.
     */
    private static BNode createMassVolume(ResolvedMass m, double y0, double y1, int role) {
        return createMassVolume(m.cx, m.cz, m.hw, m.hd, m.footprint, y0, y1, role);
    }
    
    private static BNode createMassVolume(double cx, double cz, double hw, double hd,
                                          BRoof.Footprint footprint, double y0, double y1, int role) {
        // The result is centred at (cx, (y0 + y1) / 2, cz). The half height is floored at 0.1, so
        // an empty or inverted span still yields a thin volume. Any footprint other than RECT
        // becomes an elliptic cylinder.
        double cy = (y0 + y1) * 0.5;
        double hy = Math.max(0.1, (y1 - y0) * 0.5);
        BNode prim;
        if (footprint == BRoof.Footprint.RECT) {
            prim = box(hw, hy, hd, role);
        } else {
            prim = newEllipticCylinder(hw, hy, hd, role);
        }
        return new BTransform(Affine.translation(cx, cy, cz), prim);
    }

    /**
     * Emits the building body: per-mass story slices unioned into one hollow shell, pitched-roof
     * shells, colonnades and undersides. Then come per-room air and floor slabs, seam fills, and
     * partition walls with their floor strips.
     */
    private void buildVolumetricShellAndFloors() {
        // Per-story solid slices of all non-colonnade masses; they are unioned into one layered shell below.
        List<BGroup.Slot> solidMassSlots = new ArrayList<>();

        
        for (int i = 0; i < masses.size(); i++) {
            ResolvedMass m = masses.get(i);
            ResolveContext mc = c.sub("shell_mass:" + i + ":" + m.name);

            // Colonnade masses get pillars and beams instead of a hollow shell and never join the
            // shell union.
            if (m.wallStyle.isColonnade()) {
                buildColonnadeMass(mc, m);
            } else {
                // ── Solid body volume ────────────────────────────────────────
                for (int lvl : m.levels) {
                    StoryBounds sb = stories.get(lvl);
                    // Room used to label the slice
                    RoomInstance nearestRoom = findRoomForMassAndLevel(m, lvl);
                    // Extend the slice into the next story so stacked slices overlap instead of just touching.
                    double sliceY1 = (lvl < m.maxLevel && m.levels.contains(lvl + 1)) ? sb.y1 + wallThickness + 0.5 : sb.y1;
                    // Example: a story from 0 to 5 with wall thickness 1 and the next level
                    // present gives a slice from 0 to 6.5.
                    BNode sliceVol = createMassVolume(m, sb.y0, sliceY1, bodyTempRole);
                    
                    // The label carries the level, the room id and type index of a representative
                    // room, and the story floor height; the slope direction stays empty.
                    BNode labeledSlice = new BLabel(
                        sliceVol,
                        Optional.empty(),
                        Optional.of(lvl),
                        nearestRoom != null ? Optional.of(nearestRoom.roomId) : Optional.empty(),
                        nearestRoom != null ? Optional.of(nearestRoom.roomType.index) : Optional.empty(),
                        Optional.of(sb.y0)
                    );
                    // Slots inside this temporary list use 0; the group built from them enters
                    // slots as a whole under PRIO_SHELL.
                    solidMassSlots.add(new BGroup.Slot(labeledSlice, null, 0, -1));
                }
                
                // Pitched roofs get their own layered shell; every roof also gets a cut roof shell.
                if (m.roof.isPresent()) {
                    SdfRoof roofSpec = m.roof.get();
                    roofSpec.resolveShellRole(mc, spec.roofRole());
                    BRoof roofBody = roofSpec.resolveRoof(
                            mc.sub("roof_body"), m.hw * 2.0, m.hd * 2.0, m.footprint, -1, bodyTempRole);
                    
                    // Only roofs with positive height and a style other than flat or crenellated
                    // get the combined top-story and roof body. Flat and crenellated roofs rely on
                    // the cut roof shell alone.
                    if (roofBody.height() > 0 && 
                        roofBody.style() != BRoof.Style.FLAT && 
                        roofBody.style() != BRoof.Style.CRENELLATED) {
                        // Top story plus roof body, hollowed as one shell
                        RoomInstance topRoom = findRoomForMassAndLevel(m, m.maxLevel);
                        StoryBounds topSb = stories.get(m.maxLevel);
                        
                        // The top story volume is extended 0.5 above maxY, so it overlaps the roof
                        // body placed at maxY and the two join without a gap.
                        BNode topBaseVol = createMassVolume(m, topSb.y0, m.maxY + 0.5, bodyTempRole);
                        
                        BNode placedBody = new BTransform(Affine.translation(m.cx, m.maxY, m.cz), roofBody);
                        BNode combinedGableBody = new BGroup(java.util.List.of(
                            new BGroup.Slot(topBaseVol, null, 0, -1),
                            new BGroup.Slot(placedBody, null, 0, -1)
                        ), 0);
                        
                        BNode labeledBody = new BLabel(
                            combinedGableBody,
                            Optional.empty(),
                            Optional.of(m.maxLevel),
                            topRoom != null ? Optional.of(topRoom.roomId) : Optional.empty(),
                            topRoom != null ? Optional.of(topRoom.roomType.index) : Optional.empty(),
                            Optional.of(topSb.y0)
                        );
                        
                        // Same layer arguments as the main shell below, so gable walls get the
                        // same wall role and thickness as the story walls.
                        BLayers gableShell = new BLayers(
                            labeledBody, null,
                            false,
                            new double[]{wallThickness + 0.25},
                            java.util.List.of(wallRole),
                            interiorRole,
                            java.util.List.of(), java.util.List.of(), true, java.util.List.of()
                        );
                        slots.add(new BGroup.Slot(gableShell, null, PRIO_GABLE, -1));
                    }
                    
                    // Always run cut roof shell
                    addCutRoofShellSlot(mc.sub("roof_shell"), m, roofSpec);
                }
            }
            
            // ── Underside floor carve ────────────────────────────────────
            if (m.minLevel >= 1 && !"none".equalsIgnoreCase(m.underside.type())) {
                buildUnderside(mc.sub("underside"), m);
            }
        }
        
        // Union of all solid slices, hollowed into one wall shell.
        if (!solidMassSlots.isEmpty()) {
            // A single slice is used bare; several are grouped so that BLayers hollows their union
            // as one body.
            BNode unionSolid = solidMassSlots.size() == 1
                    ? solidMassSlots.getFirst().child()
                    : new BGroup(solidMassSlots, 0);
            BLayers shell = new BLayers(
                    unionSolid, null,
                    false,
                    new double[]{wallThickness + 0.25},
                    List.of(wallRole),
                    interiorRole,
                    List.of(), List.of(), true, List.of()
            );
            slots.add(new BGroup.Slot(shell, null, PRIO_SHELL, -1));
        }
        
        // ── Interior floor slabs and open-air carves ──────────────
        // Per-room air volume and floor slab, clipped to the inner footprint for non-rectangular masses.
        for (RoomInstance room : rooms) {
            // Cell spans become block-edge bounds: cells 2 to 6 give 1.5 to 6.5, a centre of 4 and
            // a half width of 2.5.
            double rx0 = room.minX - 0.5, rx1 = room.maxX + 0.5;
            double rz0 = room.minZ - 0.5, rz1 = room.maxZ + 0.5;
            double rcx = (rx0 + rx1) * 0.5, rcz = (rz0 + rz1) * 0.5;
            double rhw = (rx1 - rx0) * 0.5, rhd = (rz1 - rz0) * 0.5;
            
            // Open air above floor for this room
            BNode roomAirBox = createMassVolume(rcx, rcz, rhw, rhd, room.mass.footprint, room.story.y0 + 1, room.story.y1, interiorRole);
            // Round footprints intersect the air with the mass shrunk by wallThickness + 0.25, the
            // shell layer depth, so room air stays inside the curved wall.
            BNode clippedAir = room.mass.footprint == BRoof.Footprint.RECT ? roomAirBox : 
                new BIntersect(List.of(roomAirBox, createMassVolume(room.mass.cx, room.mass.cz, 
                    room.mass.hw - wallThickness - 0.25, room.mass.hd - wallThickness - 0.25, room.mass.footprint, room.story.y0 + 1, room.story.y1, interiorRole)), 0);
            
            slots.add(new BGroup.Slot(labelForRoom(clippedAir, room, Optional.empty()), null, PRIO_ROOM_INTERIOR, -1));
            
            // Floor slab for this room
            BNode floorSlab = createMassVolume(rcx, rcz, rhw, rhd, room.mass.footprint, room.story.y0, room.story.y0 + 1, floorRole);
            BNode clippedFloor = room.mass.footprint == BRoof.Footprint.RECT ? floorSlab : 
                new BIntersect(List.of(floorSlab, createMassVolume(room.mass.cx, room.mass.cz, 
                    room.mass.hw - wallThickness - 0.25, room.mass.hd - wallThickness - 0.25, room.mass.footprint, room.story.y0, room.story.y0 + 1, floorRole)), 0);
            
            slots.add(new BGroup.Slot(labelForRoom(clippedFloor, room, Optional.empty()), null, PRIO_FLOOR, -1));
        }

        // Runs after the room floors, so it only fills cells left uncovered by them, and adds wall
        // columns at concave corners where masses meet.
        fillUnionInteriorFloorSeams();
        
        // ── Partition walls (between rooms on same level) ────────────
        // Each end is extended by up to three blocks while it stays inside its own mass and
        // inside another solid mass on the same level. Unextended walls on non-rectangular
        // masses have their floor strip clipped to the inner footprint.
        List<PartitionSplit> spans = !partitionSplits.isEmpty()
                ? partitionSplits
                : partitions.stream()
                        .map(pw -> new PartitionSplit(pw.level, pw.roomA.mass, pw.roomA, pw.alongX, pw.coord, pw.start, pw.end))
                        .toList();

        for (PartitionSplit ps : spans) {
            StoryBounds sb = stories.get(ps.level);
            ResolvedMass ownMass = ps.mass;

            int extStart = ps.start;
            int extEnd = ps.end;

            // Each end grows one cell at a time, up to 3, and stops at the first cell that leaves
            // its own mass or is not inside another solid mass on this level. Example: with start
            // 2, cell 1 in both masses and cell 0 not, extStart becomes 1.
            for (int step = 1; step <= 3; step++) {
                int sx = ps.alongX ? ps.start - step : ps.coord;
                int sz = ps.alongX ? ps.coord : ps.start - step;
                if (!ownMass.contains2D(sx, sz, 0) || !isInsideOtherSolidMassAtLevel(sx, sz, ps.level, ownMass)) break;
                extStart = ps.start - step;
            }
            for (int step = 1; step <= 3; step++) {
                int ex = ps.alongX ? ps.end + step : ps.coord;
                int ez = ps.alongX ? ps.coord : ps.end + step;
                if (!ownMass.contains2D(ex, ez, 0) || !isInsideOtherSolidMassAtLevel(ex, ez, ps.level, ownMass)) break;
                extEnd = ps.end + step;
            }

            double wx0, wx1, wz0, wz1;
            if (ps.alongX) {
                // Bounds cover whole cells: a wall along X at coord 4 from 1 to 7 spans x 0.5 to
                // 7.5 and z 3.5 to 4.5.
                wx0 = extStart - 0.5; wx1 = extEnd + 0.5;
                wz0 = ps.coord - 0.5; wz1 = ps.coord + 0.5;
            } else {
                wx0 = ps.coord - 0.5; wx1 = ps.coord + 0.5;
                wz0 = extStart - 0.5; wz1 = extEnd + 0.5;
            }
            double wcx = (wx0 + wx1) * 0.5;
            double wcz = (wz0 + wz1) * 0.5;
            double whw = (wx1 - wx0) * 0.5;
            double whd = (wz1 - wz0) * 0.5;

            // A one-block floor strip under the partition line. Subdivision leaves that line out
            // of both room rectangles, so the room slabs do not cover it.
            BNode partFloorBox = new BTransform(
                    Affine.translation(wcx, sb.y0 + 0.5, wcz),
                    box(whw, 0.5, whd, floorRole)
            );
            // Only unextended walls in non-rectangular masses are clipped; extended walls reach
            // into other masses and keep the plain box.
            BNode clippedPartFloor = ownMass.footprint == BRoof.Footprint.RECT
                    || extStart != ps.start || extEnd != ps.end
                    ? partFloorBox
                    : new BIntersect(List.of(
                    partFloorBox,
                    createMassVolume(
                            ownMass.cx, ownMass.cz,
                            ownMass.hw - wallThickness - 0.25, ownMass.hd - wallThickness - 0.25,
                            ownMass.footprint, sb.y0, sb.y0 + 1, floorRole
                    )
            ), 0);
            slots.add(new BGroup.Slot(labelForRoom(clippedPartFloor, ps.labelRoom, Optional.empty()), null, PRIO_FLOOR, -1));

            double topY = sb.y1;
            // On the top level of a roofed mass the wall rises by the roof height (default 4) into
            // the roof space.
            if (ps.level == ownMass.maxLevel && ownMass.roof.isPresent()) {
                topY += ownMass.roof.get().height().map(h -> h.resolveConstant(c.sub("part_top"))).orElse(4.0);
            }
            // The wall starts one block above the story floor, on top of the floor strip, and
            // rises to topY.
            BNode wallBox = new BTransform(
                    Affine.translation(wcx, (sb.y0 + 1.0 + topY) * 0.5, wcz),
                    box(whw, (topY - (sb.y0 + 1.0)) * 0.5, whd, partitionRole)
            );
            BNode clippedWall = wallBox;
            // A raised wall is intersected with the mass body below the story top plus the roof
            // body above it, so the part above the story follows the roof outline.
            if (topY > sb.y1 && ownMass.roof.isPresent()) {
                BRoof roofBody = ownMass.roof.get().resolveRoof(c.sub("part_roof_clip"),
                        ownMass.hw * 2.0, ownMass.hd * 2.0, ownMass.footprint, -1, partitionRole);
                BNode lowerBody = createMassVolume(ownMass, sb.y0 + 1.0, sb.y1, partitionRole);
                BNode upperBody = new BTransform(Affine.translation(ownMass.cx, sb.y1, ownMass.cz), roofBody);
                BNode allowed = new BGroup(List.of(new BGroup.Slot(lowerBody, null, 0, -1), new BGroup.Slot(upperBody, null, 0, -1)), 0);
                clippedWall = new BIntersect(List.of(wallBox, allowed), 0);
            }
            slots.add(new BGroup.Slot(labelForRoom(clippedWall, ps.labelRoom, Optional.empty()), null, PRIO_PARTITION, -1));
        }
    }

    /**
     * Colonnade masses get no rooms; they become a floor slab, a ring beam at the top, pillars
     * around the perimeter and an optional cut roof.
     */
    private void buildColonnadeMass(ResolveContext mc, ResolvedMass m) {
        int pRole = c.role(m.wallStyle.role());
        // Spacing is floored at 2 and the pillar radius at 0.4.
        double spacing = Math.max(2.0, m.wallStyle.spacing().resolveConstant(mc.sub("spacing")));
        double pRadius = Math.max(0.4, m.wallStyle.pillarRadius().resolveConstant(mc.sub("radius")));

        // Floor slab at minY
        BNode floorSlab = createMassVolume(m,
                m.minY,
                m.minY + 1.0,
                floorRole);
        slots.add(new BGroup.Slot(
                new BLabel(floorSlab, Optional.empty(), Optional.of(m.minLevel),
                        Optional.empty(), Optional.empty(), Optional.of(m.minY)), null, PRIO_FLOOR, -1));

        // Entablature at top
        BNode outerBeam = createMassVolume(m,
                m.maxY - 1.0,
                m.maxY,
                wallRole);
        // The inner cutter reaches 0.5 beyond the beam at top and bottom, so the difference leaves
        // no thin skin inside the ring.
        BNode innerCut = createMassVolume(
                m.cx, m.cz,
                Math.max(0.5, m.hw - wallThickness),
                Math.max(0.5, m.hd - wallThickness),
                m.footprint,
                m.maxY - 1.5,
                m.maxY + 0.5,
                wallRole);
        BNode beamRing = new BDifference(outerBeam, List.of(innerCut), 0.0);
        slots.add(new BGroup.Slot(
                new BLabel(beamRing, Optional.empty(), Optional.of(m.maxLevel),
                        Optional.empty(), Optional.empty(), Optional.of(m.minY)), null, 5, -1));

        // Pillars
        double py0 = m.minY + 1.0;
        double py1 = m.maxY - 1.0;
        if (py1 > py0) {
            double pcy = (py0 + py1) * 0.5;
            double phy = (py1 - py0) * 0.5;

            // Pillar centres are inset by the radius, so each pillar stays inside the footprint
            // edge.
            double xMin = m.cx - m.hw + pRadius;
            double xMax = m.cx + m.hw - pRadius;
            double zMin = m.cz - m.hd + pRadius;
            double zMax = m.cz + m.hd - pRadius;

            // Segment counts round the span over the spacing and are at least 1. Example: a span
            // of 9 with spacing 3 gives 3 segments and 4 pillars per row.
            int nx = Math.max(1, (int) Math.round((xMax - xMin) / spacing));
            int nz = Math.max(1, (int) Math.round((zMax - zMin) / spacing));

            // Front/back columns
            for (int ix = 0; ix <= nx; ix++) {
                double px = xMin + (xMax - xMin) * ((double) ix / nx);
                for (double pz : new double[]{zMin, zMax}) {
                    // Pillars that would stand inside another solid mass, on any level, are
                    // skipped.
                    if (!isInsideOtherSolidMass(px, pz, m)) {
                        BNode pillar = new BTransform(Affine.translation(px, pcy, pz),
                                cylinder(pRadius, phy, pRole));
                        slots.add(new BGroup.Slot(
                                new BLabel(pillar, Optional.empty(), Optional.of(m.minLevel),
                                        Optional.empty(), Optional.empty(), Optional.of(m.minY)), null, PRIO_CARPET_PILLAR, -1));
                    }
                }
            }
            // Side columns
            for (int iz = 1; iz < nz; iz++) {
                double pz = zMin + (zMax - zMin) * ((double) iz / nz);
                for (double px : new double[]{xMin, xMax}) {
                    if (!isInsideOtherSolidMass(px, pz, m)) {
                        BNode pillar = new BTransform(Affine.translation(px, pcy, pz),
                                cylinder(pRadius, phy, pRole));
                        slots.add(new BGroup.Slot(
                                new BLabel(pillar, Optional.empty(), Optional.of(m.minLevel),
                                        Optional.empty(), Optional.empty(), Optional.of(m.minY)), null, PRIO_CARPET_PILLAR, -1));
                    }
                }
            }
        }

        // Roof (Cut)
        if (m.roof.isPresent()) {
            addCutRoofShellSlot(mc.sub("colonnade_roof"), m, m.roof.get());
        }
    }

    /** Adds a roof shell that is cut where another mass rises through the roof plane. */
    private void addCutRoofShellSlot(ResolveContext rc, ResolvedMass m, SdfRoof roofSpec) {
        int rRole = roofSpec.resolveShellRole(rc, spec.roofRole());
        BRoof roofShell = roofSpec.resolveRoof(rc, m.hw * 2.0, m.hd * 2.0, m.footprint, rRole, -1);
        BNode placedShell0 = new BTransform(
                Affine.translation(m.cx, m.maxY, m.cz), roofShell);

        List<BNode> cutters = new ArrayList<>();
        // Any other mass whose top is more than 0.5 above this roof's base, and which lies near
        // enough, cuts a hole through this roof. The hole runs from 0.5 below the roof base to 2.5
        // above that mass's own top.
        for (ResolvedMass other : masses) {
            if (other == m) continue;
            if (other.maxY <= m.maxY + 0.5) continue;
            // Quick AABB overlap.
            if (Math.abs(other.cx - m.cx) > other.hw + m.hw + 3.0) continue;
            if (Math.abs(other.cz - m.cz) > other.hd + m.hd + 3.0) continue;
            cutters.add(createMassVolume(other,
                    m.maxY - 0.5,
                    other.maxY + 2.5,
                    roofRole));
        }
        BNode placedShell = cutters.isEmpty()
                ? placedShell0
                : new BDifference(placedShell0, cutters, 0.0);
        // Roof labels carry only the top level and name no room.
        slots.add(new BGroup.Slot(
                new BLabel(placedShell, Optional.empty(), Optional.of(m.maxLevel),
                        Optional.empty(), Optional.empty(), Optional.empty()), null, PRIO_ROOF, -1));
    }

    /**
     * Builds the visible underside of a raised mass: either one foot reaching down to the ground,
     * or a stepped taper of shrinking slabs below minY.
     */
    private void buildUnderside(ResolveContext uc, ResolvedMass m) {
        String uType = m.underside.type().toLowerCase(Locale.ROOT);
        int uRole = m.underside.role().map(c::role).orElse(wallRole);
        // Without a height, the step count defaults to the mass base height, capped by the smaller
        // half extent (itself at least 3). Example: minY 5, hw 5.5 and hd 3.5 give min(5, max(3,
        // 3.5)) = 3.5, rounded to 4.
        int steps = (int) Math.round(m.underside.height().map(h -> h.resolveConstant(uc.sub("h")))
                .orElse(Math.min(m.minY, Math.max(3.0, Math.min(m.hw, m.hd)))));

        // The "pillars" type emits one BFoot from a one-block base slab at minY and skips the
        // stepped code.
        if ("pillars".equals(uType)) {
            // Uses the underside role when given, otherwise the "pillar" role rather than the wall
            // role.
            int pRole = m.underside.role().map(c::role).orElseGet(() -> c.role("pillar"));
            // Sink base to ground
            BNode baseShape = createMassVolume(m, m.minY, m.minY + 1.0, pRole);
            BFoot foot = new BFoot(baseShape, m.minY + 0.5, 0.0, 0.0, 4.0, Profile.LINEAR, 0.0, null, 1.0,
                    Math.max(2.0, m.minY + 8.0), Taper.DEFAULT, 0);
            slots.add(new BGroup.Slot(foot, null, PRIO_CARPET_PILLAR, -1));
            return;
        }

        // Stepped underside, split into four labeled quadrants per step
        int numSteps = "corbel".equals(uType) ? Math.min(2, Math.max(1, steps)) : Math.max(2, steps);
        for (int s = 0; s < numSteps; s++) {
            // Step s covers the block from minY - s - 1 to minY - s, stacking downward.
            double yTop = m.minY - s;
            double yBot = yTop - 1.0;

            // Steps shrink linearly: with 4 steps, step 0 keeps the full half extents and step 3 a
            // quarter of them, each at least 1.
            double frac = (double) (numSteps - s) / numSteps;
            double curHw = Math.max(1.0, m.hw * frac);
            double curHd = Math.max(1.0, m.hd * frac);

            BNode ring = createMassVolume(
                    m.cx, m.cz, curHw, curHd, m.footprint,
                    yBot, yTop, uRole);

            // R reaches 2 beyond the slab on its wider axis, so each cutting box fully covers its
            // side.
            double R = Math.max(curHw, curHd) + 2.0;
            // Each row is {direction, x sign, z sign}. The boxes are half-planes rather than
            // quarters: north takes everything with z below the centre, east everything with x
            // above it, so neighbouring pieces overlap at the diagonals.
            int[][] quads = {{2, 0, -1}, {3, 0, +1}, {4, -1, 0}, {5, +1, 0}};
            for (int[] q : quads) {
                int dir = q[0];
                double qcx = m.cx + q[1] * (R * 0.5);
                double qcz = m.cz + q[2] * (R * 0.5);
                double qhw = (q[1] == 0) ? R : R * 0.5;
                double qhd = (q[2] == 0) ? R : R * 0.5;

                BNode qBox = new BTransform(Affine.translation(qcx, (yBot + yTop) * 0.5, qcz),
                        box(qhw, 0.5, qhd, uRole));
                BNode sector = new BIntersect(List.of(ring, qBox), 0.0);
                // Each piece is labelled with its direction as slope and with the level below the
                // mass.
                BNode labeled = new BLabel(sector, Optional.of(dir), Optional.of(m.minLevel - 1),
                        Optional.empty(), Optional.empty(), Optional.empty());
                slots.add(new BGroup.Slot(labeled, null, 5, -1));
            }
        }
    }

    /**
     * Unlike the level-aware variants further down, this ignores levels and only skips colonnades
     * and the excluded mass.
     */
    private boolean isInsideOtherSolidMass(double x, double z, ResolvedMass exclude) {
        for (ResolvedMass other : masses) {
            if (other == exclude) continue;
            if (other.wallStyle.isColonnade()) continue;
            if (other.contains2D(x, z, 0.0)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Interior subdivision
    // ---------------------------------------------------------------------

    private void resolveRoomTypes() {
        // Entries are indexed in the map's iteration order, so each RoomTypeInfo.index equals its
        // position in roomTypes.
        if (spec.floorplan().isPresent() && !spec.floorplan().get().roomTypes().isEmpty()) {
            int idx = 0;
            for (var e : spec.floorplan().get().roomTypes().entrySet()) {
                String name = e.getKey();
                SdfBuilding.RoomTypeSpec rt = e.getValue();
                ResolveContext rc = c.sub("room_type:" + name);
                // Negative weights are raised to 0; pickRoomType later floors each weight at 0.01,
                // so such types can still be picked.
                double weight = Math.max(0.0, rt.weight().resolveConstant(rc.sub("weight")));

                // Defaults are a 3 by 3 minimum and a 64 by 64 maximum. A given minimum is floored
                // at 2, and a given maximum never drops below the minimum.
                int minW = 3, minD = 3;
                if (rt.minSize().isPresent()) {
                    minW = Math.max(2, (int) Math.round(rt.minSize().get().get(0).resolveConstant(rc.sub("min_w"))));
                    minD = Math.max(2, (int) Math.round(rt.minSize().get().get(1).resolveConstant(rc.sub("min_d"))));
                }
                int maxW = 64, maxD = 64;
                if (rt.maxSize().isPresent()) {
                    maxW = Math.max(minW, (int) Math.round(rt.maxSize().get().get(0).resolveConstant(rc.sub("max_w"))));
                    maxD = Math.max(minD, (int) Math.round(rt.maxSize().get().get(1).resolveConstant(rc.sub("max_d"))));
                }

                // Aspect means long side over short side. Its minimum is floored at 0.5 and its
                // maximum kept at or above the minimum.
                double aspectMin = Math.max(0.5, rt.aspectMin().resolveConstant(rc.sub("aspect_min")));
                double aspectMax = Math.max(aspectMin, rt.aspectMax().resolveConstant(rc.sub("aspect_max")));
                // Lighting is clamped to [0, 1]; 0 disables windows for rooms of this type.
                double lighting = Math.max(0.0, Math.min(1.0, rt.lighting().resolveConstant(rc.sub("lighting"))));

                roomTypes.add(new RoomTypeInfo(idx++, name, rt, weight,
                        minW, minD, maxW, maxD, aspectMin, aspectMax, lighting));
            }
        }
        // Without configured types a single default "main" type is added, with weight 1, size 3 to
        // 64, aspect 1 to 4 and lighting 0.5.
        if (roomTypes.isEmpty()) {
            SdfBuilding.RoomTypeSpec defSpec = new SdfBuilding.RoomTypeSpec(
                    Optional.empty(), List.of(), List.of(), true, NumberValue.ONE, Optional.empty(), Optional.empty(),
                    NumberValue.constant(4.0), NumberValue.ONE, NumberValue.constant(0.5),
                    Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
            roomTypes.add(new RoomTypeInfo(0, "main", defSpec, 1.0, 3, 3, 64, 64, 1.0, 4.0, 0.5));
        }
    }

    /**
     * Stories iterate in ascending level order and masses in declaration order, so room ids grow
     * by level first, then by mass.
     */
    private void subdivideAllLevels() {
        for (StoryBounds sb : stories.values()) {
            int lvl = sb.level;
            for (ResolvedMass m : masses) {
                if (m.wallStyle.isColonnade()) continue;
                if (!m.levels.contains(lvl)) continue;
                subdivideMassOnLevel(m, sb);
            }
        }
    }

    private void subdivideMassOnLevel(ResolvedMass m, StoryBounds sb) {
        int lvl = sb.level;
        // Room cells are those whose centres lie at least wallThickness inside the outline.
        // Example: cx 0, hw 5.5 and thickness 1 give minX = ceil(-4.5) = -4 and maxX = floor(4.5 -
        // 1e-6) = 4, nine cells.
        int minX = (int) Math.ceil(m.cx - m.hw + wallThickness);
        int maxX = (int) Math.floor(m.cx + m.hw - wallThickness - 1.0e-6);
        int minZ = (int) Math.ceil(m.cz - m.hd + wallThickness);
        int maxZ = (int) Math.floor(m.cz + m.hd - wallThickness - 1.0e-6);
        // A mass too thin for any interior cell gets no room on this level.
        if (minX > maxX || minZ > maxZ) return;

        List<RoomTypeInfo> eligible = eligibleRoomTypes(m.name, lvl);
        ResolveContext lc = c.sub("subdivide:" + m.name + ":L" + lvl);

        // Carve the usable interior of a rectangular mass into several rooms separated by
        // one-block partition lines, then record the partitions between adjacent rooms.
        if (m.footprint == BRoof.Footprint.RECT && eligible.size() > 1) {
            // Up to 3 rooms on the ground level and 2 elsewhere, never more than there are
            // eligible types.
            int targetRooms = (lvl == 0) ? Math.min(3, eligible.size()) : Math.min(2, eligible.size());
            List<int[]> rects = new ArrayList<>();
            List<int[]> splits = new ArrayList<>(); // [alongX?1:0, coord, start, end]
            rects.add(new int[]{minX, maxX, minZ, maxZ});
            for (int splitStep = 0; splitStep < targetRooms - 1; splitStep++) {
                int bestIdx = -1;
                int bestSpan = 0;
                for (int i = 0; i < rects.size(); i++) {
                    int[] r = rects.get(i);
                    int rw = r[1] - r[0] + 1;
                    int rd = r[3] - r[2] + 1;
                    int maxDim = Math.max(rw, rd);
                    // Only rectangles at least 7 cells long on some side qualify. The one with the
                    // longest side is split, and ties keep the earlier one.
                    if (maxDim >= 7 && maxDim > bestSpan) {
                        bestSpan = maxDim;
                        bestIdx = i;
                    }
                }
                if (bestIdx < 0) break;
                int[] r = rects.remove(bestIdx);
                int rw = r[1] - r[0] + 1;
                int rd = r[3] - r[2] + 1;
                // The cut runs across the longer side: a deep rectangle gets a split line along X
                // at some Z, and square rectangles also split along X.
                boolean splitAlongX = rd >= rw;
                double u = lc.random("split:" + splitStep);
                if (splitAlongX) {
                    // Each side keeps at least 3 cells: a rectangle with z 0 to 8 allows split
                    // lines at 3 to 5.
                    int minSplitZ = r[2] + 3;
                    int maxSplitZ = r[3] - 3;
                    if (minSplitZ > maxSplitZ) {
                        rects.add(r);
                        break;
                    }
                    int splitZ = minSplitZ + (int) Math.floor(u * (maxSplitZ - minSplitZ + 1));
                    // The split line itself belongs to neither rectangle; it becomes the partition
                    // and its floor strip.
                    rects.add(new int[]{r[0], r[1], r[2], splitZ - 1});
                    rects.add(new int[]{r[0], r[1], splitZ + 1, r[3]});
                    splits.add(new int[]{1, splitZ, r[0], r[1]});
                } else {
                    int minSplitX = r[0] + 3;
                    int maxSplitX = r[1] - 3;
                    if (minSplitX > maxSplitX) {
                        rects.add(r);
                        break;
                    }
                    int splitX = minSplitX + (int) Math.floor(u * (maxSplitX - minSplitX + 1));
                    rects.add(new int[]{r[0], splitX - 1, r[2], r[3]});
                    rects.add(new int[]{splitX + 1, r[1], r[2], r[3]});
                    splits.add(new int[]{0, splitX, r[2], r[3]});
                }
            }

            List<RoomInstance> massRooms = new ArrayList<>();
            for (int i = 0; i < rects.size(); i++) {
                int[] r = rects.get(i);
                // Every room starts with the first eligible type; the entrance pick and the
                // assignment loop below replace it.
                RoomTypeInfo placeholder = eligible.getFirst();
                RoomInstance ri = new RoomInstance(rooms.size(), lvl, m,
                        r[0], r[1], r[2], r[3], sb, placeholder);
                rooms.add(ri);
                massRooms.add(ri);
            }

            // On the ground level, the room nearest the preferred entrance position takes the
            // first entrance-capable type.
            RoomInstance entranceRoom = null;
            if (lvl == 0) {
                Optional<RoomTypeInfo> entranceType = eligible.stream()
                        .filter(rt -> rt.spec.entrance())
                        .findFirst();
                if (entranceType.isPresent()) {
                    double[] targetPos = preferredEntranceTarget();
                    double bestDist = Double.POSITIVE_INFINITY;
                    for (RoomInstance ri : massRooms) {
                        double d = Math.hypot(ri.centerX() - targetPos[0], ri.centerZ() - targetPos[1]);
                        if (d < bestDist) {
                            bestDist = d;
                            entranceRoom = ri;
                        }
                    }
                    if (entranceRoom != null) entranceRoom.roomType = entranceType.get();
                }
            }

            // Other rooms draw from the non-entrance types, or from all eligible types when every
            // one is an entrance type.
            List<RoomTypeInfo> nonEntrance = eligible.stream()
                    .filter(rt -> !rt.spec.entrance())
                    .toList();
            List<RoomTypeInfo> poolForOthers = nonEntrance.isEmpty() ? eligible : nonEntrance;
            // Types already given to a room of this mass are passed in, so pickRoomType lowers
            // their weight and rooms tend to differ.
            Set<Integer> usedTypes = new HashSet<>();
            for (int i = 0; i < massRooms.size(); i++) {
                RoomInstance ri = massRooms.get(i);
                if (ri == entranceRoom) continue;
                RoomTypeInfo picked = pickRoomType(lc.sub("assign:" + i), poolForOthers,
                        ri.width(), ri.depth(), false, usedTypes);
                ri.roomType = picked;
                usedTypes.add(picked.index);
            }

            // Label every split of this mass with its first room.
            if (!massRooms.isEmpty()) {
                RoomInstance fallbackLabelRoom = massRooms.getFirst();
                for (int[] sp : splits) {
                    partitionSplits.add(new PartitionSplit(
                            lvl,
                            m,
                            fallbackLabelRoom,
                            sp[0] == 1,
                            sp[1],
                            sp[2],
                            sp[3]));
                }
            }

            // Rooms are neighbours when exactly one split cell separates them, and the overlap on
            // their other axis gives the wall span. Example: a.maxZ 3 and b.minZ 5 put a wall at z
            // 4 over the X cells both rooms share.
            for (int i = 0; i < massRooms.size(); i++) {
                for (int j = i + 1; j < massRooms.size(); j++) {
                    RoomInstance a = massRooms.get(i);
                    RoomInstance b = massRooms.get(j);

                    if (a.maxZ + 2 == b.minZ || b.maxZ + 2 == a.minZ) {
                        int wallZ = a.maxZ + 2 == b.minZ ? a.maxZ + 1 : b.maxZ + 1;
                        int startX = Math.max(a.minX, b.minX);
                        int endX = Math.min(a.maxX, b.maxX);
                        if (startX <= endX) {
                            partitions.add(new PartitionWall(lvl, a, b, true, wallZ, startX, endX));
                        }
                    } else if (a.maxX + 2 == b.minX || b.maxX + 2 == a.minX) {
                        int wallX = a.maxX + 2 == b.minX ? a.maxX + 1 : b.maxX + 1;
                        int startZ = Math.max(a.minZ, b.minZ);
                        int endZ = Math.min(a.maxZ, b.maxZ);
                        if (startZ <= endZ) {
                            partitions.add(new PartitionWall(lvl, a, b, false, wallX, startZ, endZ));
                        }
                    }
                }
            }
            return;
        }

        // Fallback: one mass = one room.
        RoomTypeInfo rt = pickRoomType(lc, eligible, maxX - minX + 1, maxZ - minZ + 1, lvl == 0);
        rooms.add(new RoomInstance(rooms.size(), lvl, m, minX, maxX, minZ, maxZ, sb, rt));
    }

    /**
     * Returns the XZ position of the first socket that has no jigsaw or a fixed jigsaw position,
     * skipping sockets whose position throws. Without one it returns a point far out along +Z, so
     * the room closest to it is usually the southernmost.
     */
    private double[] preferredEntranceTarget() {
        for (var e : c.sockets().entrySet()) {
            var s = e.getValue();
            if (s.jigsaw().isEmpty() || s.jigsaw().get().at().fixed()) {
                try {
                    double[] p = c.socketPosition(e.getKey());
                    return new double[]{p[0], p[2]};
                } catch (RuntimeException ignored) {
                }
            }
        }
        return new double[]{0.0, 100.0}; // far +Z fallback
    }

    /**
     * First both the level and mass filters must match, where an empty filter matches everything.
     * If no type passes, the mass filter is dropped; if still none pass, every type is returned.
     */
    private List<RoomTypeInfo> eligibleRoomTypes(String massName, int level) {
        List<RoomTypeInfo> list = new ArrayList<>();
        for (RoomTypeInfo rt : roomTypes) {
            boolean levelOk = rt.spec.levels().isEmpty() || rt.spec.levels().contains(level);
            boolean massOk = rt.spec.masses().isEmpty() || rt.spec.masses().contains(massName);
            if (levelOk && massOk) list.add(rt);
        }
        if (!list.isEmpty()) return list;
        for (RoomTypeInfo rt : roomTypes) {
            if (!rt.spec.levels().isEmpty() && !rt.spec.levels().contains(level)) continue;
            list.add(rt);
        }
        return list.isEmpty() ? roomTypes : list;
    }

    /**
     * Passes an empty used set, so no variety penalty applies.
     */
    private RoomTypeInfo pickRoomType(ResolveContext ctx, List<RoomTypeInfo> candidates,
                                      int w, int d, boolean preferEntrance) {
        return pickRoomType(ctx, candidates, w, d, preferEntrance, Set.of());
    }

    /**
     * Score-based room type selection that respects all constraints (min/max size,
     * aspect ratio range) and picks randomly among types by weight.
     * Types that don't fit the room can still be picked, but with a
     * penalized weight.
     */
    private RoomTypeInfo pickRoomType(
            ResolveContext ctx,
            List<RoomTypeInfo> candidates,
            int w, int d,
            boolean preferEntrance,
            Set<Integer> usedTypes
    ) {
        // Entrance requested and available — always honored
        if (preferEntrance) {
            // Entrance requests return the first entrance-capable candidate without any random
            // draw.
            for (RoomTypeInfo rt : candidates) {
                if (rt.spec.entrance()) return rt;
            }
        }

        int minDim = Math.min(w, d);
        int maxDim = Math.max(w, d);
        // Aspect is long over short side, e.g. a 3 by 9 room has aspect 3.
        double aspect = (double) maxDim / Math.max(1, minDim);

        double totalWeight = 0;
        double[] weights = new double[candidates.size()];

        for (int i = 0; i < candidates.size(); i++) {
            RoomTypeInfo rt = candidates.get(i);
            double fitFactor = 1.0;

            // Size constraint fit: penalize if dimensions fall outside [min, max]
            if (w < rt.minW || d < rt.minD) fitFactor *= 0.25;
            if (w > rt.maxW || d > rt.maxD) fitFactor *= 0.25;

            // Aspect ratio fit: penalize if aspect falls outside [min, max]
            if (aspect > rt.aspectMax || aspect < rt.aspectMin) fitFactor *= 0.5;

            // Variety bonus: prefer unused types
            if (usedTypes.contains(rt.index) && candidates.size() > usedTypes.size()) {
                fitFactor *= 0.1;
            }

            // The 0.01 floor keeps every candidate selectable, even one with weight 0.
            weights[i] = Math.max(0.01, rt.weight * fitFactor);
            totalWeight += weights[i];
        }

        // Weighted random selection
        double draw = ctx.random("pick_room_type") * totalWeight;

        for (int i = 0; i < candidates.size(); i++) {
            draw -= weights[i];
            if (draw <= 0) return candidates.get(i);
        }
        // Reached only when rounding leaves the draw above zero after the last weight.
        return candidates.getLast();
    }

    /**
     * Finds a room of the given mass on the given level, falling back to any room on
     * that level, then to the first room at all.
     */
    private RoomInstance findRoomForMassAndLevel(ResolvedMass m, int level) {
        // Returns null only when no room exists at all; shell labels then carry no room id.
        for (RoomInstance r : rooms) {
            if (r.mass == m && r.level == level) return r;
        }
        for (RoomInstance r : rooms) {
            if (r.level == level) return r;
        }
        return rooms.isEmpty() ? null : rooms.getFirst();
    }


    /**
     * Builds a {@link BLabel} tagging {@code child} with the metadata from the given {@link RoomInstance}.
     */
    private static BLabel labelForRoom(BNode child, RoomInstance room, Optional<Integer> slopeDir) {
        return new BLabel(child, slopeDir,
                Optional.of(room.level),
                Optional.of(room.roomId),
                Optional.of(room.roomType.index),
                Optional.of(room.floorY));
    }

    /**
     * Generates stairs or ladders between story levels, then room carpets and pillars.
     */
    private void buildStairsPillarsAndCarpets() {

        // Each story is paired with the level directly below it; a story with no story below gets
        // no stairs.
        for (StoryBounds sb : stories.values()) {
            int upperLevel = sb.level;
            int lowerLevel = upperLevel - 1;
            if (!stories.containsKey(lowerLevel)) continue;

            StoryBounds lowerSb = stories.get(lowerLevel);
            // The lower story's stair spec wins over the upper one's, and a built-in default
            // applies when neither gives one.
            SdfBuilding.StairSpec stairSpec = lowerSb.stairs()
                    .or(() -> sb.stairs())
                    .orElse(new SdfBuilding.StairSpec("straight", "stair", NumberValue.constant(2.0)));

            // Style "none", in any case, skips the connection between these two levels.
            if ("none".equalsIgnoreCase(stairSpec.style())) continue;
            String style = stairSpec.style().toLowerCase(Locale.ROOT);
            boolean wantsRealStairs = !"ladder".equals(style) && !"trapdoor".equals(style);
            // Floor-to-floor rise in blocks, at least 1, used to judge whether an overlap is long
            // enough for a straight flight.
            int approxRise = Math.max(1, sb.floorBlockY() - lowerSb.floorBlockY());

            // Find best connected room pair
            RoomInstance lowerRoom = null, upperRoom = null;
            int bestScore = Integer.MIN_VALUE;
            // Every lower-level room is paired with every upper-level room whose rectangle
            // overlaps it; pairs without overlap are skipped.
            for (RoomInstance rl : rooms) {
                if (rl.level != lowerLevel) continue;
                for (RoomInstance ru : rooms) {
                    if (ru.level != upperLevel) continue;
                    int ox0 = Math.max(rl.minX, ru.minX), ox1 = Math.min(rl.maxX, ru.maxX);
                    int oz0 = Math.max(rl.minZ, ru.minZ), oz1 = Math.min(rl.maxZ, ru.maxZ);
                    if (ox0 > ox1 || oz0 > oz1) continue;
                    int wSpan = ox1 - ox0 + 1;
                    int dSpan = oz1 - oz0 + 1;
                    int area = wSpan * dSpan;
                    int solidOverlap = 0;
                    for (int x = ox0; x <= ox1; x++) {
                        for (int z = oz0; z <= oz1; z++) {
                            // Counts overlap cells that are solid, non-stair floor of the lower
                            // room and also lie inside the upper room.
                            if (!rl.hasSolidFloorAt(x, z) || rl.isStairCell(x, z) || !ru.containsCell(x, z)) {
                                continue;
                            }
                            solidOverlap++;
                        }
                    }

                    // Bonuses are tiered so the larger ones dominate. Any solid overlap adds
                    // 100000; a span of rise + 2 with 4 solid cells adds 200000, or a span of 4
                    // adds 120000. Corner fits add 80000 or 40000, a shared mass 10000, plus 10
                    // per solid cell and 1 per overlap cell. Ties keep the first pair.
                    int score = area + solidOverlap * 10 + (rl.mass == ru.mass ? 10_000 : 0);
                    if (solidOverlap >= 1) {
                        score += 100_000;
                    }
                    if (wantsRealStairs && Math.max(wSpan, dSpan) >= approxRise + 2 && solidOverlap >= 4) {
                        score += 200_000;
                    } else if (wantsRealStairs && Math.max(wSpan, dSpan) >= 4 && solidOverlap >= 4) {
                        score += 120_000;
                    }
                    if ("corner".equals(style) && wSpan >= 5 && dSpan >= 5 && solidOverlap >= 8) {
                        score += 80_000;
                    } else if ("corner".equals(style) && wSpan >= 4 && dSpan >= 4 && solidOverlap >= 6) {
                        score += 40_000;
                    }

                    if (score > bestScore) {
                        bestScore = score;
                        lowerRoom = rl;
                        upperRoom = ru;
                    }
                }
            }

            // No overlapping pair means no connection between these levels.
            if (lowerRoom == null || upperRoom == null) continue;
            placeStairConnection(lowerRoom, upperRoom, stairSpec);
        }

        // --- Carpet & pillars ---
        for (RoomInstance room : rooms) {
            // Carpet from room type
            if (room.roomType.spec.carpet().isPresent()) {
                // Carpets and pillars run after every stair, so they can skip stair cells and
                // holes.
                placeRoomCarpet(room, room.roomType.spec.carpet().get());
            }
            // Pillars from room type
            if (room.roomType.spec.pillars().isPresent()) {
                placeRoomPillars(room, room.roomType.spec.pillars().get());
            }
        }
    }

    /**
     * Tries ladder, corner stair and straight stair in the order the style asks and falls back to
     * a ladder. The ladder gives up without placing anything when it finds no cell.
     */
    private void placeStairConnection(
            RoomInstance lowerRoom,
            RoomInstance upperRoom,
            SdfBuilding.StairSpec stairSpec
    ) {
        String style = stairSpec.style().toLowerCase(Locale.ROOT);
        int sRole = c.role(stairSpec.role());
        // A railing role of "none" disables railings with -1; without one the "railing" role is
        // used.
        int rRole = stairSpec.railingRole()
                .map(r -> "none".equalsIgnoreCase(r) ? -1 : c.role(r))
                .orElseGet(() -> c.role("railing"));
        // Stair width is rounded and clamped to 1 to 3.
        int width = Math.max(1, Math.min(3, (int) Math.round(stairSpec.width()
                                                                      .resolveConstant(c.sub("stair_w:" +
                                                                                                     upperRoom.level)))));

        // The overlap rectangle of the two rooms; every stair or ladder cell is chosen inside it.
        int ox0 = Math.max(lowerRoom.minX, upperRoom.minX), ox1 = Math.min(lowerRoom.maxX, upperRoom.maxX);
        int oz0 = Math.max(lowerRoom.minZ, upperRoom.minZ), oz1 = Math.min(lowerRoom.maxZ, upperRoom.maxZ);
        // Steps start one block above the lower floor block and end at the upper floor block.
        // Example: floors at 0 and 5 give yStart 1, yEnd 5 and rise 5.
        int yStart = lowerRoom.story.floorBlockY() + 1;
        int yEnd = upperRoom.story.floorBlockY();
        int rise = Math.max(1, yEnd - yStart + 1);

        if ("ladder".equals(style) || "trapdoor".equals(style)) {
            placeLadderConnection(lowerRoom, upperRoom, ox0, ox1, oz0, oz1, yStart, yEnd, rise, stairSpec.role(), style
                    , sRole);
            return;
        }

        int spanX = ox1 - ox0 + 1;
        int spanZ = oz1 - oz0 + 1;
        // A staircase needs at least 4 overlap cells on some axis; straight flights further need
        // rise + 2 along their run.
        boolean hasSpaceForStairs = spanX >= 4 || spanZ >= 4;

        // Overlap too small for a staircase: fall back to a ladder.
        if (!hasSpaceForStairs) {
            placeLadderConnection(lowerRoom, upperRoom, ox0, ox1, oz0, oz1, yStart, yEnd, rise, stairSpec.role(), style
                    , sRole);
            return;
        }

        // Corner style tries a corner stair first, then straight; other styles try straight first,
        // then corner. If both fail, the connection ends in a ladder.
        if ("corner".equals(style)) {
            if (tryPlaceCornerStair(lowerRoom, upperRoom, ox0, ox1, oz0, oz1, yStart, yEnd, rise, width, sRole, rRole)) {
                return;
            }
            if (tryPlaceStraightStair(
                    lowerRoom,
                    upperRoom,
                    ox0,
                    ox1,
                    oz0,
                    oz1,
                    yStart,
                    yEnd,
                    rise,
                    width,
                    sRole,
                    rRole
            )) {
                return;
            }
        } else {
            if (tryPlaceStraightStair(
                    lowerRoom,
                    upperRoom,
                    ox0,
                    ox1,
                    oz0,
                    oz1,
                    yStart,
                    yEnd,
                    rise,
                    width,
                    sRole,
                    rRole
            )) {
                return;
            }
            if (tryPlaceCornerStair(lowerRoom, upperRoom, ox0, ox1, oz0, oz1, yStart, yEnd, rise, width, sRole, rRole)) {
                return;
            }
        }

        placeLadderConnection(lowerRoom, upperRoom, ox0, ox1, oz0, oz1, yStart, yEnd, rise, stairSpec.role(), style,
                sRole);
    }

    /**
     * Places a one-cell climbing column against a backing column and opens a shaft through the
     * upper floor. It returns without any change when no cell qualifies.
     */
    private void placeLadderConnection(
            RoomInstance lowerRoom,
            RoomInstance upperRoom,
            int ox0,
            int ox1,
            int oz0,
            int oz1,
            int yStart,
            int yEnd,
            int rise,
            String roleName,
            String style,
            int sRole
    ) {
        // With the default "stair" role name and a non-trapdoor style the climb column uses the
        // "ladder" role; otherwise it uses the stair role.
        int climbRole = "stair".equalsIgnoreCase(roleName) && !"trapdoor".equals(style) ? c.role("ladder") : sRole;

        // {dx, dz, facing} of the backing block relative to the ladder cell
        int[][] backDirs = {{-1, 0, 5}, {1, 0, 4}, {0, -1, 3}, {0, 1, 2}};
        int lx = Integer.MIN_VALUE;
        int lz = Integer.MIN_VALUE;
        int backDx = -1;
        int backDz = 0;
        int facingDir = 5;

        // Pass 0 also avoids existing stair cells, and needs solid floor on both floors on the
        // side opposite the backing; pass 1 drops those checks.
        for (int pass = 0; pass < 2; pass++) {
            for (int x = ox0; x <= ox1; x++) {
                for (int z = oz0; z <= oz1; z++) {
                    if (!lowerRoom.hasSolidFloorAt(x, z) || !upperRoom.containsCell(x, z) || isMissingFloorAtLevel(x,
                            z, lowerRoom.level)) {
                        continue;
                    }
                    if (pass == 0 && lowerRoom.isStairCell(x, z)) {
                        continue;
                    }
                    for (int[] bd : backDirs) {
                        int bx = x + bd[0], bz = z + bd[1];
                        int ex = x - bd[0], ez = z - bd[1];
                        if (isMissingFloorAtLevel(bx, bz, lowerRoom.level)) {
                            continue;
                        }
                        if (pass == 0 && lowerRoom.isStairCell(bx, bz)) {
                            continue;
                        }
                        if (pass == 0 && (!lowerRoom.hasSolidFloorAt(ex, ez) || !upperRoom.hasSolidFloorAt(ex, ez))) {
                            continue;
                        }

                        boolean backedOnFloor = lowerRoom.hasSolidFloorAt(bx, bz);
                        // A backing cell also counts when it lies within 0.15 outside the mass
                        // outline, that is in the wall band, and no room on this level lacks floor
                        // there.
                        boolean backedOnSolidWall = lowerRoom.mass.contains2D(bx, bz, -0.15) &&
                                !isMissingFloorAtLevel(bx, bz, lowerRoom.level);
                        if (backedOnFloor || backedOnSolidWall) {
                            lx = x;
                            lz = z;
                            backDx = bd[0];
                            backDz = bd[1];
                            facingDir = bd[2];
                            break;
                        }
                    }
                    if (lx != Integer.MIN_VALUE) {
                        break;
                    }
                }
                if (lx != Integer.MIN_VALUE) {
                    break;
                }
            }
            if (lx != Integer.MIN_VALUE) {
                break;
            }
        }

        // Without a qualifying cell nothing is placed or marked.
        if (lx == Integer.MIN_VALUE) {
            return;
        }

        int bx = lx + backDx;
        int bz = lz + backDz;
        // The columns span from yStart to yEnd + 1. Example: yStart 1, yEnd 5 and rise 5 give
        // centre 3.5 and half height 2.5.
        double colCy = (yStart + yEnd + 1.0) * 0.5, colHy = rise * 0.5;

        BNode backingCol = new BTransform(Affine.translation(bx, colCy, bz), box(0.45, colHy, 0.45, wallRole));
        slots.add(new BGroup.Slot(labelForRoom(backingCol, lowerRoom, Optional.empty()), null, PRIO_LADDER, -1));

        BNode ladderCol = new BTransform(Affine.translation(lx, colCy, lz), box(0.45, colHy, 0.45, climbRole));
        slots.add(new BGroup.Slot(labelForRoom(ladderCol, lowerRoom, Optional.of(facingDir)), null, PRIO_LADDER, -1));

        // The shaft opens from just below the upper floor to 3 blocks above it, capped 0.1 under
        // the story top, and stays at least 1 block tall.
        double openTop = Math.min(upperRoom.story.y1 - 0.1, yEnd + 3.0);
        double openBot = Math.min(openTop - 1.0, yEnd - 0.5);
        BNode shaftOpen = new BTransform(
                Affine.translation(lx, (openBot + openTop) * 0.5, lz),
                box(0.45, (openTop - openBot) * 0.5, 0.45, interiorRole)
        );
        slots.add(new BGroup.Slot(labelForRoom(shaftOpen, upperRoom, Optional.empty()), null, PRIO_OPENING, -1));

        // The ladder cell and its backing lose their floor in the lower room. In the upper room
        // the ladder cell becomes a hole and the backing a stair cell.
        lowerRoom.markMissingFloorCell(lx, lz);
        lowerRoom.markMissingFloorCell(bx, bz);
        upperRoom.markMissingFloorCell(lx, lz);
        upperRoom.markStairCell(bx, bz);

        // The exit is the cell opposite the backing; when it has no upper floor, the ladder cell
        // itself serves as exit and entry.
        int ex = lx - backDx;
        int ez = lz - backDz;
        int exitX = upperRoom.hasSolidFloorAt(ex, ez) ? ex : lx;
        int exitZ = upperRoom.hasSolidFloorAt(ex, ez) ? ez : lz;
        if (exitX != lx || exitZ != lz) {
            lowerRoom.markStairCell(exitX, exitZ);
            upperRoom.markStairCell(exitX, exitZ);
            clearExitHeadroom(upperRoom, exitX, exitX, yEnd, exitZ, exitZ);
        }

        int entryX = lowerRoom.hasSolidFloorAt(ex, ez) ? ex : lx;
        int entryZ = lowerRoom.hasSolidFloorAt(ex, ez) ? ez : lz;

        // Doorways mark where the climb begins and ends, so furniture keeps those cells walkable.
        lowerRoom.doorways.add(new int[]{entryX, yStart, entryZ});
        upperRoom.doorways.add(new int[]{exitX, yEnd + 1, exitZ});
    }

    /**
     * Tries an L-shaped stair: two flights at right angles joined by a landing. The loops try
     * strict pit clearance first, then widths from widest down, then both turn directions, then
     * every corner position. The first candidate that passes every check is built.
     */
    private boolean tryPlaceCornerStair(
            RoomInstance lowerRoom,
            RoomInstance upperRoom,
            int ox0,
            int ox1,
            int oz0,
            int oz1,
            int yStart,
            int yEnd,
            int rise,
            int width,
            int sRole,
            int rRole
    ) {
        // The rise is split into two flights, e.g. rise 5 gives 2 and then 3 steps.
        int halfRise = Math.max(1, rise / 2);
        int remRise = Math.max(1, rise - halfRise);
        int availX = ox1 - ox0 + 1;
        int availZ = oz1 - oz0 + 1;

        for (boolean strictPitClearance : new boolean[]{true, false}) {
            // The width never exceeds one less than either overlap side.
            for (int wEff = Math.min(width, Math.min(availX - 1, availZ - 1)); wEff >= 1; wEff--) {
                for (boolean southThenEast : new boolean[]{true, false}) {
                    // South-then-east needs X = width + second flight + exit column, and Z = entry
                    // row + first flight + landing depth. Example: width 1 and rise 5 need 5 by 4.
                    int needX = southThenEast ? (wEff + remRise + 1) : (1 + halfRise + wEff);
                    int needZ = southThenEast ? (1 + halfRise + wEff) : (wEff + remRise + 1);
                    if (availX < needX || availZ < needZ) {
                        continue;
                    }

                    for (int cx = ox0; cx <= ox1 - needX + 1; cx++) {
                        for (int cz = oz0; cz <= oz1 - needZ + 1; cz++) {
                            if (southThenEast) {
                                // Layout: entry row at cz, then the first flight from cz + 1
                                // heading +Z, then the landing rows zLand0 to zLand1. The second
                                // flight heads +X from the column after the first flight, and the
                                // exit column is exitX over the landing rows.
                                int sx0 = cx;
                                int sx1 = cx + wEff - 1;
                                int entryZ = cz;
                                int stepZ0 = cz + 1;
                                int zLand0 = stepZ0 + halfRise;
                                int zLand1 = zLand0 + wEff - 1;
                                int stepX0 = sx0 + wEff;
                                int exitX = stepX0 + remRise;

                                if (!rectValidForEntry(lowerRoom, sx0, sx1, entryZ, entryZ)
                                        || !rectValidForStair(lowerRoom, upperRoom, sx0, sx1, stepZ0, zLand1)
                                        || !rectValidForStair(lowerRoom, upperRoom, stepX0, exitX - 1, zLand0, zLand1)
                                        || !rectValidForExit(lowerRoom, upperRoom, exitX, exitX, zLand0, zLand1)) {
                                    continue;
                                }

                                Set<Long> holeCells = new HashSet<>();
                                // The hole in the upper floor covers the first flight with the
                                // landing and the second flight, not the entry or exit.
                                addRectCells(holeCells, sx0, sx1, stepZ0, zLand1);
                                addRectCells(holeCells, stepX0, exitX - 1, zLand0, zLand1);
                                if (!isCandidateStairReachable(
                                        lowerRoom,
                                        upperRoom,
                                        sx0,
                                        sx1,
                                        entryZ,
                                        entryZ,
                                        exitX,
                                        exitX,
                                        zLand0,
                                        zLand1,
                                        holeCells,
                                        strictPitClearance
                                )) {
                                    continue;
                                }

                                for (int s = 0; s < halfRise; s++) {
                                    addStairStepAndHeadroom(
                                            lowerRoom,
                                            upperRoom,
                                            sx0,
                                            sx1,
                                            yStart + s,
                                            stepZ0 + s,
                                            stepZ0 + s,
                                            sRole,
                                            3,
                                            yEnd
                                    );
                                }
                                // The landing reuses the floor role, at the height of the last
                                // first-flight step, over the landing rows within the first
                                // flight's width.
                                addStairStepAndHeadroom(
                                        lowerRoom,
                                        upperRoom,
                                        sx0,
                                        sx1,
                                        yStart + halfRise - 1,
                                        zLand0,
                                        zLand1,
                                        floorRole,
                                        3,
                                        yEnd
                                );
                                // The second flight starts one block above the landing.
                                for (int s = 0; s < remRise; s++) {
                                    addStairStepAndHeadroom(
                                            lowerRoom,
                                            upperRoom,
                                            stepX0 + s,
                                            stepX0 + s,
                                            yStart + halfRise + s,
                                            zLand0,
                                            zLand1,
                                            sRole,
                                            5,
                                            yEnd
                                    );
                                }

                                markStairEntryAndExit(
                                        lowerRoom,
                                        upperRoom,
                                        sx0,
                                        sx1,
                                        entryZ,
                                        entryZ,
                                        yStart,
                                        exitX,
                                        exitX,
                                        zLand0,
                                        zLand1,
                                        yEnd
                                );
                                placeStairwellRailings(upperRoom, holeCells, exitX, exitX, zLand0, zLand1, yEnd, rRole);
                                return true;
                            } else {
                                // Mirror layout: entry column at cx, first flight heading +X,
                                // landing columns, second flight heading +Z, and the exit row at
                                // exitZ.
                                int sz0 = cz;
                                int sz1 = cz + wEff - 1;
                                int entryX = cx;
                                int stepX0 = cx + 1;
                                int xLand0 = stepX0 + halfRise;
                                int xLand1 = xLand0 + wEff - 1;
                                int stepZ0 = sz0 + wEff;
                                int exitZ = stepZ0 + remRise;

                                if (!rectValidForEntry(lowerRoom, entryX, entryX, sz0, sz1)
                                        || !rectValidForStair(lowerRoom, upperRoom, stepX0, xLand1, sz0, sz1)
                                        || !rectValidForStair(lowerRoom, upperRoom, xLand0, xLand1, stepZ0, exitZ - 1)
                                        || !rectValidForExit(lowerRoom, upperRoom, xLand0, xLand1, exitZ, exitZ)) {
                                    continue;
                                }

                                Set<Long> holeCells = new HashSet<>();
                                addRectCells(holeCells, stepX0, xLand1, sz0, sz1);
                                addRectCells(holeCells, xLand0, xLand1, stepZ0, exitZ - 1);
                                if (!isCandidateStairReachable(
                                        lowerRoom,
                                        upperRoom,
                                        entryX,
                                        entryX,
                                        sz0,
                                        sz1,
                                        xLand0,
                                        xLand1,
                                        exitZ,
                                        exitZ,
                                        holeCells,
                                        strictPitClearance
                                )) {
                                    continue;
                                }

                                for (int s = 0; s < halfRise; s++) {
                                    addStairStepAndHeadroom(
                                            lowerRoom,
                                            upperRoom,
                                            stepX0 + s,
                                            stepX0 + s,
                                            yStart + s,
                                            sz0,
                                            sz1,
                                            sRole,
                                            5,
                                            yEnd
                                    );
                                }
                                addStairStepAndHeadroom(
                                        lowerRoom,
                                        upperRoom,
                                        xLand0,
                                        xLand1,
                                        yStart + halfRise - 1,
                                        sz0,
                                        sz1,
                                        floorRole,
                                        5,
                                        yEnd
                                );
                                for (int s = 0; s < remRise; s++) {
                                    addStairStepAndHeadroom(
                                            lowerRoom,
                                            upperRoom,
                                            xLand0,
                                            xLand1,
                                            yStart + halfRise + s,
                                            stepZ0 + s,
                                            stepZ0 + s,
                                            sRole,
                                            3,
                                            yEnd
                                    );
                                }

                                markStairEntryAndExit(
                                        lowerRoom,
                                        upperRoom,
                                        entryX,
                                        entryX,
                                        sz0,
                                        sz1,
                                        yStart,
                                        xLand0,
                                        xLand1,
                                        exitZ,
                                        exitZ,
                                        yEnd
                                );
                                placeStairwellRailings(upperRoom, holeCells, xLand0, xLand1, exitZ, exitZ, yEnd, rRole);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tries a single straight flight. The loops prefer strict pit clearance, then the longer
     * overlap axis, then wider widths, then each start position; the first candidate that passes
     * every check is built.
     */
    private boolean tryPlaceStraightStair(
            RoomInstance lowerRoom, RoomInstance upperRoom,
            int ox0, int ox1, int oz0, int oz1,
            int yStart, int yEnd, int rise, int width,
            int sRole, int rRole) {
        int availX = ox1 - ox0 + 1;
        int availZ = oz1 - oz0 + 1;
        // An entry cell, rise steps and an exit cell, so rise 5 needs 7 cells along the run.
        int needAlong = rise + 2;

        boolean preferZ = availZ >= availX;
        for (boolean strictPitClearance : new boolean[]{true, false}) {
            for (boolean alongZ : new boolean[]{preferZ, !preferZ}) {
                int alongAvail = alongZ ? availZ : availX;
                int crossAvail = alongZ ? availX : availZ;
                if (alongAvail < needAlong || crossAvail < 1) continue;
                for (int wEff = Math.min(width, crossAvail); wEff >= 1; wEff--) {
                    if (alongZ) {
                        for (int cx = ox0; cx <= ox1 - wEff + 1; cx++) {
                            int cx1 = cx + wEff - 1;
                            for (int cz = oz0; cz <= oz1 - needAlong + 1; cz++) {
                                // Example: rise 5 and cz 0 give the entry at z 0, steps at z 1 to
                                // 5 and the exit at z 6.
                                int entryZ = cz;
                                int stepZ0 = cz + 1;
                                int exitZ = stepZ0 + rise;
                                if (!rectValidForEntry(lowerRoom, cx, cx1, entryZ, entryZ)) continue;
                                if (!rectValidForStair(lowerRoom, upperRoom, cx, cx1, stepZ0, exitZ - 1)) continue;
                                if (!rectValidForExit(lowerRoom, upperRoom, cx, cx1, exitZ, exitZ)) continue;

                                Set<Long> holeCells = new HashSet<>();
                                addRectCells(holeCells, cx, cx1, stepZ0, exitZ - 1);
                                if (!isCandidateStairReachable(lowerRoom, upperRoom,
                                        cx, cx1, entryZ, entryZ,
                                        cx, cx1, exitZ, exitZ,
                                        holeCells, strictPitClearance)) continue;

                                // Step s sits one cell further and one block higher than step s -
                                // 1.
                                for (int s = 0; s < rise; s++) {
                                    addStairStepAndHeadroom(lowerRoom, upperRoom,
                                            cx, cx1, yStart + s, stepZ0 + s, stepZ0 + s,
                                            sRole, /*slopeDir*/ 3, yEnd);
                                }
                                markStairEntryAndExit(lowerRoom, upperRoom,
                                        cx, cx1, entryZ, entryZ, yStart,
                                        cx, cx1, exitZ, exitZ, yEnd);
                                placeStairwellRailings(upperRoom, holeCells,
                                        cx, cx1, exitZ, exitZ,
                                        yEnd, rRole);
                                return true;
                            }
                        }
                    } else {
                        for (int cz = oz0; cz <= oz1 - wEff + 1; cz++) {
                            int cz1 = cz + wEff - 1;
                            for (int cx = ox0; cx <= ox1 - needAlong + 1; cx++) {
                                int entryX = cx;
                                int stepX0 = cx + 1;
                                int exitX = stepX0 + rise;
                                if (!rectValidForEntry(lowerRoom, entryX, entryX, cz, cz1)) continue;
                                if (!rectValidForStair(lowerRoom, upperRoom, stepX0, exitX - 1, cz, cz1)) continue;
                                if (!rectValidForExit(lowerRoom, upperRoom, exitX, exitX, cz, cz1)) continue;

                                Set<Long> holeCells = new HashSet<>();
                                addRectCells(holeCells, stepX0, exitX - 1, cz, cz1);
                                if (!isCandidateStairReachable(lowerRoom, upperRoom,
                                        entryX, entryX, cz, cz1,
                                        exitX, exitX, cz, cz1,
                                        holeCells, strictPitClearance)) continue;

                                for (int s = 0; s < rise; s++) {
                                    addStairStepAndHeadroom(lowerRoom, upperRoom,
                                            stepX0 + s, stepX0 + s, yStart + s,
                                            cz, cz1,
                                            sRole, /*slopeDir*/ 5, yEnd);
                                }
                                markStairEntryAndExit(lowerRoom, upperRoom,
                                        entryX, entryX, cz, cz1, yStart,
                                        exitX, exitX, cz, cz1, yEnd);
                                placeStairwellRailings(upperRoom, holeCells,
                                        exitX, exitX, cz, cz1,
                                        yEnd, rRole);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * Keys use y 0, matching the stair and missing-floor sets.
     */
    private static void addRectCells(Set<Long> dst, int x0, int x1, int z0, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                dst.add(BlockPos.asLong(x, 0, z));
            }
        }
    }
    /**
     * Checks whether a stair candidate keeps both rooms walkable. Returns true iff
     * <ul>
     *     <li>With {@code strictPitClearance}, no cell next to the entry or exit
     *         rectangle is a missing-floor cell.</li>
     *     <li>Every cell of the entry rectangle is reached from the entry start
     *         through lower floor not in the hole.</li>
     *     <li>Some cell in the entry rectangle has an adjacent floor cell
     *         outside the entry rectangle that is no stair cell.</li>
     *     <li>Every declared doorway of {@code lowerRoom} on solid floor is
     *         reached from the entry.</li>
     *     <li>Every cell of the exit rectangle is reached from the exit start
     *         through upper floor not in the hole.</li>
     *     <li>Some exit-rect cell has an adjacent floor cell outside the
     *         exit rectangle that is no stair cell.</li>
     *     <li>Both reached components hold at least
     *         min(total, max(4, total/2)) of their room's remaining floor cells.</li>
     * </ul>
     */
    private boolean isCandidateStairReachable(
            RoomInstance lowerRoom, RoomInstance upperRoom,
            int enX0, int enX1, int enZ0, int enZ1,
            int exX0, int exX1, int exZ0, int exZ1,
            Set<Long> holeCells,
            boolean strictPitClearance) {
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

        if (strictPitClearance) {
            for (int x = enX0; x <= enX1; x++) {
                for (int z = enZ0; z <= enZ1; z++) {
                    for (int[] d : dirs) {
                        if (lowerRoom.isMissingFloor(x + d[0], z + d[1])) return false;
                    }
                }
            }
            for (int x = exX0; x <= exX1; x++) {
                for (int z = exZ0; z <= exZ1; z++) {
                    for (int[] d : dirs) {
                        if (upperRoom.isMissingFloor(x + d[0], z + d[1])) return false;
                    }
                }
            }
        }

        // Lower room BFS from entry rect.
        int totalLower = 0;
        // Counts the lower room's remaining floor cells outside the planned hole, the basis for
        // the component-size rule.
        for (int x = lowerRoom.minX; x <= lowerRoom.maxX; x++) {
            for (int z = lowerRoom.minZ; z <= lowerRoom.maxZ; z++) {
                long k = BlockPos.asLong(x, 0, z);
                if (lowerRoom.hasSolidFloorAt(x, z) && !holeCells.contains(k)) totalLower++;
            }
        }
        Set<Long> visitedLow = new HashSet<>();
        Queue<int[]> qLow = new ArrayDeque<>();
        // The flood fill starts at the entry rectangle's first corner and moves through the lower
        // room's solid floor outside the hole.
        long enStart = BlockPos.asLong(enX0, 0, enZ0);
        visitedLow.add(enStart);
        qLow.add(new int[]{enX0, enZ0});
        boolean hasOpenEntryApproach = false;
        while (!qLow.isEmpty()) {
            int[] cur = qLow.poll();
            boolean curInEntry = cur[0] >= enX0 && cur[0] <= enX1
                    && cur[1] >= enZ0 && cur[1] <= enZ1;
            for (int[] d : dirs) {
                int nx = cur[0] + d[0];
                int nz = cur[1] + d[1];
                long nk = BlockPos.asLong(nx, 0, nz);
                if (!lowerRoom.hasSolidFloorAt(nx, nz)) continue;
                if (holeCells.contains(nk)) continue;
                boolean nInEntry = nx >= enX0 && nx <= enX1
                        && nz >= enZ0 && nz <= enZ1;
                // An approach exists when some entry cell has a floor neighbour outside the entry
                // rectangle that is not a stair cell.
                if (curInEntry && !nInEntry && !lowerRoom.isStairCell(nx, nz)) {
                    hasOpenEntryApproach = true;
                }
                if (!visitedLow.contains(nk)) {
                    visitedLow.add(nk);
                    qLow.add(new int[]{nx, nz});
                }
            }
        }
        if (!hasOpenEntryApproach) return false;
        for (int x = enX0; x <= enX1; x++) {
            for (int z = enZ0; z <= enZ1; z++) {
                if (!visitedLow.contains(BlockPos.asLong(x, 0, z))) return false;
            }
        }
        // Lower component must not be too small, and doorways on solid floor must be reachable.
        if (visitedLow.size() < Math.min(totalLower, Math.max(4, totalLower / 2))) return false;
        for (int[] dw : lowerRoom.doorways) {
            // Doorways on cells without solid floor, such as ladder holes, are ignored.
            if (!lowerRoom.hasSolidFloorAt(dw[0], dw[2])) continue;
            if (!visitedLow.contains(BlockPos.asLong(dw[0], 0, dw[2]))) return false;
        }

        // Upper room BFS from exit rect.
        int totalUpper = 0;
        for (int x = upperRoom.minX; x <= upperRoom.maxX; x++) {
            for (int z = upperRoom.minZ; z <= upperRoom.maxZ; z++) {
                long k = BlockPos.asLong(x, 0, z);
                if (upperRoom.hasSolidFloorAt(x, z) && !holeCells.contains(k)) totalUpper++;
            }
        }
        Set<Long> visitedUp = new HashSet<>();
        Queue<int[]> qUp = new ArrayDeque<>();
        long exStart = BlockPos.asLong(exX0, 0, exZ0);
        visitedUp.add(exStart);
        qUp.add(new int[]{exX0, exZ0});
        boolean hasOpenExitStepOut = false;
        // The same flood fill for the upper room, starting at the exit rectangle's first corner.
        while (!qUp.isEmpty()) {
            int[] cur = qUp.poll();
            boolean curInExit = cur[0] >= exX0 && cur[0] <= exX1
                    && cur[1] >= exZ0 && cur[1] <= exZ1;
            for (int[] d : dirs) {
                int nx = cur[0] + d[0];
                int nz = cur[1] + d[1];
                long nk = BlockPos.asLong(nx, 0, nz);
                if (!upperRoom.hasSolidFloorAt(nx, nz)) continue;
                if (holeCells.contains(nk)) continue;
                boolean nInExit = nx >= exX0 && nx <= exX1
                        && nz >= exZ0 && nz <= exZ1;
                if (curInExit && !nInExit && !upperRoom.isStairCell(nx, nz)) {
                    hasOpenExitStepOut = true;
                }
                if (!visitedUp.contains(nk)) {
                    visitedUp.add(nk);
                    qUp.add(new int[]{nx, nz});
                }
            }
        }
        if (!hasOpenExitStepOut) return false;
        for (int x = exX0; x <= exX1; x++) {
            for (int z = exZ0; z <= exZ1; z++) {
                if (!visitedUp.contains(BlockPos.asLong(x, 0, z))) return false;
            }
        }
        // Example: 30 remaining cells need 15 reached, 6 need 4, and 3 need all 3.
        return visitedUp.size() >= Math.min(totalUpper, Math.max(4, totalUpper / 2));
    }
    /**
     * Place railing posts on the upper-floor rim of the stair hole, with
     * two filters:
     * <ol>
     *     <li>Skip the exit rectangle and cells next to any other doorway, so
     *         the player can step out there without hitting a fence.</li>
     *     <li>Only add a rail at a candidate cell if the upper room stays
     *         reachable from its exit after the rail is added. Candidates are
     *         tried greedily; one is kept only if {@code countReachableFromExit}
     *         equals the baseline count minus the number of rails tried so far.</li>
     * </ol>
     * Every kept railing cell is also marked as a stair cell.
     */
    private void placeStairwellRailings(
            RoomInstance upperRoom, Set<Long> holeCells,
            int exX0, int exX1, int exZ0, int exZ1,
            int floorY, int rRole) {
        // No rails without a railing role or without a hole.
        if (rRole < 0 || holeCells.isEmpty()) return;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        Set<Long> exitSet = new HashSet<>();
        addRectCells(exitSet, exX0, exX1, exZ0, exZ1);

        List<Long> candidates = new ArrayList<>();
        Set<Long> candSet = new HashSet<>();
        // Candidates are floor cells next to the hole, excluding the exit, existing stair cells,
        // and cells within one of any other doorway.
        for (long hk : holeCells) {
            BlockPos hp = BlockPos.of(hk);
            for (int[] d : dirs) {
                int rx = hp.getX() + d[0];
                int rz = hp.getZ() + d[1];
                long rk = BlockPos.asLong(rx, 0, rz);
                if (candSet.contains(rk)) continue;
                if (holeCells.contains(rk)) continue;
                if (exitSet.contains(rk)) continue;
                if (!upperRoom.hasSolidFloorAt(rx, rz)) continue;
                if (upperRoom.isStairCell(rx, rz)) continue;
                boolean nearOtherDoorway = false;
                for (int[] dw : upperRoom.doorways) {
                    if (dw[0] < exX0 || dw[0] > exX1 || dw[2] < exZ0 || dw[2] > exZ1) {
                        if (Math.abs(dw[0] - rx) <= 1 && Math.abs(dw[2] - rz) <= 1) {
                            nearOtherDoorway = true;
                            break;
                        }
                    }
                }
                if (nearOtherDoorway) continue;
                candSet.add(rk);
                candidates.add(rk);
            }
        }
        if (candidates.isEmpty()) return;

        // Compute baseline reachability if no rail were placed.
        int baselineReachable = countReachableFromExit(upperRoom, holeCells,
                Set.of(), exX0, exZ0);
        Set<Long> kept = new HashSet<>();
        for (long rk : candidates) {
            Set<Long> trial = new HashSet<>(kept);
            trial.add(rk);
            int reachable = countReachableFromExit(upperRoom, holeCells, trial, exX0, exZ0);
            // A rail is kept only if it removes just its own cell from the reachable set. Example:
            // baseline 40 with two rails kept and one on trial needs exactly 37 reachable; a rail
            // that cuts off more cells is dropped.
            if (reachable == baselineReachable - trial.size()) {
                kept.add(rk);
            }
        }

        for (long rk : kept) {
            BlockPos rp = BlockPos.of(rk);
            BNode railBox = new BTransform(
                    Affine.translation(rp.getX(), floorY + 1.5, rp.getZ()),
                    box(0.45, 0.5, 0.45, rRole));
            slots.add(new BGroup.Slot(labelForRoom(railBox, upperRoom, Optional.empty()), null, PRIO_STAIR, -1));
            // Rail cells become stair cells, so carpets, pillars and furniture avoid them.
            upperRoom.markStairCell(rp.getX(), rp.getZ());
        }
    }
    /**
     * Flood fill over the room's solid floor, skipping hole and blocked cells. A blocked start
     * gives 0, and the start itself is counted even without floor.
     */
    private static int countReachableFromExit(
            RoomInstance room, Set<Long> holeCells, Set<Long> blocked, int startX, int startZ) {
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        long sk = BlockPos.asLong(startX, 0, startZ);
        if (blocked.contains(sk)) return 0;
        Set<Long> visited = new HashSet<>();
        Queue<int[]> q = new ArrayDeque<>();
        visited.add(sk);
        q.add(new int[]{startX, startZ});
        while (!q.isEmpty()) {
            int[] cur = q.poll();
            for (int[] d : dirs) {
                int nx = cur[0] + d[0];
                int nz = cur[1] + d[1];
                long nk = BlockPos.asLong(nx, 0, nz);
                if (visited.contains(nk)) continue;
                if (holeCells.contains(nk) || blocked.contains(nk)) continue;
                if (!room.hasSolidFloorAt(nx, nz)) continue;
                visited.add(nk);
                q.add(new int[]{nx, nz});
            }
        }
        return visited.size();
    }
    /**
     * Entry cells need the room's solid floor and no stair marking.
     */
    private static boolean rectValidForEntry(RoomInstance r, int x0, int x1, int z0, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!r.hasSolidFloorAt(x, z)) return false;
                if (r.isStairCell(x, z)) return false;
            }
        }
        return true;
    }
    private static boolean rectValidForStair(RoomInstance lowerRoom, RoomInstance upperRoom,
                                                int x0, int x1, int z0, int z1) {
        // Stair cells need solid lower floor under the step box and must lie
        // inside the upper room, outside any existing hole in its floor.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!lowerRoom.hasSolidFloorAt(x, z)) return false;
                if (lowerRoom.isStairCell(x, z)) return false;
                if (!upperRoom.containsCell(x, z)) return false;
                if (upperRoom.isMissingFloor(x, z)) return false;
            }
        }
        return true;
    }
    /**
     * Exit cells must also lie over the lower room, have solid upper floor, and not already be
     * stair cells.
     */
    private static boolean rectValidForExit(RoomInstance lowerRoom, RoomInstance upperRoom,
                                               int x0, int x1, int z0, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!lowerRoom.containsCell(x, z)) return false;
                if (!upperRoom.hasSolidFloorAt(x, z)) return false;
                if (upperRoom.isStairCell(x, z)) return false;
            }
        }
        return true;
    }
    /**
     * Mark entry and exit rectangles as stair cells, clear headroom above the
     * exit, and record a doorway on the lower room at the entry and on the
     * upper room at the exit.
     */
    private void markStairEntryAndExit(RoomInstance lowerRoom, RoomInstance upperRoom,
                                          int enX0, int enX1, int enZ0, int enZ1, int yStart,
                                          int exX0, int exX1, int exZ0, int exZ1, int yEnd) {
        for (int x = enX0; x <= enX1; x++) {
            for (int z = enZ0; z <= enZ1; z++) {
                lowerRoom.markStairCell(x, z);
            }
        }
        for (int x = exX0; x <= exX1; x++) {
            for (int z = exZ0; z <= exZ1; z++) {
                upperRoom.markStairCell(x, z);
            }
        }
        // Keep the space above the exit landing open.
        clearExitHeadroom(upperRoom, exX0, exX1, yEnd, exZ0, exZ1);
        // Lower room's doorway is where the stair starts.
        lowerRoom.doorways.add(new int[]{enX0, yStart, enZ0});
        // Upper room's doorway is at the exit cell foot level.
        upperRoom.doorways.add(new int[]{exX0, yEnd + 1, exZ0});
    }
    /**
     * Open up to 3 blocks above the exit landing, capped just below the upper
     * story's ceiling.
     */
    private void clearExitHeadroom(RoomInstance upperRoom, int x0, int x1, int floorY, int z0, int z1) {
        // Example: floorY 5 with a story top of 10 opens 6 to 8; a story top of 8 opens 6 to 7.9.
        double landTop = Math.min(upperRoom.story.y1 - 0.1, floorY + 3.0);
        double landBot = floorY + 1.0;
        // Skip when the story leaves too little room above the landing.
        if (landTop <= landBot + 0.5) return;
        double cx = (x0 + x1) * 0.5;
        double cz = (z0 + z1) * 0.5;
        // Widths use 0.9 per cell instead of 1, leaving a 0.05 margin on each side of the cells.
        double hw = (x1 - x0 + 0.9) * 0.5;
        double hd = (z1 - z0 + 0.9) * 0.5;
        BNode landOpen = new BTransform(
                Affine.translation(cx, (landBot + landTop) * 0.5, cz),
                box(hw, (landTop - landBot) * 0.5, hd, interiorRole));
        slots.add(new BGroup.Slot(labelForRoom(landOpen, upperRoom, Optional.empty()), null, PRIO_OPENING, -1));
    }
    private void addStairStepAndHeadroom(RoomInstance lowerRoom, RoomInstance upperRoom,
                                            int x0, int x1, int y, int z0, int z1,
                                            int role, int slopeDir, int ceilingY) {
        double cx = (x0 + x1) * 0.5;
        double cz = (z0 + z1) * 0.5;
        double hw = (x1 - x0 + 0.9) * 0.5;
        double hd = (z1 - z0 + 0.9) * 0.5;
        // The step fills the block from y to y + 1 over the given cells.
        BNode stepBox = new BTransform(
                Affine.translation(cx, y + 0.5, cz),
                box(hw, 0.5, hd, role));
        slots.add(new BGroup.Slot(labelForRoom(stepBox, lowerRoom, Optional.of(slopeDir)), null, PRIO_STAIR, -1));

        // Headroom above the step aims for 2.5 blocks above the step or above
        // ceilingY, capped just below the upper story's ceiling, but is never
        // lower than 1.5 blocks.
        double clearBot = y + 1.0;
        // Example: step y 2, ceilingY 5 and story top 10 give clearBot 3, desiredTop 7.5 and
        // clearTop max(4.5, min(9.9, 7.5)) = 7.5.
        double desiredTop = Math.max(clearBot + 2.5, ceilingY + 2.5);
        double clearTop = Math.max(clearBot + 1.5, Math.min(upperRoom.story.y1 - 0.1, desiredTop));
        BNode headroomBox = new BTransform(
                Affine.translation(cx, (clearBot + clearTop) * 0.5, cz),
                box(hw, (clearTop - clearBot) * 0.5, hd, interiorRole));
        slots.add(new BGroup.Slot(labelForRoom(headroomBox, upperRoom, Optional.empty()), null, PRIO_OPENING, -1));

        // Mark the step as a stair cell of the lower room and as a hole in the
        // upper floor.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                lowerRoom.markStairCell(x, z);
                // The first step sits at floorBlockY + 1 and keeps its cell as lower-room floor,
                // marked only as a stair cell.
                if (y > lowerRoom.story.floorBlockY() + 1) {
                    // Steps raised above the lowest levels leave no walkable
                    // lower floor beneath them.
                    lowerRoom.markMissingFloorCell(x, z);
                }
                // Every step cell becomes a hole in the upper floor.
                upperRoom.markMissingFloorCell(x, z);
            }
        }
    }
    /**
     * True if any room of that level lacks floor at the cell, not only the room being checked.
     */
    private boolean isMissingFloorAtLevel(int x, int z, int level) {
        for (RoomInstance r : rooms) {
            if (r.level != level) continue;
            if (r.isMissingFloor(x, z)) return true;
        }
        return false;
    }
    /**
     * Resolve a {@link SdfBuilding.CarpetSpec} into a thin floor box slot
     * inset from the room's floor perimeter. Cells without solid floor and
     * cells at or next to a stair cell are excluded so the carpet never
     * overlaps geometry that owns those cells.
     */
    private void placeRoomCarpet(RoomInstance room, SdfBuilding.CarpetSpec carpet) {
        int cRole = c.role(carpet.role());
        // The inset is rounded and floored at 1, so the full pattern stays off the room's edge
        // cells.
        int inset = Math.max(1, (int) Math.round(carpet.inset()
                .resolveConstant(c.sub("carpet_inset:" + room.roomId))));
        String pattern = carpet.pattern().toLowerCase(Locale.ROOT);

        int x0 = room.minX + inset, x1 = room.maxX - inset;
        int z0 = room.minZ + inset, z1 = room.maxZ - inset;
        if ("runner".equals(pattern)) {
            // Runner: a strip up to two cells wide along the longer axis
            // through the room centre.
            if (room.width() >= room.depth()) {
                x0 = room.minX + 1;
                x1 = room.maxX - 1;
                int midZ = (room.minZ + room.maxZ) / 2;
                // Example: minZ 0 and maxZ 6 give midZ 3 and a strip from z 3 to 4; with maxZ 3
                // the strip runs z 1 to 2.
                z0 = z1 = midZ;
                z1 = Math.min(room.maxZ - 1, midZ + 1);
            } else {
                z0 = room.minZ + 1;
                z1 = room.maxZ - 1;
                int midX = (room.minX + room.maxX) / 2;
                x0 = x1 = midX;
                x1 = Math.min(room.maxX - 1, midX + 1);
            }
        }
        // Rooms too small for the inset or runner get no carpet.
        if (x0 > x1 || z0 > z1) return;

        // Full-rect carpet requires the entire candidate rect to be valid
        // floor cells (no holes, nothing at or next to a stair cell).
        // Otherwise emit per-column strips so smaller contiguous segments
        // still get carpet.
        boolean hasExclusion = false;
        for (int x = x0; x <= x1 && !hasExclusion; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!room.hasSolidFloorAt(x, z) || room.isNearStairCell(x, z, 1)) {
                    hasExclusion = true;
                    break;
                }
            }
        }
        if (!hasExclusion) {
            double cx = (x0 + x1) * 0.5;
            double cz = (z0 + z1) * 0.5;
            double hw = (x1 - x0 + 0.9) * 0.5;
            double hd = (z1 - z0 + 0.9) * 0.5;
            BNode rugBox = new BTransform(
                    Affine.translation(cx, room.story.y0 + 0.5, cz),
                    box(hw, 0.5, hd, cRole));
            slots.add(new BGroup.Slot(labelForRoom(rugBox, room, Optional.empty()), null, PRIO_CARPET_PILLAR, -1));
            return;
        }
        // Per-cell-run strips: emit one carpet slot per contiguous run of
        // valid (non-excluded) cells along Z for each X column.
        for (int x = x0; x <= x1; x++) {
            int runStart = Integer.MIN_VALUE;
            // The loop runs one past z1, so a run that reaches z1 still gets closed and emitted.
            for (int z = z0; z <= z1 + 1; z++) {
                boolean ok = z <= z1
                        && room.hasSolidFloorAt(x, z)
                        && !room.isNearStairCell(x, z, 1);
                if (ok) {
                    if (runStart == Integer.MIN_VALUE) runStart = z;
                } else if (runStart != Integer.MIN_VALUE) {
                    int runEnd = z - 1;
                    double cz = (runStart + runEnd) * 0.5;
                    double hd = (runEnd - runStart + 0.9) * 0.5;
                    BNode strip = new BTransform(
                            Affine.translation(x, room.story.y0 + 0.5, cz),
                            box(0.45, 0.5, hd, cRole));
                    slots.add(new BGroup.Slot(labelForRoom(strip, room, Optional.empty()), null, PRIO_CARPET_PILLAR, -1));
                    runStart = Integer.MIN_VALUE;
                }
            }
        }
    }

    private void placeRoomPillars(RoomInstance room, SdfBuilding.PillarSpec pillars) {
        ResolveContext pc = c.sub("pillars:" + room.roomId);
        int minSpan = (int) Math.round(pillars.whenSpanAtLeast().resolveConstant(
                pc.sub("when")));
        // This size gate skips a room only when both sides are shorter than whenSpanAtLeast.
        if (room.width() < minSpan && room.depth() < minSpan) return;

        int inset = Math.max(1, (int) Math.round(pillars.inset().resolveConstant(
                pc.sub("inset"))));
        // Spacing is floored at 2 and the radius at 0.35.
        int spacing = Math.max(2,
                (int) Math.round(pillars.spacing().resolveConstant(
                        pc.sub("spacing"))));
        double radius = Math.max(0.35,
                pillars.radius().resolveConstant(pc.sub("radius")));
        int pRole = c.role(pillars.role());

        int x0 = room.minX + inset;
        int x1 = room.maxX - inset;
        int z0 = room.minZ + inset;
        int z1 = room.maxZ - inset;
        if (x0 > x1 || z0 > z1) return;

        /** Pillars run from one block above the story floor up to the story top. */
        double py0 = room.story.y0 + 1.0;
        double py1 = room.story.y1;
        double pcy = (py0 + py1) * 0.5;
        double phy = (py1 - py0) * 0.5;

        // Pillars stand on a grid stepping by spacing from the inset corner; cells without floor
        // or within one of a stair cell are skipped.
        for (int x = x0; x <= x1; x += spacing) {
            for (int z = z0; z <= z1; z += spacing) {
                if (!room.hasSolidFloorAt(x, z)) continue;
                if (room.isNearStairCell(x, z, 1)) continue;
                BNode col = new BTransform(Affine.translation(x, pcy, z),
                        cylinder(radius, phy, pRole));
                slots.add(new BGroup.Slot(labelForRoom(col, room, Optional.empty()), null, PRIO_CARPET_PILLAR, -1));
            }
        }
    }

    // ----------- Doors ---------------------------------------------------------
    private void placePortalsStepsAndAnchors() {
        // The external door runs first, so its doorway is already recorded when windows test their
        // distance to doorways.
        placeExternalDoorAndSteps();
        // Internal doors also come before windows, for the same reason.
        placeInternalDoors();
        placeWindows();
        publishBasementAnchorIfPresent();
    }

    /**
     * Place exactly one external door on a ground-level room. Picks the
     * entrance room first (one tagged {@code entrance: true}); if none,
     * falls back to the first ground-level room, then to the first room.
     * Picks the door specimen via the same shared picker that handles
     * internal doors.
     */
    private void placeExternalDoorAndSteps() {
        RoomInstance entranceRoom = null;
        for (RoomInstance r : rooms) {
            if (r.level == 0 && r.roomType.spec.entrance()) {
                entranceRoom = r; break;
            }
        }
        if (entranceRoom == null) {
            for (RoomInstance r : rooms) {
                if (r.level == 0) { entranceRoom = r; break; }
            }
        }
        if (entranceRoom == null && !rooms.isEmpty()) {
            entranceRoom = rooms.getFirst();
        }
        if (entranceRoom == null) return;

        /** Prefer the position and facing of the first socket that has no
         * jigsaw or a fixed jigsaw position. */
        double[] fixedPos = null;
        SdfSocket.Facing fixedFacing = null;
        for (Map.Entry<String, SdfSocket> e : c.sockets().entrySet()) {
            SdfSocket s = e.getValue();
            // Only sockets without a jigsaw or with a fixed jigsaw position count, and the first
            // one whose position resolves wins.
            if (!s.jigsaw().isEmpty() && !s.jigsaw().get().at().fixed()) continue;
            try {
                fixedPos = c.socketPosition(e.getKey());
                fixedFacing = s.facing();
                break;
            } catch (RuntimeException ex) {
                /** Socket position could not be resolved; try the next one. */
                continue;
            }
        }
        // Default when no socket qualifies and no exposed wall is found: the +Z wall at the room's
        // centre column.
        int outDx = 0, outDz = 1;
        int doorX = (int) Math.round(entranceRoom.centerX());
        int doorZ = entranceRoom.maxZ + 1;
        int wallLen = entranceRoom.width();

        // A socket with a horizontal facing chooses the wall from its facing and the door position
        // along that wall from the socket position, clamped to the room.
        if (fixedPos != null && fixedFacing != null && fixedFacing.horizontal()) {
            outDx = fixedFacing.dx();
            outDz = fixedFacing.dz();
            if (outDz > 0) {
                doorX = Math.max(entranceRoom.minX, Math.min(entranceRoom.maxX,
                        (int) Math.round(fixedPos[0])));
                doorZ = entranceRoom.maxZ + 1;
                wallLen = entranceRoom.width();
            } else if (outDz < 0) {
                doorX = Math.max(entranceRoom.minX, Math.min(entranceRoom.maxX,
                        (int) Math.round(fixedPos[0])));
                doorZ = entranceRoom.minZ - 1;
                wallLen = entranceRoom.width();
            } else if (outDx > 0) {
                doorX = entranceRoom.maxX + 1;
                doorZ = Math.max(entranceRoom.minZ, Math.min(entranceRoom.maxZ,
                        (int) Math.round(fixedPos[2])));
                wallLen = entranceRoom.depth();
            } else {
                doorX = entranceRoom.minX - 1;
                doorZ = Math.max(entranceRoom.minZ, Math.min(entranceRoom.maxZ,
                        (int) Math.round(fixedPos[2])));
                wallLen = entranceRoom.depth();
            }
        } else {
            /** Search the sides (+z, -z, +x, -x), moving outward from the
             * middle of each wall, for the first cell whose outer face is
             * exposed. */
            int[][] dirs = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
            boolean found = false;
            /** First pass: reject cells in front of a stair cell or a cell
             * without floor. Second pass: just check exposure. */
            for (boolean avoidStair : new boolean[]{true, false}) {
                for (int[] d : dirs) {
                    int midX = (int) Math.round(entranceRoom.centerX());
                    int midZ = (int) Math.round(entranceRoom.centerZ());
                    int span = d[0] == 0 ? entranceRoom.width() : entranceRoom.depth();
                    // Offsets grow outward from the middle, trying +delta before -delta: 0, +1,
                    // -1, +2, -2 and so on.
                    for (int delta = 0; delta <= span / 2; delta++) {
                        for (int sign : (delta == 0 ? new int[]{0} : new int[]{1, -1})) {
                            int alongOffset = delta * sign;
                            int tx = d[0] == 0 ? Math.max(entranceRoom.minX, Math.min(entranceRoom.maxX, midX + alongOffset))
                                    : (d[0] > 0 ? entranceRoom.maxX + 1 : entranceRoom.minX - 1);
                            int tz = d[1] == 0 ? Math.max(entranceRoom.minZ, Math.min(entranceRoom.maxZ, midZ + alongOffset))
                                    : (d[1] > 0 ? entranceRoom.maxZ + 1 : entranceRoom.minZ - 1);
                            int inX = tx - d[0];
                            int inZ = tz - d[1];
                            if (avoidStair
                                    && (entranceRoom.isStairCell(inX, inZ)
                                    || entranceRoom.isMissingFloor(inX, inZ))) {
                                continue;
                            }
                            /** Verify this candidate is on an exterior wall. */
                            if (!isWallExposed(tx + d[0], entranceRoom.story.y0 + 1.5, tz + d[1], true))
                                continue;
                            outDx = d[0]; outDz = d[1];
                            doorX = tx; doorZ = tz; wallLen = span;
                            found = true;
                            break;
                        }
                        if (found) break;
                    }
                    if (found) break;
                }
                if (found) break;
            }
        }

        List<SdfBuilding.PortalEntrySpec> extPool =
                spec.portals().flatMap(SdfBuilding.PortalsSpec::externalDoors)
                        .map(SdfBuilding.ExternalDoorsSpec::pool).orElse(List.of());
        Optional<SdfBuilding.PortalEntrySpec> chosen = pickPortalEntry(
                c.sub("ext_door"), extPool, wallLen, entranceRoom.level);
        // Without a pool entry the door is 1 wide and 2 high.
        int doorWidth = chosen.map(SdfBuilding.PortalEntrySpec::effectiveWidth).orElse(1);
        int doorHeight = chosen.map(p -> p.effectiveHeight(false)).orElse(2);

        /** Door base at floor+1. */
        int doorY = entranceRoom.story.floorBlockY() + 1;

        // Only without a socket position: a wider door is shifted so the chosen cell sits near its
        // middle, kept inside the room. Example: width 3 at x 6 in a room from 2 to 8 starts at 5.
        if (doorWidth > 1 && fixedPos == null) {
            /** Centre the wider door on the chosen cell, clamped to the room. */
            if (outDx == 0) {
                doorX = Math.max(entranceRoom.minX,
                        Math.min(entranceRoom.maxX - doorWidth + 1,
                                doorX - (doorWidth - 1) / 2));
            } else {
                doorZ = Math.max(entranceRoom.minZ,
                        Math.min(entranceRoom.maxZ - doorWidth + 1,
                                doorZ - (doorWidth - 1) / 2));
            }
        }

        /** Cut reach is 0.65 of the wall thickness, but at least 0.55. */
        cutPortalAndPlaceBlocks(entranceRoom, chosen.orElse(null),
                doorX, doorY, doorZ, outDx, outDz, doorWidth, doorHeight,
                Math.max(0.55, wallThickness * 0.65),
                "external_door");
        /** Record the cell just inside the door as a doorway. */
        entranceRoom.doorways.add(new int[]{doorX - outDx, doorY, doorZ - outDz});

        /** Walk outward from the door while still inside a colonnade (up to
         * 12 cells); the steps start past it, and the porch in between is
         * cleared so the path from the door stays open. */
        int stepStartDist = 1;
        // Stops at the first cell outside a colonnade on this level; stepStartDist 1 means the
        // door opens straight outside.
        for (; stepStartDist <= 12; stepStartDist++) {
            int sx = doorX + outDx * stepStartDist;
            int sz = doorZ + outDz * stepStartDist;
            if (!isInsideColonnadeAtLevel(sx, sz, entranceRoom.level)) break;
        }
        if (stepStartDist > 1) {
            /** Channel runs from (doorX, doorY, doorZ) outward to
             * (doorX + outDx*(stepStartDist-1), ...). */
            double clearHw = outDx == 0 ? (doorWidth - 1) * 0.5 + 0.45 : (stepStartDist - 1) * 0.5 + 0.45;
            double clearHd = outDz == 0 ? (doorWidth - 1) * 0.5 + 0.45 : (stepStartDist - 1) * 0.5 + 0.45;
            double clearCx = outDx == 0 ? doorX + (doorWidth - 1) * 0.5
                    : doorX + outDx * (stepStartDist * 0.5);
            double clearCz = outDz == 0 ? doorZ + (doorWidth - 1) * 0.5
                    : doorZ + outDz * (stepStartDist * 0.5);
            double clearHy = Math.max(doorHeight, 3) * 0.5;
            BNode porchWalkwayClear = new BTransform(
                    Affine.translation(clearCx, doorY + clearHy, clearCz),
                    box(clearHw, clearHy, clearHd, interiorRole));
            slots.add(new BGroup.Slot(labelForRoom(porchWalkwayClear, entranceRoom, Optional.empty()), null, PRIO_OPENING, -1));
        }

        /** Steps: descend from the door towards the terrain. */
        Optional<SdfBuilding.StepsSpec> stepsSpec = spec.portals()
                .flatMap(SdfBuilding.PortalsSpec::externalDoors)
                .flatMap(SdfBuilding.ExternalDoorsSpec::steps);
        /** Default the bottom-step anchor to the first cell past the porch,
         * one block below the door. */
        int bottomStepX = doorX + outDx * stepStartDist;
        // Without a steps spec the anchor stays at the first cell past the porch, one block below
        // the door.
        int bottomStepY = doorY - 1;
        int bottomStepZ = doorZ + outDz * stepStartDist;
        if (stepsSpec.isPresent()) {
            SdfBuilding.StepsSpec ss = stepsSpec.get();
            int stepRole = c.role(ss.role());
            Optional<Integer> railRole = ss.railingRole().map(c::role);

            /** Determine slope class from the door direction. */
            int slopeDir = directionFromDelta(outDx, outDz);

            /** Probe the terrain one cell beyond the first step; the step
             * count (1 to 8) follows the drop from the story floor to it. */
            double probeX = doorX + outDx * (stepStartDist + 1.0);
            double probeZ = doorZ + outDz * (stepStartDist + 1.0);
            // Without terrain the ground is assumed one block below the story floor, which yields
            // one step.
            double terrainY = entranceRoom.story.y0 - 1.0;
            if (c.terrain() != null) {
                double sampled = c.terrain().height(probeX, probeZ);
                if (!Double.isNaN(sampled) && Double.isFinite(sampled))
                    terrainY = sampled;
            }
            // Example: y0 0 and terrain at -3.4 give round(3.4) = 3 steps; the count is clamped to
            // 1 to 8.
            int numSteps = Math.max(1, Math.min(8,
                    (int) Math.round(entranceRoom.story.y0 - terrainY)));
            /** Steps span the door width plus about one block on each side;
             * each step is one cell deep. */
            double halfSpan = (doorWidth - 1) * 0.5 + 1.45;
            // Centre of the span along the wall; the coordinate along the outward axis is set per
            // step.
            double centerAlongX = outDx == 0 ? doorX + (doorWidth - 1) * 0.5 : 0;
            double centerAlongZ = outDz == 0 ? doorZ + (doorWidth - 1) * 0.5 : 0;
            for (int s = 0; s < numSteps; s++) {
                /** Step s sits stepStartDist+s cells beyond the door in the
                 * out direction, with its top at y0+1-s, and reaches down to
                 * the terrain. */
                double sx = outDx == 0 ? centerAlongX : doorX + outDx * (stepStartDist + s);
                double sz = outDz == 0 ? centerAlongZ : doorZ + outDz * (stepStartDist + s);
                double syTop = entranceRoom.story.y0 + 1.0 - s;
                // Each step reaches down to the terrain, or at least one block, so it forms a
                // solid column.
                double syBot = Math.min(terrainY, syTop - 1.0);
                double shw = outDx == 0 ? halfSpan : 0.45;
                double shd = outDz == 0 ? halfSpan : 0.45;
                BNode stepBox = new BTransform(
                        Affine.translation(sx, (syBot + syTop) * 0.5, sz),
                        box(shw, (syTop - syBot) * 0.5, shd, stepRole));
                /** All step columns share the same slope class. */
                slots.add(new BGroup.Slot(new BLabel(stepBox, Optional.of(slopeDir),
                        Optional.of(0), Optional.empty(), Optional.empty(), Optional.empty()), null, PRIO_STAIR, -1));
                if (railRole.isPresent()) {
                    /** Rails flanking the steps on both sides. */
                    for (int side : new int[]{-1, +1}) {
                        // Rails sit at plus and minus round(halfSpan) across the run, one block
                        // above the step top. Example: door width 1 gives halfSpan 1.45, so the
                        // rails stand 1 to each side.
                        double rx = sx + (outDz != 0 ? side * Math.rint(halfSpan) : 0);
                        double rz = sz + (outDx != 0 ? side * Math.rint(halfSpan) : 0);
                        BNode railBox = new BTransform(
                                Affine.translation(rx, syTop + 0.5, rz),
                                box(0.45, 0.5, 0.45, railRole.get()));
                        slots.add(new BGroup.Slot(new BLabel(railBox, Optional.of(slopeDir),
                                Optional.of(0), Optional.empty(), Optional.empty(), Optional.empty()), null, PRIO_STAIR, -1));
                    }
                }
                // Overwritten for every step, so the anchor ends at the last, lowest step.
                bottomStepX = (int) Math.floor(sx);
                bottomStepY = (int) Math.floor(syTop - 1.0);
                bottomStepZ = (int) Math.floor(sz);
            }
        }

        // The front-door anchor faces outward, and the bottom-step anchor shares that direction.
        c.publish("building.door.front", List.of(new NamedAnchor(
                "building.door.front", doorX, doorY, doorZ, outDx, 0.0, outDz)));
        c.publish("building.steps.bottom", List.of(new NamedAnchor(
                "building.steps.bottom", bottomStepX, bottomStepY, bottomStepZ,
                outDx, 0.0, outDz)));
    }

    /**
     * Publishes an anchor for the first basement room in room order, which is on the lowest level.
     * It sits at the room's centre column, just north of its north edge and one block above its
     * floor, facing -Z.
     */
    private void publishBasementAnchorIfPresent() {
        RoomInstance basementRoom = null;
        for (RoomInstance r : rooms) {
            if (r.level < 0) { basementRoom = r; break; }
        }
        if (basementRoom != null) {
            int bx = (int) Math.round(basementRoom.centerX());
            int by = basementRoom.story.floorBlockY() + 1;
            int bz = basementRoom.minZ - 1;
            c.publish("building.basement.exit",
                    List.of(new NamedAnchor("building.basement.exit",
                    bx, by, bz, 0.0, 0.0, -1.0)));
        }
    }

    // ----------- Internal doors ----------------------------------------------
    private void placeInternalDoors() {
        // The pool is shared by all partitions, and each partition draws under its own
        // sub-context.
        List<SdfBuilding.PortalEntrySpec> intPool =
                spec.portals().flatMap(SdfBuilding.PortalsSpec::internalDoors)
                        .map(SdfBuilding.InternalDoorsSpec::pool).orElse(List.of());
        for (int i = 0; i < partitions.size(); i++) {
            PartitionWall pw = partitions.get(i);
            ResolveContext dc = c.sub("int_door:" + i);
            Optional<SdfBuilding.PortalEntrySpec> chosen = pickPortalEntry(
                    dc, intPool, pw.length(), pw.level);
            int w = chosen.map(SdfBuilding.PortalEntrySpec::effectiveWidth).orElse(1);
            int h = chosen.map(p -> p.effectiveHeight(false)).orElse(2);
            // The door steps across the wall: a wall along X has its rooms at -Z and +Z.
            int outDx = pw.alongX ? 0 : 1;
            int outDz = pw.alongX ? 1 : 0;
            int mid = (pw.start + pw.end) / 2;
            // The door start avoids missing floor and stair cells on either side of the wall, and
            // otherwise sits near the middle.
            int bestPos = pickPartitionDoorCoord(pw, w, mid, outDx, outDz);
            // The door base is one block above the story's floor block.
            int dy = stories.get(pw.level).floorBlockY() + 1;
            int dx = pw.alongX ? bestPos : pw.coord;
            int dz = pw.alongX ? pw.coord : bestPos;
            cutPortalAndPlaceBlocks(pw.roomA, chosen.orElse(null),
                    dx, dy, dz, outDx, outDz, w, h,
                    Math.max(0.55, wallThickness * 0.65), "internal_door");
            /** Record a doorway on each side of the partition. */
            pw.roomA.doorways.add(new int[]{dx - outDx, dy, dz - outDz});
            pw.roomB.doorways.add(new int[]{dx + outDx, dy, dz + outDz});
        }

        /** Passages between side attachments and main masses. */
        for (int i = 0; i < rooms.size(); i++) {
            RoomInstance rAtt = rooms.get(i);
            if (!rAtt.mass.isAttachment) continue;

            List<RoomInstance> candidates = new ArrayList<>();
            for (int j = 0; j < rooms.size(); j++) {
                RoomInstance rMain = rooms.get(j);
                if (rMain == rAtt) continue;
                if (rMain.level != rAtt.level) continue;
                if (rMain.mass == rAtt.mass) continue;
                // Gaps between the rectangles on each axis; rooms up to 4 cells apart on both axes
                // count as candidates.
                int gapX = Math.max(0, Math.max(rAtt.minX - rMain.maxX, rMain.minX - rAtt.maxX));
                int gapZ = Math.max(0, Math.max(rAtt.minZ - rMain.maxZ, rMain.minZ - rAtt.maxZ));
                if (gapX <= 4 && gapZ <= 4) {
                    candidates.add(rMain);
                }
            }
            if (candidates.isEmpty()) continue;

            // Candidates sharing the most interior cells with the attachment room come first.
            candidates.sort((a, b) -> Integer.compare(sharedInteriorCount(rAtt, b), sharedInteriorCount(rAtt, a)));
            boolean connected = false;
            int dy = rAtt.story.floorBlockY() + 1;

            for (RoomInstance rMain : candidates) {
                int ox0 = Math.max(rAtt.minX, rMain.minX);
                int ox1 = Math.min(rAtt.maxX, rMain.maxX);
                int oz0 = Math.max(rAtt.minZ, rMain.minZ);
                int oz1 = Math.min(rAtt.maxZ, rMain.maxZ);

                int bestDx = Integer.MIN_VALUE;
                int bestDz = Integer.MIN_VALUE;
                int bestScore = Integer.MIN_VALUE;

                // Only cells inside both rooms are scored, which happens where an attachment's
                // rectangle overlaps its neighbour's.
                for (int x = ox0; x <= ox1; x++) {
                    for (int z = oz0; z <= oz1; z++) {
                        if (!rAtt.containsCell(x, z) || !rMain.containsCell(x, z)) continue;
                        if (rAtt.isStairCell(x, z) || rMain.isStairCell(x, z)) continue;
                        /** Score shared cells by how many of their neighbours are solid interior. */
                        int score = 0;
                        if (isInsideSolidInteriorAtLevel(x + 1, z, rAtt.level)) score += 10;
                        if (isInsideSolidInteriorAtLevel(x - 1, z, rAtt.level)) score += 10;
                        if (isInsideSolidInteriorAtLevel(x, z + 1, rAtt.level)) score += 10;
                        if (isInsideSolidInteriorAtLevel(x, z - 1, rAtt.level)) score += 10;
                        if (score > bestScore) {
                            bestScore = score;
                            bestDx = x;
                            bestDz = z;
                        }
                    }
                }

                if (bestDx == Integer.MIN_VALUE) continue;

                // Only a cell whose four neighbours all lie inside some mass interior (score 40)
                // gets a two-block air cut from dy to dy + 2.
                if (bestScore >= 40) {
                    BNode openCut = new BTransform(
                            Affine.translation(bestDx, dy + 1.0, bestDz),
                            box(0.45, 1.0, 0.45, interiorRole));
                    slots.add(new BGroup.Slot(labelForRoom(openCut, rAtt, Optional.empty()), null, PRIO_OPENING, -1));
                }

                // A floor block is laid under the passage cell whether or not it was cut.
                BNode passageSill = new BTransform(
                        Affine.translation(bestDx, dy - 0.5, bestDz),
                        box(0.5, 0.5, 0.5, floorRole));
                // 3 equals PRIO_FLOOR.
                slots.add(new BGroup.Slot(labelForRoom(passageSill, rAtt, Optional.empty()), null, 3, -1));

                rAtt.doorways.add(new int[]{bestDx, dy, bestDz});
                rMain.doorways.add(new int[]{bestDx, dy, bestDz});
                connected = true;
                break;
            }

            if (!connected) {
                /** Fallback: cut an opening through a wall cell that has one room on
                 * each side and solid mass on both flanks. */
                for (RoomInstance rMain : candidates) {
                    // The fallback scans a box 2 cells larger than both rooms together.
                    int sx0 = Math.min(rAtt.minX, rMain.minX) - 2;
                    int sx1 = Math.max(rAtt.maxX, rMain.maxX) + 2;
                    int sz0 = Math.min(rAtt.minZ, rMain.minZ) - 2;
                    int sz1 = Math.max(rAtt.maxZ, rMain.maxZ) + 2;

                    int[][] axes = {{1, 0}, {0, 1}};
                    for (int x = sx0; x <= sx1 && !connected; x++) {
                        for (int z = sz0; z <= sz1 && !connected; z++) {
                            for (int[] ax : axes) {
                                int nx = ax[0], nz = ax[1];
                                // Forward means the main room lies on the negative side of the
                                // cell along the axis and the attachment on the positive side;
                                // reverse is the opposite.
                                boolean forwardMatch = rMain.containsCell(x - nx, z - nz) && rAtt.containsCell(x + nx, z + nz);
                                boolean reverseMatch = rAtt.containsCell(x - nx, z - nz) && rMain.containsCell(x + nx, z + nz);
                                if (!forwardMatch && !reverseMatch) continue;

                                // Both flank cells across the axis must be inside a solid mass on
                                // this level, so the cut passes through a wall rather than an open
                                // corner.
                                if (!isInsideAnySolidMassAtLevel(x + nz, z - nx, rAtt.level)) continue;
                                if (!isInsideAnySolidMassAtLevel(x - nz, z + nx, rAtt.level)) continue;

                                // The cut is 0.45 half wide across the passage and at least 0.65
                                // half deep along it, deep enough to pass through the wall.
                                double cutHw = (nx == 0) ? 0.45 : Math.max(0.65, wallThickness * 0.75);
                                double cutHd = (nz == 0) ? 0.45 : Math.max(0.65, wallThickness * 0.75);

                                BNode openCut = new BTransform(
                                        Affine.translation(x, dy + 1.0, z),
                                        box(cutHw, 1.0, cutHd, interiorRole));
                                slots.add(new BGroup.Slot(labelForRoom(openCut, rAtt, Optional.empty()), null, PRIO_OPENING, -1));

                                BNode passageSill = new BTransform(
                                        Affine.translation(x, dy - 0.5, z),
                                        box(cutHw, 0.5, cutHd, floorRole));
                                slots.add(new BGroup.Slot(labelForRoom(passageSill, rAtt, Optional.empty()), null, 3, -1));

                                // Each room records the neighbour cell on its own side as its
                                // doorway.
                                rAtt.doorways.add(new int[]{forwardMatch ? x + nx : x - nx, dy, forwardMatch ? z + nz : z - nz});
                                rMain.doorways.add(new int[]{forwardMatch ? x - nx : x + nx, dy, forwardMatch ? z - nz : z + nz});
                                connected = true;
                                break;
                            }
                        }
                    }
                    if (connected) break;
                }
            }
        }
    }

    /** Count of (x,z) cells inside both rooms' interiors. */
    private static int sharedInteriorCount(RoomInstance a, RoomInstance b) {
        int ox0 = Math.max(a.minX, b.minX), ox1 = Math.min(a.maxX, b.maxX);
        int oz0 = Math.max(a.minZ, b.minZ), oz1 = Math.min(a.maxZ, b.maxZ);
        if (ox0 > ox1 || oz0 > oz1) return 0;
        int count = 0;
        for (int x = ox0; x <= ox1; x++) for (int z = oz0; z <= oz1; z++) {
            if (a.containsCell(x, z) && b.containsCell(x, z)) count++;
        }
        return count;
    }

    /** True if (x,z) is inside any non-colonnade mass occupying {@code level}. */
    private boolean isInsideAnySolidMassAtLevel(double x, double z, int level) {
        for (ResolvedMass m : masses) {
            if (m.wallStyle.isColonnade()) continue;
            if (!m.levels.contains(level)) continue;
            if (m.contains2D(x, z, 0.0)) return true;
        }
        return false;
    }

    /** True if (x,z) is inside a colonnade mass occupying {@code level}. */
    private boolean isInsideColonnadeAtLevel(double x, double z, int level) {
        for (ResolvedMass m : masses) {
            if (!m.wallStyle.isColonnade()) continue;
            if (!m.levels.contains(level)) continue;
            if (m.contains2D(x, z, 0.0)) return true;
        }
        return false;
    }

    /**
     * Fill 1×1 floor cells that are inside the union of solid masses at each story but
     * not covered by any room, and add wall columns at concave corners where masses meet.
     */
    private void fillUnionInteriorFloorSeams() {
        for (StoryBounds sb : stories.values()) {
            int lvl = sb.level;
            java.util.List<ResolvedMass> solidMasses = new ArrayList<>();
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
            for (ResolvedMass m : masses) {
                if (m.wallStyle.isColonnade() || !m.levels.contains(lvl)) continue;
                solidMasses.add(m);
                // The bounds cover every solid mass on this level, rounded outward.
                minX = Math.min(minX, (int) Math.floor(m.cx - m.hw));
                maxX = Math.max(maxX, (int) Math.ceil(m.cx + m.hw));
                minZ = Math.min(minZ, (int) Math.floor(m.cz - m.hd));
                maxZ = Math.max(maxZ, (int) Math.ceil(m.cz + m.hd));
            }
            // Levels with fewer than two solid masses have no seams and are skipped.
            if (solidMasses.size() < 2) continue;

            java.util.List<RoomInstance> levelRooms = new ArrayList<>();
            for (RoomInstance r : rooms) if (r.level == lvl) levelRooms.add(r);
            if (levelRooms.isEmpty()) continue;

            // Cells deeper than wallThickness + 0.25 inside the union count as interior; shallower
            // inside cells are wall band.
            double interiorThreshold = -(wallThickness + 0.25);
            for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
                double d = unionSignedDist2D(solidMasses, x, z);
                if (d > 0) continue;
                // A concave corner is a wall-band cell whose four edge neighbours all lie inside
                // the union while some diagonal lies outside.
                boolean concaveCorner = d > interiorThreshold
                        && unionSignedDist2D(solidMasses, x + 1, z) <= 0
                        && unionSignedDist2D(solidMasses, x - 1, z) <= 0
                        && unionSignedDist2D(solidMasses, x, z + 1) <= 0
                        && unionSignedDist2D(solidMasses, x, z - 1) <= 0
                        && (unionSignedDist2D(solidMasses, x + 1, z + 1) > 0
                        || unionSignedDist2D(solidMasses, x + 1, z - 1) > 0
                        || unionSignedDist2D(solidMasses, x - 1, z + 1) > 0
                        || unionSignedDist2D(solidMasses, x - 1, z - 1) > 0);
                // Wall-band cells that are not corners are left to the shell.
                if (!concaveCorner && d > interiorThreshold) continue;

                boolean covered = false;
                for (RoomInstance r : levelRooms) if (r.containsCell(x, z)) {covered = true;break;}
                // Interior cells already covered by a room are skipped; corners get a column
                // whether covered or not.
                if (!concaveCorner && covered) continue;

                // The nearest room centre only chooses the label.
                RoomInstance nearest = levelRooms.getFirst();
                double bestD2 = Double.MAX_VALUE;
                for (RoomInstance r : levelRooms) {
                    double d2 = (x - r.centerX()) * (x - r.centerX()) + (z - r.centerZ()) * (z - r.centerZ());
                    if (d2 < bestD2) {bestD2 = d2;nearest = r;}
                }
                if (concaveCorner) {
                    // The corner column fills the whole story height in the wall role.
                    BNode cornerWall = new BTransform(
                            Affine.translation(x, (sb.y0 + sb.y1) * 0.5, z),
                            box(0.5, (sb.y1 - sb.y0) * 0.5, 0.5, wallRole));
                    slots.add(new BGroup.Slot(labelForRoom(cornerWall, nearest, Optional.empty()), null, PRIO_SHELL, -1));
                } else {
                    BNode seamCell = new BTransform(
                            Affine.translation(x, sb.y0 + 0.5, z),
                            box(0.5, 0.5, 0.5, floorRole));
                    slots.add(new BGroup.Slot(labelForRoom(seamCell, nearest, Optional.empty()), null, PRIO_FLOOR, -1));
                }
            }
        }
    }

    /** Approximate signed 2D distance from a cell to the union of rects/ellipses. */
    private static double unionSignedDist2D(java.util.List<ResolvedMass> solidMasses, double x, double z) {
        // Minimum over masses of a per-mass distance: the exact box distance for rectangles and a
        // scaled ellipse estimate otherwise. Example: a rectangle with cx 0, cz 0, hw 5.5 and hd
        // 5.5 gives -2.5 at (3, 0).
        double best = Double.MAX_VALUE;
        for (ResolvedMass m : solidMasses) {
            double d;
            if (m.footprint == BRoof.Footprint.RECT) {
                double dx = Math.abs(x - m.cx) - m.hw;
                double dz = Math.abs(z - m.cz) - m.hd;
                d = Math.hypot(Math.max(dx, 0), Math.max(dz, 0)) + Math.min(Math.max(dx, dz), 0);
            } else {
                // Negative inside the ellipse, zero on its outline, positive outside, scaled by
                // the smaller half extent.
                double e = Math.hypot((x - m.cx) / Math.max(0.5, m.hw), (z - m.cz) / Math.max(0.5, m.hd));
                d = (e - 1.0) * Math.min(m.hw, m.hd);
            }
            if (d < best) best = d;
        }
        return best;
    }

    /**
     * Pick a door coordinate along the partition segment. Prefers positions close to
     * {@code mid} where both rooms have solid floor on their side of the door and no
     * stair cell next to it.
     */
    private static int pickPartitionDoorCoord(PartitionWall pw, int w, int mid, int outDx, int outDz) {
        int maxStart = pw.end - w + 1;
        // When the segment is shorter than the door width there is no placement, and mid is
        // returned unchanged; when it is exactly as long, the loop below takes pw.start.
        if (maxStart < pw.start) return mid;
        int bestPos = Math.max(pw.start, Math.min(maxStart, mid));
        int bestPenalty = Integer.MAX_VALUE;
        for (int pos = pw.start; pos <= maxStart; pos++) {
            int penalty = 0;
            for (int k = 0; k < w; k++) {
                int x = pw.alongX ? pos + k : pw.coord;
                int z = pw.alongX ? pw.coord : pos + k;
                int ax = x - outDx, az = z - outDz;
                int bx = x + outDx, bz = z + outDz;
                // Each door cell adds 10000 if either side lacks solid floor and 1000 if either
                // side is a stair cell. The distance to mid is added last, so a clean position 2
                // from mid costs 2.
                if (!pw.roomA.hasSolidFloorAt(ax, az) || !pw.roomB.hasSolidFloorAt(bx, bz)) penalty += 10_000;
                if (pw.roomA.isStairCell(ax, az) || pw.roomB.isStairCell(bx, bz)) penalty += 1_000;
            }
            int totalCost = penalty + Math.abs(pos - mid);
            if (totalCost < bestPenalty) {bestPenalty = totalCost;bestPos = pos;}
        }
        return bestPos;
    }

    /**
     * True if (x, z) lies inside the interior (footprint inset by the wall thickness) of any
     * non-colonnade mass that occupies {@code level}.
     */
    private boolean isInsideSolidInteriorAtLevel(double x, double z, int level) {
        for (ResolvedMass m : masses) {
            if (m.wallStyle.isColonnade()) continue;
            if (!m.levels.contains(level)) continue;
            if (m.contains2D(x, z, wallThickness + 0.1)) return true;
        }
        return false;
    }

    /**
     * True if (x, z) is inside another non-colonnade, non-excluded mass occupying
     * {@code level} (exact footprint test).
     */
    private boolean isInsideOtherSolidMassAtLevel(double x, double z, int level, ResolvedMass exclude) {
        for (ResolvedMass m : masses) {
            if (m == exclude) continue;
            if (m.wallStyle.isColonnade()) continue;
            if (!m.levels.contains(level)) continue;
            if (m.contains2D(x, z, 0)) return true;
        }
        return false;
    }

    /**
     * Like {@link #isInsideOtherSolidMassAtLevel} but tests against the other mass's interior
     * ({@code contains2D(x,z, wallThickness + 0.1)}), so cells in another mass's wall band
     * are accepted. Used by {@link #isValidWindowPlacement} for jamb cells.
     */
    private boolean isInsideOtherMassInteriorAtLevel(double x, double z, int level, ResolvedMass exclude) {
        for (ResolvedMass m : masses) {
            if (m == exclude) continue;
            if (m.wallStyle.isColonnade()) continue;
            if (!m.levels.contains(level)) continue;
            if (m.contains2D(x, z, wallThickness + 0.1)) return true;
        }
        return false;
    }

    /**
     * Cuts windows for rooms on level 0 and above whose type has positive lighting, on all four
     * sides, and records each column in the room's window list.
     */
    private void placeWindows() {
        List<SdfBuilding.PortalEntrySpec> winPool = spec.portals()
                .flatMap(SdfBuilding.PortalsSpec::windows)
                .map(SdfBuilding.WindowsSpec::pool)
                .orElse(List.of());
        for (RoomInstance room : rooms) {
            if (room.level < 0) continue;
            if (room.roomType.lighting <= 0) continue;
            ResolveContext wc = c.sub("windows:room:" + room.roomId);
            // The sill is two blocks above the floor block, one above the door base.
            int sillY = room.story.floorBlockY() + 2;
            // Each row is {direction, outDx, outDz, wall coordinate, first cell, last cell};
            // segments skip the room's corner cells.
            int[][] walls = {
                    {2, 0, -1, room.minZ - 1, room.minX + 1, room.maxX - 1}, // north
                    {3, 0, 1, room.maxZ + 1, room.minX + 1, room.maxX - 1}, // south
                    {4, -1, 0, room.minX - 1, room.minZ + 1, room.maxZ - 1}, // west
                    {5, 1, 0, room.maxX + 1, room.minZ + 1, room.maxZ - 1}, // east
            };
            for (int[] w : walls) {
                int dir = w[0], outDx = w[1], outDz = w[2];
                int wallCoord = w[3], segStart = w[4], segEnd = w[5];
                int segLen = segEnd - segStart + 1;
                if (segLen < 2) continue;
                // Example: lighting 0.5 with segLen 9 gives round(1.125) = 1; lighting 1 with
                // segLen 10 gives round(2.5) = 3; lighting 0.2 allows 0.
                int numWin = Math.max(room.roomType.lighting >= 0.25 ? 1 : 0,
                        (int) Math.round(room.roomType.lighting * segLen / 4.0));
                if (numWin <= 0) continue;
                for (int k = 0; k < numWin; k++) {
                    // Windows sit near equal fractions of the segment: segLen 9 with 2 windows
                    // gives offsets round(2.25) = 2 and round(6.75) = 7.
                    int baseAlong = segStart + (int) Math.round((k + 0.5) * segLen / numWin);
                    ResolveContext slotCtx = wc.sub("w:" + dir + ":" + k);
                    // The span offered to the picker is the segment share per window.
                    Optional<SdfBuilding.PortalEntrySpec> chosen = pickPortalEntry(slotCtx, winPool, segLen / numWin,
                            room.level);
                    int winW = chosen.map(SdfBuilding.PortalEntrySpec::effectiveWidth).orElse(1);
                    int placedAlong = findValidWindowAlong(room, sillY, outDx, outDz, wallCoord, segStart, segEnd, baseAlong, winW);
                    if (placedAlong == Integer.MIN_VALUE && winW > 1) {
                        // Retry with a single-width window before giving up.
                        Optional<SdfBuilding.PortalEntrySpec> singleOpt = pickSingleWidthPortalEntry(slotCtx, winPool, room.level);
                        if (singleOpt.isPresent()) {
                            chosen = singleOpt;
                            winW = 1;
                            placedAlong = findValidWindowAlong(room, sillY, outDx, outDz, wallCoord, segStart, segEnd, baseAlong, 1);
                        } else if (winPool.isEmpty()) {
                            winW = 1;
                            placedAlong = findValidWindowAlong(room, sillY, outDx, outDz, wallCoord, segStart, segEnd, baseAlong, 1);
                        }
                    }
                    // A window with no valid position is dropped.
                    if (placedAlong == Integer.MIN_VALUE) continue;
                    int wx = outDx == 0 ? placedAlong : wallCoord;
                    int wz = outDz == 0 ? placedAlong : wallCoord;
                    // Without a pool entry a window is 2 blocks high.
                    int winH = chosen.map(p -> p.effectiveHeight(true)).orElse(2);
                    cutPortalAndPlaceBlocks(room, chosen.orElse(null), wx, sillY, wz, outDx, outDz,
                            winW, winH, Math.max(0.55, wallThickness * 0.65), "window");
                    // Store all span cells so subsequent checks avoid overlap.
                    for (int span = 0; span < winW; span++) {
                        int wxi = wx + (outDx == 0 ? span : 0);
                        int wzi = wz + (outDz == 0 ? span : 0);
                        room.windows.add(new int[]{wxi, sillY, wzi, outDx, outDz});
                    }
                }
            }
        }
    }

    /**
     * Try positions along a wall segment for a {@code winW}-wide window.
     * Returns {@link Integer#MIN_VALUE} if no position is valid.
     */
    private int findValidWindowAlong(RoomInstance room, int sillY, int outDx, int outDz,
                                     int wallCoord, int segStart, int segEnd, int baseAlong, int winW) {
        // Tries the target, then one cell back, then one forward; the whole width must fit inside
        // the segment.
        int[] offsets = {0, -1, 1};
        for (int off : offsets) {
            int cand = baseAlong + off;
            if (cand < segStart || cand + winW - 1 > segEnd) continue;
            int wx = outDx == 0 ? cand : wallCoord;
            int wz = outDz == 0 ? cand : wallCoord;
            if (isValidWindowPlacement(room, sillY, wx, wz, outDx, outDz, winW)) return cand;
        }
        return Integer.MIN_VALUE;
    }

    private boolean isValidWindowPlacement(RoomInstance room, int sillY, int wx, int wz,
                                           int outDx, int outDz, int winW) {
        // The tangent step along the wall: X for north and south walls, Z for east and west walls.
        int tx = outDx == 0 ? 1 : 0;
        int tz = outDz == 0 ? 1 : 0;
        for (int span = 0; span < winW; span++) {
            int wxi = wx + tx * span;
            int wzi = wz + tz * span;
            // Interior cell behind each span must belong to the room.
            if (!room.containsCell(wxi - outDx, wzi - outDz)) return false;
            // Window opening must lie in this body's wall band.
            if (!room.mass.contains2D(wxi, wzi, -0.15) || room.mass.contains2D(wxi, wzi, wallThickness + 0.35)) return false;
            // Outside cell must not lie inside this body.
            if (room.mass.contains2D(wxi + outDx, wzi + outDz, 0)) return false;
            // Opening must not lie inside another solid body.
            if (isInsideOtherSolidMassAtLevel(wxi, wzi, room.level, room.mass)) return false;
            // The outside of the wall must be open (no mass or attachment there).
            if (!isWallExposed(wxi + outDx * 1.5, sillY + 0.5, wzi + outDz * 1.5, false)) return false;
            // Must not be too close to a doorway.
            if (isNearDoorway(room, wxi, wzi, 2)) return false;
            // Skip if a stair is near the adjacent room cell.
            if (room.isNearStairCell(wxi - outDx, wzi - outDz, 1)) return false;
            // No conflict with existing windows.
            for (int[] existing : room.windows) {
                if (Math.abs(existing[0] - wxi) <= 1 && Math.abs(existing[2] - wzi) <= 1) return false;
            }
        }
        // Jamb cells on the wall plane on each side of the opening must be wall cells of this
        // body, not inside another body's interior and not too close to a doorway.
        for (int jambSpan : new int[]{-1, winW}) {
            int jx = wx + tx * jambSpan;
            int jz = wz + tz * jambSpan;
            if (!room.mass.contains2D(jx, jz, -0.15) || room.mass.contains2D(jx, jz, wallThickness + 0.35)) return false;
            if (isInsideOtherMassInteriorAtLevel(jx, jz, room.level, room.mass)) return false;
            if (isNearDoorway(room, jx, jz, 1)) return false;
            // Non-rectangular footprints: the jamb must be backed by a room cell and face outside.
            if (room.mass.footprint != BRoof.Footprint.RECT) {
                if (!room.containsCell(jx - outDx, jz - outDz)) return false;
                if (room.mass.contains2D(jx + outDx, jz + outDz, 0)) return false;
            }
        }
        return true;
    }

    /** Pick a single-width entry from {@code pool} valid for {@code level}. */
    private Optional<SdfBuilding.PortalEntrySpec> pickSingleWidthPortalEntry(
            ResolveContext ctx, List<SdfBuilding.PortalEntrySpec> pool, int level) {
        List<SdfBuilding.PortalEntrySpec> singles = new ArrayList<>();
        for (SdfBuilding.PortalEntrySpec e : pool) {
            if (e.effectiveWidth() > 1) continue;
            if (!e.levels().isEmpty() && !e.levels().contains(level)) continue;
            singles.add(e);
        }
        if (singles.isEmpty()) return Optional.empty();
        // The picker gets 1 as the wall span, so entries whose minWall exceeds 1 are filtered out
        // there as well.
        return pickPortalEntry(ctx.sub("single_fallback"), singles, 1, level);
    }

    /**
     * True when (x, z) is close to a doorway of this room: within {@code minDist} on one axis
     * and within the reach on the other. Rooms of at least 9×9 use a reach of at least 3.
     */
    private boolean isNearDoorway(RoomInstance room, int x, int z, int minDist) {
        // Example: in a 9 by 9 room with minDist 2, a cell 2 away on one axis and up to 3 on the
        // other counts as near.
        int across = room.width() >= 9 && room.depth() >= 9 ? Math.max(minDist, 3) : minDist;
        for (int[] d : room.doorways) {
            if (Math.abs(d[0] - x) <= minDist && Math.abs(d[2] - z) <= across) return true;
            if (Math.abs(d[0] - x) <= across && Math.abs(d[2] - z) <= minDist) return true;
        }
        return false;
    }

    /**
     * Whether the position (outX, outY, outZ) outside a wall is open: not inside any shape
     * attachment box and not inside any mass (colonnades are ignored if {@code allowColonnade}).
     */
    private boolean isWallExposed(double outX, double outY, double outZ, boolean allowColonnade) {
        // Attachment boxes are checked at any height, masses only within their vertical span.
        for (Aabb box : shapeAttachmentBoxes) {
            if (box.contains(outX, outY, outZ)) return false;
        }
        for (ResolvedMass m : masses) {
            if (allowColonnade && m.wallStyle.isColonnade()) continue;
            if (outY >= m.minY && outY <= m.maxY && m.contains2D(outX, outZ, 0)) return false;
        }
        return true;
    }

    /**
     * Weighted-pick an entry from {@code pool} valid for a wall/span of {@code wallSpan}
     * at {@code level}. Returns empty when the pool is empty and the first pool entry when
     * nothing fits.
     */
    private Optional<SdfBuilding.PortalEntrySpec> pickPortalEntry(
            ResolveContext ctx, List<SdfBuilding.PortalEntrySpec> pool, int wallSpan, int level) {
        // An empty pool gives an empty result, so callers use their default sizes.
        if (pool.isEmpty()) return Optional.empty();
        List<SdfBuilding.PortalEntrySpec> valid = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0;
        for (int i = 0; i < pool.size(); i++) {
            SdfBuilding.PortalEntrySpec e = pool.get(i);
            // Entries needing a wider wall or another level are skipped, as are entries with
            // non-positive weight.
            if (e.minWall() > wallSpan) continue;
            if (!e.levels().isEmpty() && !e.levels().contains(level)) continue;
            double w = Math.max(0, e.weight().resolveConstant(ctx.sub("w:" + i)));
            if (w <= 0) continue;
            valid.add(e);
            weights.add(w);
            total += w;
        }
        // When nothing qualifies, the first pool entry is returned regardless of its filters.
        if (valid.isEmpty()) return Optional.of(pool.getFirst());
        double draw = ctx.random("pick") * total;
        for (int i = 0; i < valid.size(); i++) {
            draw -= weights.get(i);
            if (draw <= 0) return Optional.of(valid.get(i));
        }
        return Optional.of(valid.getLast());
    }

    /**
     * Cut a wall-aligned opening and (if {@code entry != null}) drop its NBT/blocks. Used for
     * both doorways and windows. Width runs tangent to the wall; height runs vertically.
     */
    private void cutPortalAndPlaceBlocks(
            RoomInstance room,
            @Nullable SdfBuilding.PortalEntrySpec entry,
            int cx, int y0, int cz,
            int outDx, int outDz,
            int width, int height,
            double depthReach,
            String defaultName
    ) {
        // Across the wall the half depth is depthReach; along it the opening spans width cells
        // with a 0.05 margin on each side. Example: width 2 on a north wall gives half width 0.95,
        // centred at cx + 0.5.
        double hw = outDx == 0 ? (width - 1) * 0.5 + 0.45 : depthReach;
        double hd = outDz == 0 ? (width - 1) * 0.5 + 0.45 : depthReach;
        double hy = height * 0.5;
        // Centre of the width'd opening along the wall.
        double boxCx = cx + (outDx == 0 ? (width - 1) * 0.5 : 0.0);
        double boxCz = cz + (outDz == 0 ? (width - 1) * 0.5 : 0.0);
        // The entry's role, when given, fills the opening instead of the plain interior role.
        int openRole = (entry != null && entry.role().isPresent())
                ? c.role(entry.role().get())
                : interiorRole;
        BNode cutBox = new BTransform(
                Affine.translation(boxCx, y0 + hy, boxCz),
                box(hw, hy, hd, openRole));
        slots.add(new BGroup.Slot(labelForRoom(cutBox, room, Optional.empty()), null, PRIO_OPENING, -1));
        // Without an entry only the opening is cut.
        if (entry == null) return;
        // Template and block offsets are rotated by the wall's quarter turns.
        int turns = turnsFromOutward(outDx, outDz);
        String fName = entry.nbt().map(Identifier::toString).orElse(defaultName);
        if (entry.nbt().isPresent()) {
            Optional<SpaceMarkerTemplate> tmplOpt = SdfBuilding.loadTemplate(entry.nbt().get());
            // A template that fails to load falls through to the inline blocks.
            if (tmplOpt.isPresent()) {
                SpaceMarkerTemplate tmpl = tmplOpt.get();
                emitPortalTemplateBlocks(fName, tmpl, cx, y0, cz, Mirror.NONE, turns);
                return;
            }
        }
        // Inline blocks are rotated about the door origin and keep their loot field.
        if (!entry.blocks().isEmpty()) {
            java.util.List<Furnishing.Block> outBlocks = new ArrayList<>();
            for (SdfShape.Block b : entry.blocks()) {
                int bx = b.offset().get(0), by = b.offset().get(1), bz = b.offset().get(2);
                BlockPos tp = SpaceMarkerTemplate.transformPos(bx, by, bz, Mirror.NONE, turns);
                outBlocks.add(new Furnishing.Block(
                        cx + tp.getX(), y0 + tp.getY(), cz + tp.getZ(),
                        b.state(), Optional.empty(), b.loot(), turns));
            }
            c.furnishings().add(new Furnishing(fName, outBlocks, Optional.empty()));
        }
    }

    /** Map an outward horizontal direction to a number of quarter turns. */
    private static int turnsFromOutward(int outDx, int outDz) {
        if (outDz < 0) return 0; // north-facing
        if (outDx > 0) return 1; // east-facing
        if (outDz > 0) return 2; // south-facing
        return 3; // west-facing
    }

    /** Direction (2=-z/north, 3=+z/south, 4=-x/west, 5=+x/east) from horizontal delta. */
    private static int directionFromDelta(int dx, int dz) {
        // dz wins over dx, and a zero delta returns 5.
        if (dz < 0) return 2;
        if (dz > 0) return 3;
        if (dx < 0) return 4;
        return 5;
    }

    private void emitPortalTemplateBlocks(
            String name,
            SpaceMarkerTemplate tmpl,
            int anchorX, int anchorY, int anchorZ,
            Mirror mirror, int turns
    ) {
        // Templates are anchored so that the lowest X, Y and Z among their door, pane, glass or
        // bars blocks land on the opening origin; the three minima may come from different blocks.
        List<SpaceMarkerTemplate.BlockEntry> real = tmpl.transformedBlocks(mirror, turns);
        if (real.isEmpty()) return;
        int minOx = Integer.MAX_VALUE, minOy = Integer.MAX_VALUE, minOz = Integer.MAX_VALUE;
        for (SpaceMarkerTemplate.BlockEntry b : real) {
            // The test reads the block's registry path, so any path containing one of these words
            // counts.
            String path = BuiltInRegistries.BLOCK.getKey(b.state().getBlock()).getPath();
            if (path.contains("door") || path.contains("pane") || path.contains("glass") || path.contains("bars")) {
                if (b.x() < minOx) minOx = b.x();
                if (b.y() < minOy) minOy = b.y();
                if (b.z() < minOz) minOz = b.z();
            }
        }
        // Templates without such blocks fall back to marker-pivot placement.
        if (minOx == Integer.MAX_VALUE) {
            emitTemplateBlocks(name, tmpl, anchorX, anchorY, anchorZ, mirror, turns);
            return;
        }
        emitTransformedEntries(name, real, anchorX - minOx, anchorY - minOy, anchorZ - minOz);
    }

    /**
     * The first transformed marker is the pivot placed at the anchor; without markers, the
     * template origin is.
     */
    private void emitTemplateBlocks(
            String name,
            SpaceMarkerTemplate tmpl,
            int anchorX, int anchorY, int anchorZ,
            Mirror mirror, int turns
    ) {
        List<SpaceMarkerTemplate.BlockEntry> real = tmpl.transformedBlocks(mirror, turns);
        if (real.isEmpty()) return;
        int pivotX = 0, pivotY = 0, pivotZ = 0;
        List<SpaceMarkerTemplate.Marker> markers = tmpl.transformedMarkers(mirror, turns);
        if (!markers.isEmpty()) {
            SpaceMarkerTemplate.Marker m0 = markers.getFirst();
            pivotX = m0.x();
            pivotY = m0.y();
            pivotZ = m0.z();
        }
        emitTransformedEntries(name, real, anchorX - pivotX, anchorY - pivotY, anchorZ - pivotZ);
    }

    private void emitTransformedEntries(
            String name, List<SpaceMarkerTemplate.BlockEntry> real, int offsetX, int offsetY, int offsetZ
    ) {
        List<Furnishing.Block> outBlocks = new ArrayList<>(real.size());
        for (SpaceMarkerTemplate.BlockEntry b : real) {
            String stateStr = BlockStateParser.serialize(b.state());
            Optional<String> loot = Optional.empty();
            CompoundTag nbt = b.nbt();
            if (nbt != null) {
                // Loot tables are read from either key spelling.
                loot = nbt.getString("LootTable").or(() -> nbt.getString("loot_table"));
            }
            // Rotation is already applied to the transformed entries, so each block is emitted
            // with 0 turns.
            outBlocks.add(new Furnishing.Block(offsetX + b.x(), offsetY + b.y(), offsetZ + b.z(), stateStr, Optional.empty(), loot, 0));
        }
        c.furnishings().add(new Furnishing(name, outBlocks, Optional.empty()));
    }

    private record RoomTemplatePlacement(int ox, int oy, int oz, boolean ceilingMount, boolean elevatedWallMount) {
    }

    /**
     * Computes the world offset of a room template. X and Z align the first block with the anchor.
     * Ceiling-mounted pieces (ceiling marker, no floor marker) hang so their highest ceiling
     * marker meets ceilBlockY. Wall-only pieces whose lowest block is above local y 1 use the
     * floor block; anything else puts its lowest block at anchorY.
     */
    private static RoomTemplatePlacement resolveRoomPlacement(
            RoomInstance room,
            SpaceMarkerTemplate tmpl,
            int anchorX,
            int anchorY,
            int anchorZ,
            List<SpaceMarkerTemplate.Marker> markers,
            List<SpaceMarkerTemplate.BlockEntry> blocks
    ) {
        boolean hasFloor = tmpl.hasMarker(SpaceMarkerBlock.Kind.FLOOR);
        boolean hasWall = tmpl.hasMarker(SpaceMarkerBlock.Kind.WALL);
        boolean hasCeiling = tmpl.hasMarker(SpaceMarkerBlock.Kind.CEILING);
        boolean ceilingMount = hasCeiling && !hasFloor;
        int minBlockY = Integer.MAX_VALUE;
        int firstBlockX = blocks.getFirst().x();
        int firstBlockZ = blocks.getFirst().z();
        for (SpaceMarkerTemplate.BlockEntry b : blocks) {
            if (b.y() < minBlockY) minBlockY = b.y();
        }
        boolean elevatedWallMount = hasWall && !hasFloor && !hasCeiling && minBlockY > 1;
        int maxCeilMarkerY = minBlockY + 1;
        for (SpaceMarkerTemplate.Marker m : markers) {
            if (m.kind() == SpaceMarkerBlock.Kind.CEILING && m.y() > maxCeilMarkerY)
                maxCeilMarkerY = m.y();
        }
        int ox = anchorX - firstBlockX;
        int oy;
        // Example: ceilBlockY 9 with the highest ceiling marker at local y 3 gives oy 6.
        if (ceilingMount)
            oy = room.story.ceilBlockY() - maxCeilMarkerY;
        else if (elevatedWallMount)
            oy = room.story.floorBlockY();
        else
            oy = anchorY - minBlockY;
        int oz = anchorZ - firstBlockZ;
        return new RoomTemplatePlacement(ox, oy, oz, ceilingMount, elevatedWallMount);
    }

    private void furnishBuildingAndExterior() {
        Optional<SdfBuilding.FurnishPoolSpec> interiorWallPool = spec.floorplan()
                .flatMap(SdfBuilding.FloorplanSpec::wallDecorPool);
        for (RoomInstance room : rooms) {
            // Occupancy and walkable reservations are per room and shared by its furniture and
            // wall decor, so decor avoids the furniture placed first.
            Set<Long> occupied = new HashSet<>();
            Set<Long> reservedWalkable = new HashSet<>();
            for (int[] d : room.doorways) {
                // Every doorway cell starts out reserved, so no block may land on it.
                reservedWalkable.add(BlockPos.asLong(d[0], d[1], d[2]));
            }
            if (room.roomType.spec.furnishPool().isPresent()) {
                furnishRoom(room, room.roomType.spec.furnishPool().get(), occupied, reservedWalkable);
            }
            if (interiorWallPool.isPresent()) {
                furnishRoomWallDecor(room, interiorWallPool.get(), occupied, reservedWalkable);
            }
        }
        if (spec.exterior().isPresent()) {
            SdfBuilding.ExteriorSpec ext = spec.exterior().get();
            // Exterior wall props and the garden run after all rooms, reading their doorways and
            // windows.
            ext.wallDecorPool().ifPresent(this::furnishExteriorWalls);
            ext.garden().ifPresent(this::furnishExteriorGarden);
        }
    }

    private List<SdfBuilding.NamedTemplate> resolveFurnishPool(SdfBuilding.FurnishPoolSpec poolSpec, ResolveContext ctx) {
        // A pool id loads a shared pool and ignores the inline entries.
        if (poolSpec.poolId().isPresent()) {
            return SdfBuilding.loadPool(poolSpec.poolId().get());
        }
        List<SdfBuilding.NamedTemplate> list = new ArrayList<>();
        for (int i = 0; i < poolSpec.entries().size(); i++) {
            SdfBuilding.FurnishEntrySpec e = poolSpec.entries().get(i);
            // Entries with weight 0 or less are left out.
            double w = Math.max(0.0, e.weight().resolveConstant(ctx.sub("w:" + i)));
            if (w <= 0) continue;
            if (e.nbt().isPresent()) {
                SdfBuilding.loadTemplate(e.nbt().get()).ifPresent(t ->
                        list.add(new SdfBuilding.NamedTemplate(e.nbt().get().toString(), t, w)));
            } else if (!e.blocks().isEmpty()) {
                List<SpaceMarkerTemplate.Cell> cells = new ArrayList<>();
                for (SdfShape.Block b : e.blocks()) {
                    // Blocks whose state fails to parse are dropped, and an entry with no parsable
                    // block adds nothing.
                    try {
                        BlockState st = BlockStateParser.parseForBlock(
                                BuiltInRegistries.BLOCK, b.state(), false).blockState();
                        CompoundTag nbt = null;
                        if (b.loot().isPresent()) {
                            nbt = new CompoundTag();
                            // Loot is carried as an NBT tag, so inline entries expose it the same
                            // way as loaded templates.
                            nbt.putString("LootTable", b.loot().get());
                        }
                        cells.add(new SpaceMarkerTemplate.Cell(b.offset().get(0), b.offset().get(1), b.offset().get(2), st, nbt));
                    } catch (Exception ignored) {
                    }
                }
                if (!cells.isEmpty()) {
                    list.add(new SdfBuilding.NamedTemplate("inline_" + i, SpaceMarkerTemplate.fromCells(cells), w));
                }
            }
        }
        return list;
    }

    private void furnishRoom(
            RoomInstance room,
            SdfBuilding.FurnishPoolSpec poolSpec,
            Set<Long> occupied,
            Set<Long> reservedWalkable
    ) {
        ResolveContext fc = c.sub("furnish_room:" + room.roomId);
        List<SdfBuilding.NamedTemplate> pool = resolveFurnishPool(poolSpec, fc);
        if (pool.isEmpty()) return;
        // The default count is area / 8 clamped to 1 to 6, so a 7 by 6 room gets 5.
        int maxItems = room.roomType.spec.count()
                .map(cnt -> Math.max(0, (int) Math.round(cnt.resolveConstant(fc.sub("count")))))
                .orElse(Math.max(1, Math.min(6, room.area() / 8)));
        if (maxItems <= 0) return;
        int floorY = room.story.floorBlockY() + 1;
        // Random start into the pool. The first pool-size items cycle from there, so each template
        // is tried once before weighted picks repeat any.
        int startPoolIdx = (int) Math.floor(fc.random("pool_offset") * pool.size());
        for (int itemIdx = 0; itemIdx < maxItems; itemIdx++) {
            SdfBuilding.NamedTemplate chosen;
            if (itemIdx < pool.size()) {
                chosen = pool.get((startPoolIdx + itemIdx) % pool.size());
            } else {
                chosen = pickNamedTemplate(fc.sub("pick:" + itemIdx), pool);
            }
            if (chosen == null) continue;
            // A failed placement just skips the item; there is no retry.
            tryPlaceTemplateInRoom(fc.sub("place:" + itemIdx), room, chosen, floorY, occupied, reservedWalkable);
        }
    }

    /**
     * Wall decor: templates placed with their anchors spaced apart in XZ, so two placements
     * in the same room never land close to each other.
     */
    private void furnishRoomWallDecor(
            RoomInstance room,
            SdfBuilding.FurnishPoolSpec poolSpec,
            Set<Long> occupied,
            Set<Long> reservedWalkable
    ) {
        ResolveContext wc = c.sub("furnish_wall_decor:" + room.roomId);
        List<SdfBuilding.NamedTemplate> pool = resolveFurnishPool(poolSpec, wc);
        if (pool.isEmpty()) return;
        // The target count is (width + depth) / 3 clamped to 2 to 5, so a 7 by 6 room gets 4.
        int targetCount = Math.max(2, Math.min(5, (room.width() + room.depth()) / 3));
        int floorY = room.story.floorBlockY() + 1;
        int startPoolIdx = (int) Math.floor(wc.random("pool_offset") * pool.size());
        List<int[]> placedXZ = new ArrayList<>();
        for (int itemIdx = 0; itemIdx < targetCount; itemIdx++) {
            SdfBuilding.NamedTemplate chosen = itemIdx < pool.size()
                    ? pool.get((startPoolIdx + itemIdx) % pool.size())
                    : pickNamedTemplate(wc.sub("pick:" + itemIdx), pool);
            if (chosen == null) continue;
            // Anchors must be more than 2 cells from earlier decor on at least one axis.
            tryPlaceSpacedTemplateInRoom(wc.sub("place:" + itemIdx), room, chosen, floorY, occupied, reservedWalkable,
                    placedXZ, 2);
        }
    }

    private static SdfBuilding.NamedTemplate pickNamedTemplate(ResolveContext ctx, List<SdfBuilding.NamedTemplate> pool) {
        // Weights are floored at 0.01; null comes back only for an empty pool.
        if (pool.isEmpty()) return null;
        double total = 0;
        for (SdfBuilding.NamedTemplate t : pool) total += Math.max(0.01, t.weight());
        double draw = ctx.random("draw") * total;
        for (SdfBuilding.NamedTemplate t : pool) {
            draw -= Math.max(0.01, t.weight());
            if (draw <= 0) return t;
        }
        return pool.getLast();
    }

    private boolean tryPlaceTemplateInRoom(
            ResolveContext ctx,
            RoomInstance room,
            SdfBuilding.NamedTemplate named,
            int roomAirY,
            Set<Long> occupied,
            Set<Long> reservedWalkable
    ) {
        return tryPlaceSpacedTemplateInRoom(ctx, room, named, roomAirY, occupied, reservedWalkable, List.of(), 0);
    }

    /**
     * Shared room placement; when {@code minSpacing > 0}, candidate anchors must be farther than that
     * (Chebyshev) from every XZ already in {@code placedXZ}.
     */
    private boolean tryPlaceSpacedTemplateInRoom(
            ResolveContext ctx,
            RoomInstance room,
            SdfBuilding.NamedTemplate named,
            int roomAirY,
            Set<Long> occupied,
            Set<Long> reservedWalkable,
            List<int[]> placedXZ,
            int minSpacing
    ) {
        SpaceMarkerTemplate tmpl = named.template();
        // Templates with a window marker are skipped outright in rooms without windows.
        boolean needsWindow = tmpl.hasMarker(SpaceMarkerBlock.Kind.WINDOW);
        if (needsWindow && room.windows.isEmpty()) return false;
        List<int[]> candidates = new ArrayList<>();
        // Every floor cell that is not a stair cell yields four candidates, one per rotation.
        for (int x = room.minX; x <= room.maxX; x++) {
            for (int z = room.minZ; z <= room.maxZ; z++) {
                if (!room.hasSolidFloorAt(x, z) || room.isStairCell(x, z)) continue;
                if (minSpacing > 0 && isNearPlacedXZ(placedXZ, x, z, minSpacing)) continue;
                for (int turns = 0; turns < 4; turns++) {
                    candidates.add(new int[]{x, z, turns});
                }
            }
        }
        if (candidates.isEmpty()) return false;
        // The scan starts at a random candidate and wraps around, taking the first one that fits.
        int startOffset = (int) Math.floor(ctx.random("cand_offset") * candidates.size());
        for (int i = 0; i < candidates.size(); i++) {
            int[] cand = candidates.get((startOffset + i) % candidates.size());
            int cx = cand[0], cz = cand[1], turns = cand[2];
            if (matchesRoomConstraints(room, tmpl, cx, roomAirY, cz, turns, occupied, reservedWalkable)) {
                commitTemplateInRoom(named.name(), room, tmpl, cx, roomAirY, cz, turns, occupied, reservedWalkable);
                // Only a mutable ArrayList records the position; the unspaced path passes
                // List.of(), which is skipped here.
                if (placedXZ instanceof ArrayList<int[]> mutable) {
                    mutable.add(new int[]{cx, cz});
                }
                return true;
            }
        }
        return false;
    }

    private static boolean isNearPlacedXZ(List<int[]> placedXZ, int x, int z, int dist) {
        for (int[] p : placedXZ) {
            if (Math.abs(p[0] - x) <= dist && Math.abs(p[1] - z) <= dist) return true;
        }
        return false;
    }

    private boolean matchesRoomConstraints(
            RoomInstance room,
            SpaceMarkerTemplate tmpl,
            int anchorX,
            int anchorY,
            int anchorZ,
            int turns,
            Set<Long> occupied,
            Set<Long> reservedWalkable
    ) {
        // The same transformed lists and placement are recomputed in commitTemplateInRoom, so both
        // see the same positions.
        List<SpaceMarkerTemplate.Marker> markers = tmpl.transformedMarkers(Mirror.NONE, turns);
        List<SpaceMarkerTemplate.BlockEntry> blocks = tmpl.transformedBlocks(Mirror.NONE, turns);
        if (blocks.isEmpty()) return false;

        RoomTemplatePlacement p = resolveRoomPlacement(room, tmpl, anchorX, anchorY, anchorZ, markers, blocks);
        int ox = p.ox(), oy = p.oy(), oz = p.oz();

        for (SpaceMarkerTemplate.Marker m : markers) {
            int wx = ox + m.x(), wy = oy + m.y(), wz = oz + m.z();
            switch (m.kind()) {
                case WALL -> {
                    if (!isRoomWallCell(room, wx, wy, wz)) return false;
                }
                case WINDOW -> {
                    if (!isRoomWindowCell(room, wx, wy, wz)) return false;
                }
                case FLOOR -> {
                    // Floor markers must sit exactly on the floor block, over solid, non-stair
                    // floor.
                    if (wy != room.story.floorBlockY() || !room.hasSolidFloorAt(wx, wz)
                            || room.isStairCell(wx, wz)) return false;
                }
                case CEILING -> {
                    // Ceiling markers must sit exactly on the ceiling block inside the room.
                    if (wy != room.story.ceilBlockY() || !room.containsCell(wx, wz)
                            || room.isStairCell(wx, wz)) return false;
                }
                case CLEAR -> {
                    // Clear and walkable markers need air strictly between floor and ceiling, over
                    // floor, with no block already placed there.
                    if (!room.hasSolidFloorAt(wx, wz) || room.isStairCell(wx, wz)
                            || wy <= room.story.floorBlockY() || wy >= room.story.ceilBlockY()) return false;
                    if (occupied.contains(BlockPos.asLong(wx, wy, wz))) return false;
                }
                case WALKABLE -> {
                    if (!room.hasSolidFloorAt(wx, wz) || room.isStairCell(wx, wz)
                            || wy <= room.story.floorBlockY() || wy >= room.story.ceilBlockY()) return false;
                    if (occupied.contains(BlockPos.asLong(wx, wy, wz))) return false;
                }
                default -> {
                }
            }
        }

        Set<Long> newOccupied2D = new HashSet<>();
        // Elevated wall pieces use a doorway margin of 1, others 2.
        int doorMargin = p.elevatedWallMount() ? 1 : 2;

        for (SpaceMarkerTemplate.BlockEntry b : blocks) {
            int wx = ox + b.x(), wy = oy + b.y(), wz = oz + b.z();
            if (!room.hasSolidFloorAt(wx, wz) || room.isStairCell(wx, wz)) return false;
            // Blocks must stay strictly between the floor block and the ceiling block.
            if (wy <= room.story.floorBlockY() || wy >= room.story.ceilBlockY()) return false;
            long k = BlockPos.asLong(wx, wy, wz);
            if (occupied.contains(k) || reservedWalkable.contains(k)) return false;
            if (isNearDoorway(room, wx, wz, doorMargin)) return false;
            // Floor-standing pieces also claim their column at anchorY, so two of them cannot
            // share a column at different heights; the walk test uses that layer.
            if (!p.ceilingMount() && !p.elevatedWallMount()) {
                long k2d = BlockPos.asLong(wx, anchorY, wz);
                if (occupied.contains(k2d)) return false;
                newOccupied2D.add(k2d);
            }
        }

        // The placement is accepted only if the room's floor stays connected at anchorY with the
        // new columns blocked.
        return isWalkableConnected(room, anchorY, occupied, reservedWalkable, newOccupied2D, markers, ox, oz);
    }

    private boolean isWalkableConnected(
            RoomInstance room,
            int airY,
            Set<Long> occupied,
            Set<Long> reservedWalkable,
            Set<Long> newOccupied2D,
            List<SpaceMarkerTemplate.Marker> markers,
            int ox,
            int oz
    ) {
        // The flood fill starts at the first doorway (clamped into the room) that has floor, else
        // at the room centre, else at the first floor cell found.
        int startX = (room.minX + room.maxX) / 2;
        int startZ = (room.minZ + room.maxZ) / 2;
        boolean foundStart = false;
        for (int[] d : room.doorways) {
            int dx = Math.max(room.minX, Math.min(room.maxX, d[0]));
            int dz = Math.max(room.minZ, Math.min(room.maxZ, d[2]));
            if (room.hasSolidFloorAt(dx, dz)) {
                startX = dx;
                startZ = dz;
                foundStart = true;
                break;
            }
        }
        if (!foundStart && !room.hasSolidFloorAt(startX, startZ)) {
            outer:
            for (int x = room.minX; x <= room.maxX; x++) {
                for (int z = room.minZ; z <= room.maxZ; z++) {
                    if (room.hasSolidFloorAt(x, z)) {
                        startX = x;
                        startZ = z;
                        break outer;
                    }
                }
            }
        }
        if (!room.hasSolidFloorAt(startX, startZ)) return false;
        long startKey = BlockPos.asLong(startX, airY, startZ);
        // A start column taken by the new piece fails at once.
        if (newOccupied2D.contains(startKey)) return false;

        Set<Long> visited = new HashSet<>();
        Queue<int[]> queue = new ArrayDeque<>();
        queue.add(new int[]{startX, startZ});
        visited.add(startKey);
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty()) {
            int[] cur = queue.poll();
            for (int[] d : dirs) {
                int nx = cur[0] + d[0], nz = cur[1] + d[1];
                if (!room.hasSolidFloorAt(nx, nz)) continue;
                long k = BlockPos.asLong(nx, airY, nz);
                if (visited.contains(k) || occupied.contains(k) || newOccupied2D.contains(k)) continue;
                visited.add(k);
                queue.add(new int[]{nx, nz});
            }
        }

        // Every walkable marker of the new piece must be reachable.
        for (SpaceMarkerTemplate.Marker m : markers) {
            if (m.kind() == SpaceMarkerBlock.Kind.WALKABLE) {
                long wk = BlockPos.asLong(ox + m.x(), airY, oz + m.z());
                if (!visited.contains(wk)) return false;
            }
        }
        // Every reserved walkable cell inside the room must stay reachable.
        for (long rw : reservedWalkable) {
            BlockPos p = BlockPos.of(rw);
            if (!room.containsCell(p.getX(), p.getZ())) continue;
            long k2d = BlockPos.asLong(p.getX(), airY, p.getZ());
            if (!visited.contains(k2d)) return false;
        }
        return true;
    }

    private void commitTemplateInRoom(
            String name,
            RoomInstance room,
            SpaceMarkerTemplate tmpl,
            int anchorX,
            int anchorY,
            int anchorZ,
            int turns,
            Set<Long> occupied,
            Set<Long> reservedWalkable
    ) {
        List<SpaceMarkerTemplate.Marker> markers = tmpl.transformedMarkers(Mirror.NONE, turns);
        List<SpaceMarkerTemplate.BlockEntry> blocks = tmpl.transformedBlocks(Mirror.NONE, turns);
        // Recomputed exactly as in matchesRoomConstraints, so committed blocks land where they
        // were checked.
        RoomTemplatePlacement p = resolveRoomPlacement(room, tmpl, anchorX, anchorY, anchorZ, markers, blocks);
        int ox = p.ox(), oy = p.oy(), oz = p.oz();

        for (SpaceMarkerTemplate.Marker m : markers) {
            if (m.kind() == SpaceMarkerBlock.Kind.WALKABLE) {
                // Walkable markers become reservations that later pieces must not block.
                reservedWalkable.add(BlockPos.asLong(ox + m.x(), oy + m.y(), oz + m.z()));
            }
        }

        List<Furnishing.Block> outBlocks = new ArrayList<>(blocks.size());
        for (SpaceMarkerTemplate.BlockEntry b : blocks) {
            int wx = ox + b.x(), wy = oy + b.y(), wz = oz + b.z();
            occupied.add(BlockPos.asLong(wx, wy, wz));
            if (!p.ceilingMount() && !p.elevatedWallMount()) {
                // Floor-standing pieces also mark the anchorY layer that the walk test reads.
                occupied.add(BlockPos.asLong(wx, anchorY, wz));
            }
            Optional<String> loot = Optional.empty();
            CompoundTag nbt = b.nbt();
            if (nbt != null) {
                loot = nbt.getString("LootTable").or(() -> nbt.getString("loot_table"));
            }
            outBlocks.add(new Furnishing.Block(wx, wy, wz, BlockStateParser.serialize(b.state()), Optional.empty(), loot, 0));
        }
        c.furnishings().add(new Furnishing(name, outBlocks, Optional.empty()));
    }

    /**
     * Does the cell at world {@code (x, y, z)} qualify as a wall of {@code room}?
     * The cell must lie strictly between the story's floor and ceiling, outside
     * every room of the same level and next to one of {@code room}'s cells.
     * Doorways (and their neighbours) and window markers always carve openings.
     */
    private boolean isRoomWallCell(RoomInstance room, int x, int y, int z) {
        if (y <= room.story.floorBlockY() || y >= room.story.ceilBlockY()) return false;
        if (room.containsCell(x, z)) return false;
        if (room.isStairCell(x, z)) return false;
        if (isRoomWindowCell(room, x, y, z)) return false;
        // Any cell within one of a doorway, diagonals included, is never a wall.
        for (var d : room.doorways) if (Math.abs(d[0] - x) <= 1 && Math.abs(d[2] - z) <= 1) return false;
        // Cells inside another room on the same level are never walls.
        for (RoomInstance other : rooms) {
            if (other == room || other.level != room.level) continue;
            if (other.containsCell(x, z)) return false;
        }
        // Finally the cell must border one of the room's cells edge-on.
        return room.containsCell(x + 1, z) || room.containsCell(x - 1, z)
                || room.containsCell(x, z + 1) || room.containsCell(x, z - 1);
    }

    private boolean isRoomWindowCell(RoomInstance room, int x, int y, int z) {
        for (var w : room.windows) {
            // A window cell covers the sill block and the block above it.
            if (w[0] == x && w[2] == z && y >= w[1] && y <= w[1] + 1) return true;
        }
        return false;
    }

    /**
     * Scatter wall props against the exterior walls of rectangular masses on
     * levels 0 and 1, keeping them away from doors, windows and each other.
     */
    private void furnishExteriorWalls(SdfBuilding.FurnishPoolSpec poolSpec) {
        ResolveContext ec = c.sub("exterior_walls");
        List<SdfBuilding.NamedTemplate> pool = resolveFurnishPool(poolSpec, ec);
        if (pool.isEmpty() || masses.isEmpty()) return;

        // Collect candidate wall cells from every rect mass on stories 0 + 1,
        // skipping colonnades (their openings carry no real walls).
        // resolveExteriorWallAnchorY enforces the per-piece level / wall-hung rules.
        List<int[]> candidates = new ArrayList<>(); // {wx, yBase, wz, outDx, outDz, defaultTurns, level}
        // Only levels 0 and 1 are searched, on rectangular solid masses.
        for (int lvl : new int[]{0, 1}) {
            StoryBounds sb = stories.get(lvl);
            if (sb == null) continue;
            int yBase = sb.floorBlockY() + 1;
            for (ResolvedMass m : masses) {
                if (m.wallStyle.isColonnade()) continue;
                if (m.footprint != BRoof.Footprint.RECT) continue;
                if (!m.levels.contains(lvl)) continue;
                int minX = (int) Math.floor(m.cx - m.hw);
                int maxX = (int) Math.ceil(m.cx + m.hw) - 1;
                int minZ = (int) Math.floor(m.cz - m.hd);
                int maxZ = (int) Math.ceil(m.cz + m.hd) - 1;
                for (int x = minX + 1; x <= maxX - 1; x++) {
                    candidates.add(new int[]{x, yBase, minZ, 0, -1, 0, lvl});
                    candidates.add(new int[]{x, yBase, maxZ, 0, 1, 2, lvl});
                }
                for (int z = minZ + 1; z <= maxZ - 1; z++) {
                    candidates.add(new int[]{minX, yBase, z, -1, 0, 3, lvl});
                    candidates.add(new int[]{maxX, yBase, z, 1, 0, 1, lvl});
                }
            }
        }
        if (candidates.isEmpty()) return;

        // At most 8 props are placed.
        final int maxPlaced = 8;
        List<int[]> placedWallSpots = new ArrayList<>();
        // Long-encoded set of world cells already claimed by an emitted wall
        // template. Used by resolveExteriorWallAnchorY to reject spots whose
        // blocks would overlap a previous placement.
        Set<Long> occupiedExtCells = new HashSet<>();

        int candOffset = (int) Math.floor(ec.random("cand_offset") * candidates.size());
        int poolOffset = (int) Math.floor(ec.random("pool_offset") * pool.size());
        int attempt = 0;
        for (int i = 0; i < candidates.size() && placedWallSpots.size() < maxPlaced; i++) {
            // Steps through the list by 7 from a random start, so every candidate is visited only
            // when the list size is not a multiple of 7.
            int idx = (candOffset + i * 7) % candidates.size();
            int[] cand = candidates.get(idx);
            int wx = cand[0], yBase = cand[1], wz = cand[2];
            int outDx = cand[3], outDz = cand[4];
            int turns = cand[5];
            int lvl = cand[6];
            // Spots within 3 on both horizontal axes and within 2 in Y of an earlier prop are
            // skipped.
            if (isNearPlacedWallSpot(placedWallSpots, wx, yBase, wz, 3)) continue;
            if (!isWallExposed(wx + outDx * 1.5, yBase + 0.5, wz + outDz * 1.5, false)) continue;
            if (isNearAnyPortal(wx, wz, 2)) continue;

            // Try each pool entry starting at a random offset; first that resolves
            // cleanly at this spot wins.
            net.minecraft.world.level.block.Mirror mirror = net.minecraft.world.level.block.Mirror.NONE;
            SdfBuilding.NamedTemplate chosen = null;
            int chosenAnchorY = yBase;
            for (int p = 0; p < pool.size(); p++) {
                // The starting pool entry advances with every attempt, so consecutive spots try
                // different templates first.
                SdfBuilding.NamedTemplate candTmpl = pool.get((poolOffset + attempt + p) % pool.size());
                int resolvedY = resolveExteriorWallAnchorY(
                        candTmpl.template(), wx, yBase, wz, outDx, outDz, turns, lvl, occupiedExtCells);
                if (resolvedY != Integer.MIN_VALUE) { chosen = candTmpl; chosenAnchorY = resolvedY; break; }
            }
            attempt++;
            if (chosen == null) continue;
            emitTemplateBlocks(chosen.name(), chosen.template(), wx, chosenAnchorY, wz, mirror, turns);
            // Claimed cells make later templates that would overlap them fail.
            recordTemplateExtOccupied(chosen.template(), wx, chosenAnchorY, wz, turns, occupiedExtCells);
            placedWallSpots.add(new int[]{wx, chosenAnchorY, wz});
        }
    }

    /**
     * Compares X and Z by the larger axis distance, only for spots within 2 in Y.
     */
    private static boolean isNearPlacedWallSpot(List<int[]> spots, int x, int y, int z, int dist) {
        for (var s : spots) {
            if (Math.abs(s[1] - y) > 2) continue;
            if (Math.abs(s[0] - x) <= dist && Math.abs(s[2] - z) <= dist) return true;
        }
        return false;
    }

    /**
     * Resolve the anchor Y for a template placed against an exterior wall.
     * {@code yBase} is the default anchor. Ground-standing templates are only
     * allowed on level 0 and, when terrain is known, must sit on flat terrain
     * within 1 of {@code yBase}. Returns {@link Integer#MIN_VALUE} when the
     * template doesn't fit at this spot.
     */
    private int resolveExteriorWallAnchorY(SpaceMarkerTemplate tmpl, int wx, int yBase,
                                            int wz, int outDx, int outDz, int turns,
                                            int lvl, Set<Long> occupiedExtCells) {
        List<SpaceMarkerTemplate.BlockEntry> real = tmpl.transformedBlocks(net.minecraft.world.level.block.Mirror.NONE, turns);
        if (real.isEmpty()) return Integer.MIN_VALUE;
        List<SpaceMarkerTemplate.Marker> markers = tmpl.transformedMarkers(net.minecraft.world.level.block.Mirror.NONE, turns);

        int pivotX = 0, pivotY = 0, pivotZ = 0;
        if (!markers.isEmpty()) {
            pivotX = markers.getFirst().x();
            pivotY = markers.getFirst().y();
            pivotZ = markers.getFirst().z();
        }

        // Wall-hung = every block lies above the pivot row.
        // Ground-standing details reject any L1+ spot.
        int minBlockY = Integer.MAX_VALUE;
        for (var b : real) if (b.y() < minBlockY) minBlockY = b.y();
        // Wall-hung means the lowest block is above the first marker's Y; with no markers the
        // pivot Y is 0.
        boolean wallHungOnly = minBlockY > pivotY;
        if (lvl > 0 && !wallHungOnly) return Integer.MIN_VALUE;

        int offsetX = wx - pivotX;
        int offsetZ = wz - pivotZ;
        int anchorY = yBase;
        if (!wallHungOnly && c.terrain() != null) {
            // Ground-standing: every block column must sample the same
            // finite terrain height.
            int minAir = Integer.MAX_VALUE, maxAir = Integer.MIN_VALUE;
            for (var b : real) {
                double sampled = c.terrain().height(offsetX + b.x() + 0.5, offsetZ + b.z() + 0.5);
                if (Double.isNaN(sampled) || !Double.isFinite(sampled)) return Integer.MIN_VALUE;
                int ay = (int) Math.floor(sampled);
                if (ay < minAir) minAir = ay;
                if (ay > maxAir) maxAir = ay;
            }
            if (maxAir != minAir) return Integer.MIN_VALUE;
            // Bias anchorY so the lowest block sits at `minAir`; reject
            // if that drifts more than 1 from yBase.
            int alignedY = minAir - (minBlockY - pivotY);
            if (Math.abs(alignedY - yBase) > 1) return Integer.MIN_VALUE;
            anchorY = alignedY;
        }
        int offsetY = anchorY - pivotY;

        for (var m : markers) {
            if (m.kind() != SpaceMarkerBlock.Kind.WALL) continue;
            int mx = offsetX + m.x(), my = offsetY + m.y(), mz = offsetZ + m.z();
            // Every wall marker must face open space and be more than 2 away from doors and
            // windows.
            if (!isWallExposed(mx + outDx * 1.5, my + 0.5, mz + outDz * 1.5, false)) return Integer.MIN_VALUE;
            if (isNearAnyPortal(mx, mz, 2)) return Integer.MIN_VALUE;
        }

        // Every block must be exposed, clear of door and window openings and
        // not overlap an earlier placement.
        for (var b : real) {
            int bx = offsetX + b.x(), by = offsetY + b.y(), bz = offsetZ + b.z();
            // Each block must be in open space, more than 1 from any door or window, and off every
            // claimed cell.
            if (!isWallExposed(bx + 0.5, by + 0.5, bz + 0.5, false)) return Integer.MIN_VALUE;
            if (isNearAnyPortal(bx, bz, 1)) return Integer.MIN_VALUE;
            if (occupiedExtCells.contains(net.minecraft.core.BlockPos.asLong(bx, by, bz)))
                return Integer.MIN_VALUE;
        }
        return anchorY;
    }

    /**
     * Mark every world cell a wall-facing template occupies into {@code occupied},
     * so subsequent placements that would collide with those cells get rejected.
     */
    private static void recordTemplateExtOccupied(SpaceMarkerTemplate tmpl, int anchorX,
                                                   int anchorY, int anchorZ, int turns,
                                                   Set<Long> occupied) {
        List<SpaceMarkerTemplate.BlockEntry> real = tmpl.transformedBlocks(net.minecraft.world.level.block.Mirror.NONE, turns);
        int pivotX = 0, pivotY = 0, pivotZ = 0;
        List<SpaceMarkerTemplate.Marker> markers = tmpl.transformedMarkers(net.minecraft.world.level.block.Mirror.NONE, turns);
        if (!markers.isEmpty()) {
            pivotX = markers.getFirst().x();
            pivotY = markers.getFirst().y();
            pivotZ = markers.getFirst().z();
        }
        int ox = anchorX - pivotX, oy = anchorY - pivotY, oz = anchorZ - pivotZ;
        for (var b : real) {
            occupied.add(net.minecraft.core.BlockPos.asLong(ox + b.x(), oy + b.y(), oz + b.z()));
        }
    }

    /**
     * Checks the doorways and windows of every room on every level, by X and Z only.
     */
    private boolean isNearAnyPortal(int x, int z, int dist) {
        for (RoomInstance room : rooms) {
            for (var d : room.doorways)
                if (Math.abs(d[0] - x) <= dist && Math.abs(d[2] - z) <= dist) return true;
            for (var w : room.windows)
                if (Math.abs(w[0] - x) <= dist && Math.abs(w[2] - z) <= dist) return true;
        }
        return false;
    }

    /**
     * Place pool templates at spots around the main mass and emit bush
     * shapes per {@code shapes:} entry as separate slots.
     */
    private void furnishExteriorGarden(SdfBuilding.GardenSpec garden) {
        // The garden surrounds the first declared mass.
        ResolveContext gc = c.sub("exterior_garden");
        double radius = Math.max(2.0, garden.radius().resolveConstant(gc.sub("radius")));
        if (masses.isEmpty()) return;
        // Garden surrounds the first mass (masses[0]).
        ResolvedMass main = masses.getFirst();

        // Ground floor Y the garden templates align to; 0 without a ground story.
        StoryBounds ground = stories.get(0);
        int groundFloorBlockY = ground != null ? ground.floorBlockY() : 0;

        // Columns claimed by previously-placed garden templates. Long-encoded
        // XZ world coordinates with Y collapsed to 0.
        Set<Long> occupiedGardenCols = new HashSet<>();

        // Place up to five pool templates at fixed spots around the main mass.
        if (garden.pool().isPresent()) {
            List<SdfBuilding.NamedTemplate> pool = resolveFurnishPool(garden.pool().get(), gc.sub("pool"));
            if (!pool.isEmpty()) {
                // The search box is the mass bounds widened by 3 on the low side and 2 on the high
                // side.
                int xLo = (int) Math.floor(main.cx - main.hw) - 3;
                int xHi = (int) Math.ceil(main.cx + main.hw) + 2;
                int zLo = (int) Math.floor(main.cz - main.hd) - 3;
                int zHi = (int) Math.ceil(main.cz + main.hd) + 2;
                int cx = (int) Math.round(main.cx);
                int cz = (int) Math.round(main.cz);
                // Each spot is {x, z, turns}.
                int[][] spots = {
                        {xLo, cz + 2, 3}, {xHi, cz - 2, 1},
                        {cx - 3, zLo, 0}, {cx + 3, zLo, 0},
                        {cx - 3, zHi + 3, 2}, {cx + 3, zHi + 3, 2},
                        {xLo, cz - 3, 3}, {xHi, cz + 3, 1},
                        {xLo - 2, cz, 3}, {xHi + 2, cz, 1},
                        {cx, zLo - 2, 0},
                        {xLo, zLo, 0},
                        {xHi, zHi + 2, 2}
                };
                // Random start offsets into the spots and the pool vary which spots and templates
                // are tried first.
                int spotOffset = (int) Math.floor(gc.random("spot_offset") * spots.length);
                int poolOffset = (int) Math.floor(gc.random("pool_offset") * pool.size());
                int placed = 0;
                final int maxGardenProps = 5;

                for (int i = 0; i < spots.length && placed < maxGardenProps; i++) {
                    int[] spot = spots[(spotOffset + i) % spots.length];
                    int gx = spot[0], gz = spot[1], turns = spot[2];
                    // A spot must lie clear of attachments by 3 and of masses by 1.5, and more
                    // than 3 from doors and windows.
                    if (!isGardenLocationClear(gx + 0.5, gz + 0.5, 3.0)) continue;
                    if (isNearAnyPortal(gx, gz, 3)) continue;

                    // Walk the pool; the first candidate that produces a collision-free
                    // ground-aligned anchor wins.
                    SdfBuilding.NamedTemplate chosen = null;
                    int anchorY = Integer.MIN_VALUE;
                    for (int p = 0; p < pool.size(); p++) {
                        // The starting pool entry advances with each placed template.
                        SdfBuilding.NamedTemplate candTmpl = pool.get((poolOffset + placed + p) % pool.size());
                        int yCandidate = resolveGardenTemplateAnchorY(candTmpl.template(),
                                gx, gz, turns, 2.5, groundFloorBlockY, occupiedGardenCols);
                        if (yCandidate != Integer.MIN_VALUE) {
                            chosen = candTmpl;
                            anchorY = yCandidate;
                            break;
                        }
                    }
                    if (chosen == null) continue;
                    emitTemplateBlocks(chosen.name(), chosen.template(), gx, anchorY, gz,
                            net.minecraft.world.level.block.Mirror.NONE, turns);
                    recordGardenOccupiedCols(chosen.template(), gx, gz, turns, occupiedGardenCols);
                    placed++;
                }
            }
        }

        // Emit each `shapes:` entry as its own bush cluster. Each entry resolves
        // its own `count:` keyed on its index. Candidate ground positions skip
        // portal cells, attachment-mass footprints, masses and columns taken by
        // garden templates.
        for (int i = 0; i < garden.shapes().size(); i++) {
            SdfBuilding.GardenShapeSpec gs = garden.shapes().get(i);
            ResolveContext sc = gc.sub("shape:" + i);
            // Each shape entry resolves its own count.
            int count = gs.resolveCount(sc);
            // Look up the bush shape we'll stamp at each position.
            SdfShape bushShape = c.findShape(gs.shape());
            for (int k = 0; k < count; k++) {
                ResolveContext kc = sc.sub("inst:" + k);
                double bx = 0, bz = 0;
                boolean foundSpot = false;
                for (int retry = 0; retry < 4; retry++) {
                    ResolveContext rc = retry == 0 ? kc : kc.sub("retry:" + retry);
                    // Instances spread evenly by angle, with random jitter of up to 0.6 of a
                    // sector; each retry shifts the angle by 0.35 of a sector.
                    double angle = (k + retry * 0.35 + rc.random("a") * 0.6)
                            * (2 * Math.PI / Math.max(1, count));
                    // The distance beyond the mass edge ranges from 1.5 to radius + 0.5.
                    double dist = 1.5 + rc.random("d") * (radius - 1.0);
                    // The distance is added to the half extents, so the ring follows the mass's
                    // proportions.
                    double candX = main.cx + Math.cos(angle) * (main.hw + dist);
                    double candZ = main.cz + Math.sin(angle) * (main.hd + dist);
                    // Keep a 2.5 margin around attachment footprints.
                    if (!isGardenLocationClear(candX, candZ, 2.5)) continue;
                    if (isNearAnyPortal((int) Math.round(candX), (int) Math.round(candZ), 2)) continue;
                    // Skip if a garden template already occupies this column.
                    if (occupiedGardenCols.contains(net.minecraft.core.BlockPos.asLong(
                            (int) Math.floor(candX), 0, (int) Math.floor(candZ)))) continue;
                    bx = candX;
                    bz = candZ;
                    foundSpot = true;
                    break;
                }
                // After four failed tries the instance is dropped.
                if (!foundSpot) continue;
                // Resolve the bush shape in the instance context, or fall back
                // to a foliage sphere when the shape is unknown.
                BNode localBush;
                if (bushShape != null) {
                    // The bush shape resolves with no parameters or role overrides.
                    localBush = bushShape.root().resolve(kc.enterShape(bushShape, Map.of(), Map.of(), "bush"));
                } else {
                    int foliageRole = c.role("foliage");
                    localBush = new BTransform(Affine.translation(0, 1, 0), sphere(1.5, foliageRole));
                }
                // Without terrain, or where it returns NaN or infinity, the bush stands at y 0.
                double gy = 0.0;
                if (c.terrain() != null) {
                    double th = c.terrain().height(bx, bz);
                    if (!Double.isNaN(th) && Double.isFinite(th)) gy = th;
                }
                BNode placedBush = new BTransform(Affine.translation(bx, gy, bz), localBush);
                // 7 matches the slot number of non-chimney shape attachments.
                slots.add(new BGroup.Slot(placedBush, null, 7, -1));
            }
        }
    }

    /**
     * Check whether {@code (wx, wz)} is outside every attachment-mass footprint
     * (expanded by {@code attachmentMargin}) and outside every mass expanded by 1.5.
     */
    private boolean isGardenLocationClear(double wx, double wz, double attachmentMargin) {
        for (Aabb box : shapeAttachmentBoxes) {
            if (wx >= box.minX() - attachmentMargin && wx <= box.maxX() + attachmentMargin
                    && wz >= box.minZ() - attachmentMargin && wz <= box.maxZ() + attachmentMargin) return false;
        }
        for (ResolvedMass m : masses) {
            // Reject spots within 1.5 of any mass.
            if (m.contains2D(wx, wz, -1.5)) return false;
        }
        return true;
    }

    /**
     * Anchor Y for a garden template. When terrain is known, all block columns
     * must share one terrain height within 3 of {@code groundFloorBlockY};
     * otherwise the template anchors at {@code groundFloorBlockY}. Anything
     * overlapping a portal, attachment, or previously-placed garden template
     * rejects with {@link Integer#MIN_VALUE}.
     */
    private int resolveGardenTemplateAnchorY(SpaceMarkerTemplate tmpl, int anchorX, int anchorZ,
                                              int turns, double attachmentMargin,
                                              int groundFloorBlockY, Set<Long> occupiedCols) {
        List<SpaceMarkerTemplate.BlockEntry> real = tmpl.transformedBlocks(net.minecraft.world.level.block.Mirror.NONE, turns);
        if (real.isEmpty()) return Integer.MIN_VALUE;

        int pivotX = 0, pivotY = 0, pivotZ = 0;
        List<SpaceMarkerTemplate.Marker> markers = tmpl.transformedMarkers(net.minecraft.world.level.block.Mirror.NONE, turns);
        if (!markers.isEmpty()) {
            pivotX = markers.getFirst().x();
            pivotY = markers.getFirst().y();
            pivotZ = markers.getFirst().z();
        }
        int minBlockY = Integer.MAX_VALUE;
        for (var b : real) if (b.y() < minBlockY) minBlockY = b.y();

        int offsetX = anchorX - pivotX;
        int offsetZ = anchorZ - pivotZ;

        // Check every block column for clearance, portals and occupancy, and
        // track the solid terrain top below it.
        int minSolidTop = Integer.MAX_VALUE;
        int maxSolidTop = Integer.MIN_VALUE;
        for (var b : real) {
            int wx = offsetX + b.x(), wz = offsetZ + b.z();
            if (!isGardenLocationClear(wx + 0.5, wz + 0.5, attachmentMargin))
                return Integer.MIN_VALUE;
            if (isNearAnyPortal(wx, wz, 2)) return Integer.MIN_VALUE;
            // Reject if a previous garden template already occupies this column
            // (check at +/-1 grid covers both the cell itself and 8-neighbours).
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if (occupiedCols.contains(net.minecraft.core.BlockPos.asLong(wx + dx, 0, wz + dz)))
                    return Integer.MIN_VALUE;
            }
            if (c.terrain() != null) {
                double sampled = c.terrain().height(wx + 0.5, wz + 0.5);
                if (Double.isNaN(sampled) || !Double.isFinite(sampled)) return Integer.MIN_VALUE;
                // The solid top is one below the floored terrain height.
                int solidTopY = (int) Math.floor(sampled) - 1;
                if (solidTopY < minSolidTop) minSolidTop = solidTopY;
                if (solidTopY > maxSolidTop) maxSolidTop = solidTopY;
            }
        }
        // No terrain sampler: anchor at the ground floor block.
        if (minSolidTop == Integer.MAX_VALUE) return groundFloorBlockY;   // no sampler
        if (maxSolidTop != minSolidTop) return Integer.MIN_VALUE;
        if (Math.abs(minSolidTop - groundFloorBlockY) > 3) return Integer.MIN_VALUE;
        // Templates with a FLOOR marker anchor on the solid top; others are
        // lifted so their lowest block sits just above it.
        if (tmpl.hasMarker(SpaceMarkerBlock.Kind.FLOOR)) {
            return minSolidTop;
        } else {
            // Example: solid top 63, minBlockY 0 and pivotY 1 give anchor 65, which puts the
            // lowest block at 64, one above the solid top.
            return minSolidTop + 1 - minBlockY + pivotY;
        }
    }

    /**
     * Mark every world column a garden template occupies into the running
     * occupancy set, collapsed to Y=0.
     */
    private static void recordGardenOccupiedCols(SpaceMarkerTemplate tmpl, int anchorX,
                                                  int anchorZ, int turns,
                                                  Set<Long> occupiedCols) {
        List<SpaceMarkerTemplate.BlockEntry> real = tmpl.transformedBlocks(net.minecraft.world.level.block.Mirror.NONE, turns);
        int pivotX = 0, pivotZ = 0;
        List<SpaceMarkerTemplate.Marker> markers = tmpl.transformedMarkers(net.minecraft.world.level.block.Mirror.NONE, turns);
        if (!markers.isEmpty()) {
            pivotX = markers.getFirst().x();
            pivotZ = markers.getFirst().z();
        }
        int ox = anchorX - pivotX, oz = anchorZ - pivotZ;
        // Y is collapsed to 0, so the set holds columns.
        for (var b : real)
            occupiedCols.add(net.minecraft.core.BlockPos.asLong(ox + b.x(), 0, oz + b.z()));
    }
}
