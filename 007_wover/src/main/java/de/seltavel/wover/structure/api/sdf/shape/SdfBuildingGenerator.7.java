package de.seltavel.wover.structure.api.sdf.shape;

import de.seltavel.wover.structure.impl.markers.SpaceMarkerTemplate;
import de.seltavel.wunderlib.math.sdf.Aabb;
import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BRoof;
import de.seltavel.wunderlib.math.sdf.BTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Mirror;

import org.jetbrains.annotations.Nullable;

final class SdfBuildingGenerator {
    private final ResolveContext c;
    private final SdfBuilding spec;
    private final double wallThickness;
    private final int wallRole;
    private final int floorRole;
    private final int interiorRole;

    /**
     * The TreeMap keeps stories in ascending level order when iterated.
     */
    private final java.util.Map<Integer, StoryBounds> stories = new TreeMap<>();
    private final List<ResolvedMass> masses = new ArrayList<>();
    private final List<Aabb> shapeAttachmentBoxes = new ArrayList<>();

    private final List<BGroup.Slot> slots = new ArrayList<>();

    private final List<RoomInstance> rooms = new ArrayList<>();

    /** Derived per-story geometry. */
    record StoryBounds(int level, double y0, double y1, double height, Optional<SdfBuilding.StairSpec> stairs) {
        int floorBlockY() {return (int) Math.floor(y0);}

        int ceilBlockY() {return (int) Math.floor(y1);}
    }

    /** One resolved building mass (an above-ground body/wing or a below-ground basement). */
    record ResolvedMass(String name, double cx, double cz, double hw, double hd,
                        BRoof.Footprint footprint, java.util.Set<Integer> levels, int minLevel, int maxLevel,
                        double minY, double maxY, SdfBuilding.WallStyleSpec wallStyle,
                        SdfBuilding.UndersideSpec underside, Optional<SdfRoof> roof, boolean isAttachment,
                        @org.jetbrains.annotations.Nullable ResolvedMass parent) {
        boolean contains2D(double x, double z, double inset) {
            // The inset shrinks the half-extents and a negative inset grows them. Extents never
            // drop below 0.5, so tiny masses keep an area and the ellipse divisor stays nonzero.
            double ex = Math.max(0.5, hw - inset), ez = Math.max(0.5, hd - inset), dx = x - cx, dz = z - cz;
            // Small tolerances let cells lying exactly on the edge count as inside.
            if (footprint == BRoof.Footprint.RECT) return Math.abs(dx) <= ex + 1e-6 && Math.abs(dz) <= ez + 1e-6;
            return (dx * dx) / (ex * ex) + (dz * dz) / (ez * ez) <= 1.000001;
        }
    }

    record PartitionWall(int level, RoomInstance roomA, RoomInstance roomB, boolean alongX, int coord, int start,
                         int end) {
        /**
         * Both start and end are inclusive.
         */
        int length() {return end - start + 1;}
    }

    /** Count of (x,z) cells inside both rooms' interiors. */
    private static int sharedInteriorCount(RoomInstance a, RoomInstance b) {
        int ox0 = Math.max(a.minX, b.minX), ox1 = Math.min(a.maxX, b.maxX);
        int oz0 = Math.max(a.minZ, b.minZ), oz1 = Math.min(a.maxZ, b.maxZ);
        // No overlap of the bounding boxes means no shared cells; otherwise only the overlap is
        // scanned.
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
                minX = Math.min(minX, (int) Math.floor(m.cx - m.hw));
                maxX = Math.max(maxX, (int) Math.ceil(m.cx + m.hw));
                minZ = Math.min(minZ, (int) Math.floor(m.cz - m.hd));
                maxZ = Math.max(maxZ, (int) Math.ceil(m.cz + m.hd));
            }
            // With fewer than two solid masses there are no seams or meeting corners to fill.
            if (solidMasses.size() < 2) continue;

            java.util.List<RoomInstance> levelRooms = new ArrayList<>();
            for (RoomInstance r : rooms) if (r.level == lvl) levelRooms.add(r);
            if (levelRooms.isEmpty()) continue;

