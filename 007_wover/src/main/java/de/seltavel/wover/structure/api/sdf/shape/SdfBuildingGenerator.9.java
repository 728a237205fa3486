package de.seltavel.wover.structure.api.sdf.shape;

import de.seltavel.wover.structure.api.markers.SpaceMarkerBlock;
import de.seltavel.wover.structure.impl.markers.SpaceMarkerTemplate;
import de.seltavel.wunderlib.math.sdf.Aabb;
import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BRoof;
import de.seltavel.wunderlib.math.sdf.BTransform;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;

import org.jetbrains.annotations.Nullable;

final class SdfBuildingGenerator {

    private final ResolveContext c;
    private final Map<Integer, StoryBounds> stories = new TreeMap<>();
    private final List<ResolvedMass> masses = new ArrayList<>();
    private final List<Aabb> shapeAttachmentBoxes = new ArrayList<>();
    private final List<BGroup.Slot> slots = new ArrayList<>();
    private final List<RoomInstance> rooms = new ArrayList<>();

    /*
     * Per-level Y-bounds. Level 0 is ground.
     */
    record StoryBounds(int level, double y0, double y1, double height, Optional<SdfBuilding.StairSpec> stairs) {
        /**
         * Math.floor rather than a cast, so negative heights round down. Example: y0=-0.5 gives
         * -1.
         */
        int floorBlockY() { return (int) Math.floor(y0); }
        int ceilBlockY() { return (int) Math.floor(y1); }
    }

    /*
     * Resolved geometry for one `mass`: position, half-extents, footprint
     * and the levels it spans.
     */
    record ResolvedMass(
            String name,
            double cx, double cz,
            double hw, double hd,                    // half-extents in X / Z
            BRoof.Footprint footprint,
            Set<Integer> levels,
            int minLevel, int maxLevel,
            double minY, double maxY,
            SdfBuilding.WallStyleSpec wallStyle,
            SdfBuilding.UndersideSpec underside,
            Optional<SdfRoof> roof,
            boolean isAttachment,
            /** Parent mass, or null for top-level masses. */
            @Nullable ResolvedMass parent
    ) {
        /**
         * A negative inset grows the shape. Example: hw=3 with inset -1.5 gives ex=4.5. The 0.5
         * floor keeps the ellipse divisors non-zero when the inset exceeds the half-extent.
         */
        boolean contains2D(double x, double z, double inset) {
            double ex = Math.max(0.5, hw - inset);
            double ez = Math.max(0.5, hd - inset);
            double dx = x - cx;
            double dz = z - cz;
            // The 1e-6 tolerances count points exactly on the edge as inside.
            if (footprint == BRoof.Footprint.RECT) return Math.abs(dx) <= ex + 1e-6 && Math.abs(dz) <= ez + 1e-6;
            return (dx * dx) / (ex * ex) + (dz * dz) / (ez * ez) <= 1.000001;
        }
    }

    /**
     * Does the cell at world {@code (x, y, z)} qualify as a wall of {@code room}?
     * The cell must lie strictly between the story's floor and ceiling, outside
     * every room of the same level and next to one of {@code room}'s cells.
     * Doorways (and their neighbours) and window markers always carve openings.
     */
    private boolean isRoomWallCell(RoomInstance room, int x, int y, int z) {
        // The floor and ceiling block rows themselves are never walls.
        if (y <= room.story.floorBlockY() || y >= room.story.ceilBlockY()) return false;
        if (room.containsCell(x, z)) return false;
        if (room.isStairCell(x, z)) return false;
        if (isRoomWindowCell(room, x, y, z)) return false;
        // A doorway also clears its 8 XZ neighbours, at any height.
        for (var d : room.doorways) if (Math.abs(d[0] - x) <= 1 && Math.abs(d[2] - z) <= 1) return false;
        // Cells inside another room on the same level are never walls.
        for (RoomInstance other : rooms) {
            if (other == room || other.level != room.level) continue;
            if (other.containsCell(x, z)) return false;
        }
        // Only the four edge neighbours count, so cells touching the room only diagonally are not
        // walls.
        return room.containsCell(x + 1, z) || room.containsCell(x - 1, z)
                || room.containsCell(x, z + 1) || room.containsCell(x, z - 1);
    }

