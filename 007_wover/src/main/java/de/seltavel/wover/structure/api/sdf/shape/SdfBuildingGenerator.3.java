package de.seltavel.wover.structure.api.sdf.shape;
import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BDifference;
import de.seltavel.wunderlib.math.sdf.BFoot;
import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BIntersect;
import de.seltavel.wunderlib.math.sdf.BLabel;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BRoof;
import de.seltavel.wunderlib.math.sdf.BTransform;
import de.seltavel.wunderlib.math.sdf.Profile;
import de.seltavel.wunderlib.math.sdf.Taper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a building spec into SDF slots, room instances and partition records by filling the lists
 * below. Masses are read from masses, so that list must be filled before any build or subdivide
 * step runs.
 */
final class SdfBuildingGenerator {

    // ----------------------------- generation state -----------------------------
    private final ResolveContext c;
    private final SdfBuilding spec;

    private final double wallThickness;
    private final int wallRole;
    private final int floorRole;
    private final int roofRole;

    /**
     * A TreeMap, so stories are walked in ascending level order.
     */
    private final Map<Integer, StoryBounds> stories = new TreeMap<>();
    private final List<ResolvedMass> masses = new ArrayList<>();
    private final List<BGroup.Slot> slots = new ArrayList<>();
    private final List<RoomInstance> rooms = new ArrayList<>();
    private final List<PartitionWall> partitions = new ArrayList<>();
    private final List<PartitionSplit> partitionSplits = new ArrayList<>();
    private final List<RoomTypeInfo> roomTypes = new ArrayList<>();

    /** Floor/ceiling extent of a story. */
    record StoryBounds(int level, double y0, double y1, double height, Optional<SdfBuilding.StairSpec> stairs) {

        int floorBlockY() {
            return (int) Math.floor(y0);
        }

        int ceilBlockY() {
            return (int) Math.floor(y1);
        }
    }

    /** A resolved massing block. */
    record ResolvedMass(
            String name, double cx, double cz, double hw, double hd,
            BRoof.Footprint footprint,
            Set<Integer> levels, int minLevel, int maxLevel,
            double minY, double maxY,
            SdfBuilding.WallStyleSpec wallStyle,
            SdfBuilding.UndersideSpec underside,
            Optional<SdfRoof> roof,
            boolean isAttachment,
            @Nullable ResolvedMass parent
    ) {
        /**
         * Both half-extents are clamped to at least 0.5, so a large inset never gives a zero or
         * negative extent. For example, hw = 3 with inset = 4 gives ex = 0.5. The small tolerance
         * keeps points exactly on the edge inside.
         */
        boolean contains2D(double x, double z, double inset) {
            double ex = Math.max(0.5, hw - inset);
            double ez = Math.max(0.5, hd - inset);
            double dx = x - cx;
            double dz = z - cz;
            if (footprint == BRoof.Footprint.RECT) {
                return Math.abs(dx) <= ex + 1.0e-6 && Math.abs(dz) <= ez + 1.0e-6;
            }
            // Non-rectangular footprints are tested as an axis-aligned ellipse with semi-axes ex
            // and ez.
            return dx * dx / (ex * ex) + dz * dz / (ez * ez) <= 1.000001;
        }

        public @Nullable ResolvedMass parent() {
            return parent;
        }
    }

    /** A resolved room type. */
    record RoomTypeInfo(
            int index, String name, SdfBuilding.RoomTypeSpec spec,
            double weight, int minW, int minD, int maxW, int maxD,
            double aspectMin, double aspectMax, double lighting
    ) {
    }

    /** A partition wall between two adjacent rooms on a level. */
    record PartitionWall(
            int level, RoomInstance roomA, RoomInstance roomB,
            boolean alongX, int coord, int start, int end
    ) {
        /**
         * Both ends are inclusive, so start = 2 and end = 5 gives length 4.
         */
        int length() {
            return end - start + 1;
        }
    }