            // Cells deeper than this lie in the interior rather than the wall band. For example, a
            // wall thickness of 1 gives -1.25, so only cells more than 1.25 inside the union are
            // filled as floor seams.
            double interiorThreshold = -(wallThickness + 0.25);
            for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
                double d = unionSignedDist2D(solidMasses, x, z);
                if (d > 0) continue;
                // A concave corner is a cell in the wall band whose four side neighbours all lie
                // inside the union while at least one diagonal neighbour lies outside, which is an
                // inner corner where two masses meet. It gets a full-height wall column even if a
                // room covers it.
                boolean concaveCorner = d > interiorThreshold
                        && unionSignedDist2D(solidMasses, x + 1, z) <= 0
                        && unionSignedDist2D(solidMasses, x - 1, z) <= 0
                        && unionSignedDist2D(solidMasses, x, z + 1) <= 0
                        && unionSignedDist2D(solidMasses, x, z - 1) <= 0
                        && (unionSignedDist2D(solidMasses, x + 1, z + 1) > 0
                        || unionSignedDist2D(solidMasses, x + 1, z - 1) > 0
                        || unionSignedDist2D(solidMasses, x - 1, z + 1) > 0
                        || unionSignedDist2D(solidMasses, x - 1, z - 1) > 0);
                // Wall-band cells that are not concave corners are left alone; only deep interior
                // cells become floor.
                if (!concaveCorner && d > interiorThreshold) continue;

                boolean covered = false;
                for (RoomInstance r : levelRooms) if (r.containsCell(x, z)) {covered = true;break;}
                if (!concaveCorner && covered) continue;