    private boolean isRoomWindowCell(RoomInstance room, int x, int y, int z) {
        for (var w : room.windows) {
            // A window opening is two blocks tall, at w[1] and w[1]+1.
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
        for (int lvl : new int[]{0, 1}) {
            StoryBounds sb = stories.get(lvl);
            if (sb == null) continue;
            // Props anchor one block above the story's floor block.
            int yBase = sb.floorBlockY() + 1;
            for (ResolvedMass m : masses) {
                if (m.wallStyle.isColonnade()) continue;
                if (m.footprint != BRoof.Footprint.RECT) continue;
                if (!m.levels.contains(lvl)) continue;
                // These are inclusive block bounds. Example: cx=10, hw=3 gives 7..12; cx=10.5
                // gives 7..13.
                int minX = (int) Math.floor(m.cx - m.hw);
                int maxX = (int) Math.ceil(m.cx + m.hw) - 1;
                int minZ = (int) Math.floor(m.cz - m.hd);
                int maxZ = (int) Math.ceil(m.cz + m.hd) - 1;
                // Corner columns are skipped on every face.
                for (int x = minX + 1; x <= maxX - 1; x++) {
                    // The turns value follows the outward face: -Z is 0, +X is 1, +Z is 2 and -X
                    // is 3.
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
            // The stride of 7 visits every candidate once only when the count is not a multiple of
            // 7; otherwise the walk cycles through a subset and repeats it. The modulo keeps the
            // index in range even when the offset equals the size.
            int idx = (candOffset + i * 7) % candidates.size();
            int[] cand = candidates.get(idx);
            int wx = cand[0], yBase = cand[1], wz = cand[2];
            int outDx = cand[3], outDz = cand[4];
            int turns = cand[5];
            int lvl = cand[6];
            // Spots within 3 blocks in X and Z of an earlier spot, and within 2 in Y, are skipped.
            if (isNearPlacedWallSpot(placedWallSpots, wx, yBase, wz, 3)) continue;
            // The exposure probe sits 1.5 blocks outside the wall, at mid-block height.
            if (!isWallExposed(wx + outDx * 1.5, yBase + 0.5, wz + outDz * 1.5, false)) continue;
            if (isNearAnyPortal(wx, wz, 2)) continue;

            // Try each pool entry starting at a random offset; first that resolves
            // cleanly at this spot wins.
            net.minecraft.world.level.block.Mirror mirror = net.minecraft.world.level.block.Mirror.NONE;
            SdfBuilding.NamedTemplate chosen = null;
            int chosenAnchorY = yBase;
            for (int p = 0; p < pool.size(); p++) {
                // The attempt count shifts the starting template for each spot that passes the
                // early checks, even when nothing fits there, so consecutive spots tend to try
                // different templates first.
                SdfBuilding.NamedTemplate candTmpl = pool.get((poolOffset + attempt + p) % pool.size());
                int resolvedY = resolveExteriorWallAnchorY(
                        candTmpl.template(), wx, yBase, wz, outDx, outDz, turns, lvl, occupiedExtCells);
                if (resolvedY != Integer.MIN_VALUE) { chosen = candTmpl; chosenAnchorY = resolvedY; break; }
            }
            attempt++;
            if (chosen == null) continue;
            emitTemplateBlocks(chosen.name(), chosen.template(), wx, chosenAnchorY, wz, mirror, turns);
            // Occupancy is recorded right after emitting, so the following spots are checked
            // against this placement.
            recordTemplateExtOccupied(chosen.template(), wx, chosenAnchorY, wz, turns, occupiedExtCells);
            placedWallSpots.add(new int[]{wx, chosenAnchorY, wz});
        }
    }

    /**
     * The distance is Chebyshev in XZ; spots more than 2 apart in Y never conflict.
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
        // Mirror NONE and the same turns as emitTemplateBlocks must be used, or the checks would
        // test other cells than the ones that get placed.
        List<SpaceMarkerTemplate.BlockEntry> real = tmpl.transformedBlocks(net.minecraft.world.level.block.Mirror.NONE, turns);
        if (real.isEmpty()) return Integer.MIN_VALUE;
        List<SpaceMarkerTemplate.Marker> markers = tmpl.transformedMarkers(net.minecraft.world.level.block.Mirror.NONE, turns);

        // The pivot is the first marker; a template without markers pivots on its own origin.
        // recordTemplateExtOccupied repeats this rule, so the two must stay in step.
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
        // A template counts as wall-hung only when its lowest block is strictly above the pivot
        // row.
        boolean wallHungOnly = minBlockY > pivotY;
        // On levels above 0, only wall-hung templates are allowed.
        if (lvl > 0 && !wallHungOnly) return Integer.MIN_VALUE;

        int offsetX = wx - pivotX;
        int offsetZ = wz - pivotZ;
        int anchorY = yBase;
        if (!wallHungOnly && c.terrain() != null) {
            // Ground-standing: every block column must sample the same
            // finite terrain height.
            int minAir = Integer.MAX_VALUE, maxAir = Integer.MIN_VALUE;
            for (var b : real) {
                // Terrain is sampled at block-column centres, and every column must floor to the
                // same height.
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
            // WALL markers need open space 1.5 blocks outward and a 2-block gap from portals.
            // Blocks use only a 1-block gap.
            if (!isWallExposed(mx + outDx * 1.5, my + 0.5, mz + outDz * 1.5, false)) return Integer.MIN_VALUE;
            if (isNearAnyPortal(mx, mz, 2)) return Integer.MIN_VALUE;
        }

        // Every block must be exposed, clear of door and window openings and
        // not overlap an earlier placement.
        for (var b : real) {
            int bx = offsetX + b.x(), by = offsetY + b.y(), bz = offsetZ + b.z();
            if (!isWallExposed(bx + 0.5, by + 0.5, bz + 0.5, false)) return Integer.MIN_VALUE;
            if (isNearAnyPortal(bx, bz, 1)) return Integer.MIN_VALUE;
            // Exterior occupancy is tracked per 3D cell, unlike the per-column garden set.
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
        // This uses the same transform and pivot as resolveExteriorWallAnchorY, so the recorded
        // cells match the ones checked there.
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
     * This checks rooms on every level and ignores Y, so a portal on any story blocks the column.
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
        ResolveContext gc = c.sub("exterior_garden");
        // The radius is at least 2, resolved before the empty-masses check.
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
                // These bounds form a ring with 3 free blocks on each side. Example: cx=10, hw=3
                // (blocks 7..12) gives xLo=4 and xHi=15.
                int xLo = (int) Math.floor(main.cx - main.hw) - 3;
                int xHi = (int) Math.ceil(main.cx + main.hw) + 2;
                int zLo = (int) Math.floor(main.cz - main.hd) - 3;
                int zHi = (int) Math.ceil(main.cz + main.hd) + 2;
                int cx = (int) Math.round(main.cx);
                int cz = (int) Math.round(main.cz);
                // Each entry is {x, z, turns}, with turns set by the side faced as in the exterior
                // wall candidates. The order sets which spots are tried first after the random
                // offset.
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
                int spotOffset = (int) Math.floor(gc.random("spot_offset") * spots.length);
                int poolOffset = (int) Math.floor(gc.random("pool_offset") * pool.size());
                int placed = 0;
                final int maxGardenProps = 5;

                for (int i = 0; i < spots.length && placed < maxGardenProps; i++) {
                    int[] spot = spots[(spotOffset + i) % spots.length];
                    int gx = spot[0], gz = spot[1], turns = spot[2];
                    // The spot itself needs a 3.0 margin from attachments; its template blocks
                    // need only 2.5.
                    if (!isGardenLocationClear(gx + 0.5, gz + 0.5, 3.0)) continue;
                    if (isNearAnyPortal(gx, gz, 3)) continue;

                    // Walk the pool; the first candidate that produces a collision-free
                    // ground-aligned anchor wins.
                    SdfBuilding.NamedTemplate chosen = null;
                    int anchorY = Integer.MIN_VALUE;
                    for (int p = 0; p < pool.size(); p++) {
                        // Offsetting by the placed count makes each new prop start from the next
                        // template in the pool.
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
            int count = gs.resolveCount(sc);
            // Look up the bush shape we'll stamp at each position.
            SdfShape bushShape = c.findShape(gs.shape());
            for (int k = 0; k < count; k++) {
                ResolveContext kc = sc.sub("inst:" + k);
                double bx = 0, bz = 0;
                boolean foundSpot = false;
                for (int retry = 0; retry < 4; retry++) {
                    // Retry 0 uses the instance context itself, so a first try that succeeds does
                    // not depend on the retry keys.
                    ResolveContext rc = retry == 0 ? kc : kc.sub("retry:" + retry);
                    // Bush k takes the k-th of count equal angular slots. It is jittered by up to
                    // 0.6 of a slot, plus 0.35 of a slot per retry. Example: count=4 gives slots
                    // of PI/2.
                    double angle = (k + retry * 0.35 + rc.random("a") * 0.6)
                            * (2 * Math.PI / Math.max(1, count));
                    // For a random value in [0,1), the gap from the mass edge lies in [1.5,
                    // radius+0.5).
                    double dist = 1.5 + rc.random("d") * (radius - 1.0);
                    // Scaling X by hw and Z by hd keeps the ring elliptical around oblong masses.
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
                if (!foundSpot) continue;
                // Resolve the bush shape in the instance context, or fall back
                // to a foliage sphere when the shape is unknown.
                BNode localBush;
                if (bushShape != null) {
                    // The shape resolves in the instance context, so each bush may differ.
                    localBush = bushShape.root().resolve(kc.enterShape(bushShape, Map.of(), Map.of(), "bush"));
                } else {
                    int foliageRole = c.role("foliage");
                    localBush = new BTransform(Affine.translation(0, 1, 0), sphere(1.5, foliageRole));
                }
                // Without finite terrain, the bush stands at Y=0, not at the ground floor.
                double gy = 0.0;
                if (c.terrain() != null) {
                    double th = c.terrain().height(bx, bz);
                    if (!Double.isNaN(th) && Double.isFinite(th)) gy = th;
                }
                BNode placedBush = new BTransform(Affine.translation(bx, gy, bz), localBush);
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
            // The margin bounds are inclusive.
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
                // The solid top is one below the floored height. Example: a sample of 65.3 gives
                // 64.
                int solidTopY = (int) Math.floor(sampled) - 1;
                if (solidTopY < minSolidTop) minSolidTop = solidTopY;
                if (solidTopY > maxSolidTop) maxSolidTop = solidTopY;
            }
        }
        // The list of blocks is non-empty here, so this sentinel survives only when there is no
        // terrain sampler.
        if (minSolidTop == Integer.MAX_VALUE) return groundFloorBlockY;   // no sampler
        if (maxSolidTop != minSolidTop) return Integer.MIN_VALUE;
        // The shared terrain top must lie within 3 of the ground floor block.
        if (Math.abs(minSolidTop - groundFloorBlockY) > 3) return Integer.MIN_VALUE;
        // Templates with a FLOOR marker anchor on the solid top; others are
        // lifted so their lowest block sits just above it.
        if (tmpl.hasMarker(SpaceMarkerBlock.Kind.FLOOR)) {
            // With a FLOOR marker, the pivot itself sits on the solid top.
            return minSolidTop;
        } else {
            // This lifts the template so its lowest block sits one above the solid top. Example:
            // minSolidTop=64, minBlockY=0, pivotY=1 gives 66, and the lowest block lands at
            // 66-1+0=65.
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
        // No pivot Y is needed because the columns are stored at Y=0.
        int pivotX = 0, pivotZ = 0;
        List<SpaceMarkerTemplate.Marker> markers = tmpl.transformedMarkers(net.minecraft.world.level.block.Mirror.NONE, turns);
        if (!markers.isEmpty()) {
            pivotX = markers.getFirst().x();
            pivotZ = markers.getFirst().z();
        }
        int ox = anchorX - pivotX, oz = anchorZ - pivotZ;
        for (var b : real)
            occupiedCols.add(net.minecraft.core.BlockPos.asLong(ox + b.x(), 0, oz + b.z()));
    }

}