    /** A split line inside a mass, with the room used to label it. */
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
     * Builds an open colonnade: a one-block floor slab, a hollow top beam ring, pillars along the
     * footprint edge, and an optional roof. Spacing is at least 2 and pillar radius is at least
     * 0.4.
     */
    private void buildColonnadeMass(ResolveContext mc, ResolvedMass m) {
        int pRole = c.role(m.wallStyle.role());
        double spacing = Math.max(2.0, m.wallStyle.spacing().resolveConstant(mc.sub("spacing")));
        double pRadius = Math.max(0.4, m.wallStyle.pillarRadius().resolveConstant(mc.sub("radius")));

        // Floor slab at minY
        BNode floorSlab = createMassVolume(m,
                m.minY,
                m.minY + 1.0,
                floorRole);
        slots.add(new BGroup.Slot(
                new BLabel(floorSlab, Optional.empty(), Optional.of(m.minLevel),
                        Optional.empty(), Optional.empty(), Optional.of(m.minY)), null, 3, -1));

        // Entablature at top
        BNode outerBeam = createMassVolume(m,
                m.maxY - 1.0,
                m.maxY,
                wallRole);
        // The inner cutter reaches 0.5 below and above the beam, so the difference leaves no thin
        // skin at the beam's top or bottom face.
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
        // Pillars stand between the slab and the beam, so they are only built when more than two
        // blocks of height remain.
        if (py1 > py0) {
            double pcy = (py0 + py1) * 0.5;
            double phy = (py1 - py0) * 0.5;

            double xMin = m.cx - m.hw + pRadius;
            double xMax = m.cx + m.hw - pRadius;
            double zMin = m.cz - m.hd + pRadius;
            double zMax = m.cz + m.hd - pRadius;

            // The count is at least 1, so the division below never divides by zero. For example, a
            // span of 10 with spacing 4 gives round(2.5) = 3, so 4 pillars stand along each long
            // edge.
            int nx = Math.max(1, (int) Math.round((xMax - xMin) / spacing));
            int nz = Math.max(1, (int) Math.round((zMax - zMin) / spacing));

            // Front/back columns
            for (int ix = 0; ix <= nx; ix++) {
                double px = xMin + (xMax - xMin) * ((double) ix / nx);
                for (double pz : new double[]{zMin, zMax}) {
                    // No pillar is placed where a non-colonnade mass occupies the same spot in
                    // plan.
                    if (!isInsideOtherSolidMass(px, pz, m)) {
                        BNode pillar = new BTransform(Affine.translation(px, pcy, pz),
                                cylinder(pRadius, phy, pRole));
                        slots.add(new BGroup.Slot(
                                new BLabel(pillar, Optional.empty(), Optional.of(m.minLevel),
                                        Optional.empty(), Optional.empty(), Optional.of(m.minY)), null, 5, -1));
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
                                        Optional.empty(), Optional.empty(), Optional.of(m.minY)), null, 5, -1));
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
        // The shell spans the full footprint width and depth and sits on the mass top at maxY.
        int rRole = roofSpec.resolveShellRole(rc, spec.roofRole());
        BRoof roofShell = roofSpec.resolveRoof(rc, m.hw * 2.0, m.hd * 2.0, m.footprint, rRole, -1);
        BNode placedShell0 = new BTransform(
                Affine.translation(m.cx, m.maxY, m.cz), roofShell);

        List<BNode> cutters = new ArrayList<>();
        for (ResolvedMass other : masses) {
            if (other == m) continue;
            // Only masses whose top is more than 0.5 above this roof can pierce it. The coarse box
            // test allows 3 blocks of slack.
            if (other.maxY <= m.maxY + 0.5) continue;
            // Quick AABB overlap.
            if (Math.abs(other.cx - m.cx) > other.hw + m.hw + 3.0) continue;
            if (Math.abs(other.cz - m.cz) > other.hd + m.hd + 3.0) continue;
            // Each cutter runs from just under the roof base to 2.5 above the other mass's top, so
            // the roof is removed wherever that mass rises through it.
            cutters.add(createMassVolume(other,
                    m.maxY - 0.5,
                    other.maxY + 2.5,
                    roofRole));
        }
        // A difference node is only created when at least one cutter exists.
        BNode placedShell = cutters.isEmpty()
                ? placedShell0
                : new BDifference(placedShell0, cutters, 0.0);
        slots.add(new BGroup.Slot(
                new BLabel(placedShell, Optional.empty(), Optional.of(m.maxLevel),
                        Optional.empty(), Optional.empty(), Optional.empty()), null, 7, -1));
    }

    /**
     * Builds what hangs below a raised mass. The "pillars" type sinks a footing to the ground.
     * Every other type builds stepped rings that shrink downward.
     */
    private void buildUnderside(ResolveContext uc, ResolvedMass m) {
        String uType = m.underside.type().toLowerCase(Locale.ROOT);
        int uRole = m.underside.role().map(c::role).orElse(wallRole);
        // With no explicit height, the default is min(minY, max(3, min(hw, hd))). For example,
        // minY = 10, hw = 5 and hd = 4 gives 4.
        int steps = (int) Math.round(m.underside.height().map(h -> h.resolveConstant(uc.sub("h")))
                .orElse(Math.min(m.minY, Math.max(3.0, Math.min(m.hw, m.hd)))));

        if ("pillars".equals(uType)) {
            // Pillars default to the "pillar" role, not to the wall role used by the other
            // underside types.
            int pRole = m.underside.role().map(c::role).orElseGet(() -> c.role("pillar"));
            // Sink base to ground
            BNode baseShape = createMassVolume(m, m.minY, m.minY + 1.0, pRole);
            BFoot foot = new BFoot(baseShape, m.minY + 0.5, 0.0, 0.0, 4.0, Profile.LINEAR, 0.0, null, 1.0,
                    Math.max(2.0, m.minY + 8.0), Taper.DEFAULT, 0);
            slots.add(new BGroup.Slot(foot, null, 5, -1));
            return;
        }

        // Stepped underside, split into four labeled quadrants per step
        int numSteps = "corbel".equals(uType) ? Math.min(2, Math.max(1, steps)) : Math.max(2, steps);
        for (int s = 0; s < numSteps; s++) {
            double yTop = m.minY - s;
            double yBot = yTop - 1.0;

            // Each step below shrinks linearly. With 4 steps and hw = 8, the half-widths are 8, 6,
            // 4 and 2. Results are never below 1.
            double frac = (double) (numSteps - s) / numSteps;
            double curHw = Math.max(1.0, m.hw * frac);
            double curHd = Math.max(1.0, m.hd * frac);

            BNode ring = createMassVolume(
                    m.cx, m.cz, curHw, curHd, m.footprint,
                    yBot, yTop, uRole);

            // R exceeds the ring's larger half-extent by 2, so each half-plane box fully covers
            // its side of the ring. The first entry of each quad row is the label direction, and
            // the other two give the side as an x/z sign.
            double R = Math.max(curHw, curHd) + 2.0;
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
                // The underside is labeled one level below the mass's lowest level.
                BNode labeled = new BLabel(sector, Optional.of(dir), Optional.of(m.minLevel - 1),
                        Optional.empty(), Optional.empty(), Optional.empty());
                slots.add(new BGroup.Slot(labeled, null, 5, -1));
            }
        }
    }