                // The cell is labelled with the room whose centre is nearest by squared distance.
                // The first room is the default, and it is never left in place because every
                // distance is below Double.MAX_VALUE.
                RoomInstance nearest = levelRooms.getFirst();
                double bestD2 = Double.MAX_VALUE;
                for (RoomInstance r : levelRooms) {
                    double d2 = (x - r.centerX()) * (x - r.centerX()) + (z - r.centerZ()) * (z - r.centerZ());
                    if (d2 < bestD2) {bestD2 = d2;nearest = r;}
                }
                if (concaveCorner) {
                    BNode cornerWall = new BTransform(
                            Affine.translation(x, (sb.y0 + sb.y1) * 0.5, z),
                            box(0.5, (sb.y1 - sb.y0) * 0.5, 0.5, wallRole));
                    slots.add(new BGroup.Slot(labelForRoom(cornerWall, nearest, Optional.empty()), null, 1, -1));
                } else {
                    BNode seamCell = new BTransform(
                            Affine.translation(x, sb.y0 + 0.5, z),
                            box(0.5, 0.5, 0.5, floorRole));
                    slots.add(new BGroup.Slot(labelForRoom(seamCell, nearest, Optional.empty()), null, 3, -1));
                }
            }
        }
    }

    /** Approximate signed 2D distance from a cell to the union of rects/ellipses. */
    private static double unionSignedDist2D(java.util.List<ResolvedMass> solidMasses, double x, double z) {
        double best = Double.MAX_VALUE;
        for (ResolvedMass m : solidMasses) {
            double d;
            if (m.footprint == BRoof.Footprint.RECT) {
                double dx = Math.abs(x - m.cx) - m.hw;
                double dz = Math.abs(z - m.cz) - m.hd;
                // Exact box distance: negative inside, Euclidean outside. For example, hw=3 and a
                // point 5 along x from the centre gives dx=2, so d=2.
                d = Math.hypot(Math.max(dx, 0), Math.max(dz, 0)) + Math.min(Math.max(dx, dz), 0);
            } else {
                // The ellipse distance is approximate: normalised radius minus one, scaled by the
                // smaller half-extent. Half-extents are clamped at 0.5 to avoid dividing by zero.
                double e = Math.hypot((x - m.cx) / Math.max(0.5, m.hw), (z - m.cz) / Math.max(0.5, m.hd));
                d = (e - 1.0) * Math.min(m.hw, m.hd);
            }
            // Taking the minimum over masses gives the union. An empty list returns
            // Double.MAX_VALUE, meaning outside.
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
        // When the segment is no longer than the door width there is only one placement or none,
        // and mid is returned unchanged.
        if (maxStart <= pw.start) return mid;
        int bestPos = Math.max(pw.start, Math.min(maxStart, mid));
        int bestPenalty = Integer.MAX_VALUE;
        for (int pos = pw.start; pos <= maxStart; pos++) {
            int penalty = 0;
            for (int k = 0; k < w; k++) {
                int x = pw.alongX ? pos + k : pw.coord;
                int z = pw.alongX ? pw.coord : pos + k;
                int ax = x - outDx, az = z - outDz;
                int bx = x + outDx, bz = z + outDz;
                // Missing floor on either side (10000) outweighs a stair beside the door (1000),
                // which outweighs distance from mid. Room A is checked on the -out side and room B
                // on the +out side.
                if (!pw.roomA.hasSolidFloorAt(ax, az) || !pw.roomB.hasSolidFloorAt(bx, bz)) penalty += 10_000;
                if (pw.roomA.isStairCell(ax, az) || pw.roomB.isStairCell(bx, bz)) penalty += 1_000;
            }
            int totalCost = penalty + Math.abs(pos - mid);
            // Strict less-than keeps the earliest position on ties.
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

    private void placeWindows() {
        List<SdfBuilding.PortalEntrySpec> winPool = spec.portals()
                .flatMap(SdfBuilding.PortalsSpec::windows)
                .map(SdfBuilding.WindowsSpec::pool)
                .orElse(List.of());
        for (RoomInstance room : rooms) {
            // Below-ground levels and rooms with no lighting never get windows.
            if (room.level < 0) continue;
            if (room.roomType.lighting <= 0) continue;
            ResolveContext wc = c.sub("windows:room:" + room.roomId);
            // Sills sit two blocks above the story floor.
            int sillY = room.story.floorBlockY() + 2;
            // Each row holds direction, outward dx, outward dz, wall coordinate one cell outside
            // the room, then the segment start and end. The segment excludes the corner cells.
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
                // Lighting 0.25 or more guarantees at least one window. For example, lighting 1.0
                // on a 10-cell segment gives round(2.5)=3.
                int numWin = Math.max(room.roomType.lighting >= 0.25 ? 1 : 0,
                        (int) Math.round(room.roomType.lighting * segLen / 4.0));
                if (numWin <= 0) continue;
                for (int k = 0; k < numWin; k++) {
                    // This spaces windows evenly. For example, segLen 10 with two windows gives
                    // offsets round(2.5)=3 and round(7.5)=8 from segStart.
                    int baseAlong = segStart + (int) Math.round((k + 0.5) * segLen / numWin);
                    ResolveContext slotCtx = wc.sub("w:" + dir + ":" + k);
                    // The spacing per window uses integer division and serves as the wall span for
                    // minWall filtering.
                    Optional<SdfBuilding.PortalEntrySpec> chosen = pickPortalEntry(slotCtx, winPool, segLen / numWin,
                            room.level);
                    int winW = chosen.map(SdfBuilding.PortalEntrySpec::effectiveWidth).orElse(1);
                    int placedAlong = findValidWindowAlong(room, sillY, outDx, outDz, wallCoord, segStart, segEnd, baseAlong, winW);
                    // A wide window that fits nowhere is retried at width 1. With an empty pool a
                    // bare 1-wide opening is cut. When the pool has entries but no single-width
                    // ones, the window is dropped.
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
                    if (placedAlong == Integer.MIN_VALUE) continue;
                    int wx = outDx == 0 ? placedAlong : wallCoord;
                    int wz = outDz == 0 ? placedAlong : wallCoord;
                    int winH = chosen.map(p -> p.effectiveHeight(true)).orElse(2);
                    // The cut depth is at least 0.55 so thin walls are still pierced.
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
        // The computed position is tried first, then one cell either side.
        int[] offsets = {0, -1, 1};
        for (int off : offsets) {
            int cand = baseAlong + off;
            // The whole window width must stay inside the segment.
            if (cand < segStart || cand + winW - 1 > segEnd) continue;
            int wx = outDx == 0 ? cand : wallCoord;
            int wz = outDz == 0 ? cand : wallCoord;
            if (isValidWindowPlacement(room, sillY, wx, wz, outDx, outDz, winW)) return cand;
        }
        return Integer.MIN_VALUE;
    }

    private boolean isValidWindowPlacement(RoomInstance room, int sillY, int wx, int wz,
                                           int outDx, int outDz, int winW) {
        // tx and tz form the unit tangent along the wall, perpendicular to the outward direction.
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
                // Any recorded window within one cell on both axes is rejected, which keeps at
                // least a one-cell gap between windows.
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
        return pickPortalEntry(ctx.sub("single_fallback"), singles, 1, level);
    }

    /**
     * True when (x, z) is close to a doorway of this room: within {@code minDist} on one axis
     * and within the reach on the other. Rooms of at least 9×9 use a reach of at least 3.
     */
    private boolean isNearDoorway(RoomInstance room, int x, int z, int minDist) {
        // Rooms of at least 9×9 widen the reach across the door. For example, minDist 1 becomes a
        // 1-by-3 zone in either orientation.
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
        // Attachment boxes block exposure even when colonnades are allowed.
        for (Aabb box : shapeAttachmentBoxes) {
            if (box.contains(outX, outY, outZ)) return false;
        }
        for (ResolvedMass m : masses) {
            if (allowColonnade && m.wallStyle.isColonnade()) continue;
            // A mass blocks only within its own vertical range.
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
        if (pool.isEmpty()) return Optional.empty();
        List<SdfBuilding.PortalEntrySpec> valid = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0;
        for (int i = 0; i < pool.size(); i++) {
            SdfBuilding.PortalEntrySpec e = pool.get(i);
            // Entries are excluded if they need a longer wall, are restricted to other levels, or
            // have a non-positive weight.
            if (e.minWall() > wallSpan) continue;
            if (!e.levels().isEmpty() && !e.levels().contains(level)) continue;
            double w = Math.max(0, e.weight().resolveConstant(ctx.sub("w:" + i)));
            if (w <= 0) continue;
            valid.add(e);
            weights.add(w);
            total += w;
        }
        // If nothing qualifies, the first pool entry is used even though it failed the filters.
        if (valid.isEmpty()) return Optional.of(pool.getFirst());
        double draw = ctx.random("pick") * total;
        for (int i = 0; i < valid.size(); i++) {
            // Cumulative subtraction picks an entry. For example, with weights 1 and 3 and a draw
            // of 2.5, the draw falls to 1.5 and then to -1.5, so the second entry is chosen.
            draw -= weights.get(i);
            if (draw <= 0) return Optional.of(valid.get(i));
        }
        // This covers a draw left slightly positive by floating-point rounding.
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
        // The half-extent along the wall is 0.45 past the outer cell centres, so the box stays
        // inside the opening's cells. For example, width 2 gives 0.95, and the centre is shifted
        // by 0.5.
        double hw = outDx == 0 ? (width - 1) * 0.5 + 0.45 : depthReach;
        double hd = outDz == 0 ? (width - 1) * 0.5 + 0.45 : depthReach;
        double hy = height * 0.5;
        // Centre of the width'd opening along the wall.
        double boxCx = cx + (outDx == 0 ? (width - 1) * 0.5 : 0.0);
        double boxCz = cz + (outDz == 0 ? (width - 1) * 0.5 : 0.0);
        int openRole = (entry != null && entry.role().isPresent())
                ? c.role(entry.role().get())
                : interiorRole;
        BNode cutBox = new BTransform(
                Affine.translation(boxCx, y0 + hy, boxCz),
                box(hw, hy, hd, openRole));
        // The cut is added even when there is no entry, so a bare opening remains.
        slots.add(new BGroup.Slot(labelForRoom(cutBox, room, Optional.empty()), null, 8, -1));
        if (entry == null) return;
        int turns = turnsFromOutward(outDx, outDz);
        String fName = entry.nbt().map(Identifier::toString).orElse(defaultName);
        // A loadable template takes precedence over listed blocks. If the template fails to load,
        // the listed blocks are used instead.
        if (entry.nbt().isPresent()) {
            Optional<SpaceMarkerTemplate> tmplOpt = SdfBuilding.loadTemplate(entry.nbt().get());
            if (tmplOpt.isPresent()) {
                SpaceMarkerTemplate tmpl = tmplOpt.get();
                emitPortalTemplateBlocks(fName, tmpl, cx, y0, cz, Mirror.NONE, turns);
                return;
            }
        }
        if (!entry.blocks().isEmpty()) {
            java.util.List<Furnishing.Block> outBlocks = new ArrayList<>();
            for (SdfShape.Block b : entry.blocks()) {
                // Block offsets are rotated about the opening's origin cell (cx, y0, cz), not the
                // box centre.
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
        // Quarter turns run north 0, east 1, south 2, west 3. A zero delta falls through to 3.
        if (outDz < 0) return 0; // north-facing
        if (outDx > 0) return 1; // east-facing
        if (outDz > 0) return 2; // south-facing
        return 3; // west-facing
    }

    /** Direction (2=-z/north, 3=+z/south, 4=-x/west, 5=+x/east) from horizontal delta. */
    private static int directionFromDelta(int dx, int dz) {
        // The z component takes precedence. The codes match the first column of the window wall
        // table, and a zero delta yields 5.
        if (dz < 0) return 2;
        if (dz > 0) return 3;
        if (dx < 0) return 4;
        return 5;
    }
}