    private boolean isInsideOtherSolidMass(double x, double z, ResolvedMass exclude) {
        for (ResolvedMass other : masses) {
            if (other == exclude) continue;
            // Colonnades never count as solid, so pillars of one colonnade may overlap another.
            if (other.wallStyle.isColonnade()) continue;
            if (other.contains2D(x, z, 0.0)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Interior subdivision
    // ---------------------------------------------------------------------

    private void resolveRoomTypes() {
        // Type indices follow the floorplan map's iteration order.
        if (spec.floorplan().isPresent() && !spec.floorplan().get().roomTypes().isEmpty()) {
            int idx = 0;
            for (var e : spec.floorplan().get().roomTypes().entrySet()) {
                String name = e.getKey();
                SdfBuilding.RoomTypeSpec rt = e.getValue();
                ResolveContext rc = c.sub("room_type:" + name);
                double weight = Math.max(0.0, rt.weight().resolveConstant(rc.sub("weight")));

                // Sizes default to 3x3 minimum and 64x64 maximum. Minimums are never below 2, and
                // each maximum is never below its minimum.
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

                // aspectMin is at least 0.5, aspectMax is never below aspectMin, and lighting is
                // clamped to [0, 1].
                double aspectMin = Math.max(0.5, rt.aspectMin().resolveConstant(rc.sub("aspect_min")));
                double aspectMax = Math.max(aspectMin, rt.aspectMax().resolveConstant(rc.sub("aspect_max")));
                double lighting = Math.max(0.0, Math.min(1.0, rt.lighting().resolveConstant(rc.sub("lighting"))));

                roomTypes.add(new RoomTypeInfo(idx++, name, rt, weight,
                        minW, minD, maxW, maxD, aspectMin, aspectMax, lighting));
            }
        }
        // With no floorplan types there is always a single "main" type, so later lookups never see
        // an empty list.
        if (roomTypes.isEmpty()) {
            SdfBuilding.RoomTypeSpec defSpec = new SdfBuilding.RoomTypeSpec(
                    Optional.empty(), List.of(), List.of(), true, NumberValue.ONE, Optional.empty(), Optional.empty(),
                    NumberValue.constant(4.0), NumberValue.ONE, NumberValue.constant(0.5),
                    Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
            roomTypes.add(new RoomTypeInfo(0, "main", defSpec, 1.0, 3, 3, 64, 64, 1.0, 4.0, 0.5));
        }
    }

    /**
     * Colonnade masses get no rooms. Each other mass is subdivided on every story level it covers.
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
        // These are the integer interior cells inside the walls. The epsilon keeps a boundary that
        // lands exactly on an integer out of the room. For example, cx = 0, hw = 5 and wall
        // thickness 1 gives minX = -4 and maxX = 3, which is 8 cells.
        int minX = (int) Math.ceil(m.cx - m.hw + wallThickness);
        int maxX = (int) Math.floor(m.cx + m.hw - wallThickness - 1.0e-6);
        int minZ = (int) Math.ceil(m.cz - m.hd + wallThickness);
        int maxZ = (int) Math.floor(m.cz + m.hd - wallThickness - 1.0e-6);
        // A mass too thin to have any interior gets no room on this level.
        if (minX > maxX || minZ > maxZ) return;

        List<RoomTypeInfo> eligible = eligibleRoomTypes(m.name, lvl);
        ResolveContext lc = c.sub("subdivide:" + m.name + ":L" + lvl);

        // Carve the usable interior of a rectangular mass into several rooms separated by
        // one-block partition lines, then record the partitions between adjacent rooms.
        if (m.footprint == BRoof.Footprint.RECT && eligible.size() > 1) {
            // The ground floor gets up to 3 rooms and upper floors up to 2, never more than the
            // number of eligible types.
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
                    // Only rectangles whose longer side is at least 7 can be split. The largest
                    // one wins, and on a tie the earliest one wins.
                    if (maxDim >= 7 && maxDim > bestSpan) {
                        bestSpan = maxDim;
                        bestIdx = i;
                    }
                }
                if (bestIdx < 0) break;
                int[] r = rects.remove(bestIdx);
                int rw = r[1] - r[0] + 1;
                int rd = r[3] - r[2] + 1;
                // The longer side is cut, and a square is cut across Z. The split line itself
                // becomes the partition row and belongs to neither room.
                boolean splitAlongX = rd >= rw;
                double u = lc.random("split:" + splitStep);
                if (splitAlongX) {
                    // Each side keeps at least 3 cells. For example, Z from 0 to 6 allows only
                    // splitZ = 3, which gives rooms 0..2 and 4..6.
                    int minSplitZ = r[2] + 3;
                    int maxSplitZ = r[3] - 3;
                    if (minSplitZ > maxSplitZ) {
                        rects.add(r);
                        break;
                    }
                    int splitZ = minSplitZ + (int) Math.floor(u * (maxSplitZ - minSplitZ + 1));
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
                // This type is only temporary. Every room is reassigned below, either to the
                // entrance type or by pickRoomType.
                RoomTypeInfo placeholder = eligible.getFirst();
                RoomInstance ri = new RoomInstance(rooms.size(), lvl, m,
                        r[0], r[1], r[2], r[3], sb, placeholder);
                rooms.add(ri);
                massRooms.add(ri);
            }

            // On level 0, if an entrance type is eligible, the room whose center is closest to the
            // preferred entrance point gets it.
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

            List<RoomTypeInfo> nonEntrance = eligible.stream()
                    .filter(rt -> !rt.spec.entrance())
                    .toList();
            // Other rooms draw from non-entrance types, falling back to all eligible types when
            // only entrance types exist.
            List<RoomTypeInfo> poolForOthers = nonEntrance.isEmpty() ? eligible : nonEntrance;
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

            for (int i = 0; i < massRooms.size(); i++) {
                for (int j = i + 1; j < massRooms.size(); j++) {
                    RoomInstance a = massRooms.get(i);
                    RoomInstance b = massRooms.get(j);

                    // Rooms separated by a one-block line differ by exactly 2. For example, a.maxZ
                    // = 2 and b.minZ = 4 put the wall at Z = 3. The wall spans only the overlap on
                    // the other axis.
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
     * Returns the x/z of the first socket that has no jigsaw or a fixed jigsaw position. Sockets
     * whose position lookup throws are skipped. With none found, the target is far toward +Z at
     * (0, 100).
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
     * Filtering is relaxed in three stages: first level and mass must match, then level only, then
     * all types. Since roomTypes is never empty after resolveRoomTypes, the result is never empty.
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
     * Delegates with an empty set of already-used types.
     */
    private RoomTypeInfo pickRoomType(ResolveContext ctx, List<RoomTypeInfo> candidates,
                                      int w, int d, boolean preferEntrance) {
        return pickRoomType(ctx, candidates, w, d, preferEntrance, Set.of());
    }

}
