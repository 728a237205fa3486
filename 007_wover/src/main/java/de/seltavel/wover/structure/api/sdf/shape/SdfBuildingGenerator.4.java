package de.seltavel.wover.structure.api.sdf.shape;
import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BLabel;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BRoof;
import de.seltavel.wunderlib.math.sdf.BTransform;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

final class SdfBuildingGenerator {
    private final ResolveContext c;

    private final int wallRole;
    private final int floorRole;
    private final int interiorRole;

    private final Map<Integer, StoryBounds> stories = new TreeMap<>();
    private final List<BGroup.Slot> slots = new ArrayList<>();
    private final List<RoomInstance> rooms = new ArrayList<>();


    record StoryBounds(
            int level, double y0, double y1, double height,
            Optional<SdfBuilding.StairSpec> stairs
    ) {
        int floorBlockY() {return (int) Math.floor(y0);}

        int ceilBlockY() {return (int) Math.floor(y1);}
    }

    record ResolvedMass(
            String name,
            double cx, double cz,
            double hw, double hd,
            BRoof.Footprint footprint,
            Set<Integer> levels,
            int minLevel, int maxLevel,
            double minY, double maxY,

            SdfBuilding.WallStyleSpec wallStyle,

            // underside
            SdfBuilding.UndersideSpec underside,
            Optional<SdfRoof> roof,

            boolean isAttachment,
            @Nullable ResolvedMass parent
    ) {
        /**
         * Negative inset grows the footprint; half-extents never drop below 0.5, so even a tiny
         * mass still covers its own centre cell.
         */
        boolean contains2D(double x, double z, double inset) {
            double ex = Math.max(0.5, hw - inset);
            double ez = Math.max(0.5, hd - inset);
            double dx = x - cx;
            double dz = z - cz;
            // A RECT footprint is an axis-aligned box test; any other footprint is treated as an
            // ellipse with the same half-extents.
            if (footprint == BRoof.Footprint.RECT) {
                return Math.abs(dx) <= ex + 1e-6 && Math.abs(dz) <= ez + 1e-6;
            }
            // The small tolerance keeps cells exactly on the edge inside despite rounding.
            return (dx * dx) / (ex * ex) + (dz * dz) / (ez * ez) <= 1.000001;
        }

        @Nullable
        public ResolvedMass parent() {
            return parent;
        }
    }

    /**
     * Room type info with pre-computed constraint ranges for scoring.
     */
    record RoomTypeInfo(
            int index,
            String name,
            SdfBuilding.RoomTypeSpec spec,
            double weight,
            int minW, int minD,
            int maxW, int maxD,
            double aspectMin, double aspectMax,
            double lighting
    ) { }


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
            // An entrance request returns the first entrance type in list order, skipping size,
            // aspect and variety scoring entirely.
            for (RoomTypeInfo rt : candidates) {
                if (rt.spec.entrance()) return rt;
            }
        }

        int minDim = Math.min(w, d);
        int maxDim = Math.max(w, d);
        // Aspect is always at least 1 because the larger side is divided by the smaller; a
        // zero-width side counts as 1 to avoid dividing by zero.
        double aspect = (double) maxDim / Math.max(1, minDim);

        double totalWeight = 0;
        double[] weights = new double[candidates.size()];

        for (int i = 0; i < candidates.size(); i++) {
            RoomTypeInfo rt = candidates.get(i);
            double fitFactor = 1.0;

            // Size constraint fit: penalize if dimensions fall outside [min, max]
            if (w < rt.minW || d < rt.minD) fitFactor *= 0.25;
            // Under-size and over-size penalties stack, so a type that is too narrow but too deep
            // is scaled by 0.0625. For example, weight 2.0, too small on one side and outside the
            // aspect range gives 2.0 * 0.25 * 0.5 = 0.25.
            if (w > rt.maxW || d > rt.maxD) fitFactor *= 0.25;

            // Aspect ratio fit: penalize if aspect falls outside [min, max]
            if (aspect > rt.aspectMax || aspect < rt.aspectMin) fitFactor *= 0.5;

            // Variety bonus: prefer unused types
            if (usedTypes.contains(rt.index) && candidates.size() > usedTypes.size()) {
                // The variety penalty only applies while some candidate is still unused; once
                // every type has been used, reuse is no longer penalized.
                fitFactor *= 0.1;
            }

            // The 0.01 floor keeps every type pickable and keeps totalWeight positive whenever
            // candidates is non-empty.
            weights[i] = Math.max(0.01, rt.weight * fitFactor);
            totalWeight += weights[i];
        }

        // Weighted random selection
        double draw = ctx.random("pick_room_type") * totalWeight;

        for (int i = 0; i < candidates.size(); i++) {
            draw -= weights[i];
            // A type is picked in the slot where the running draw reaches zero, so each type's
            // chance is its weight divided by totalWeight.
            if (draw <= 0) return candidates.get(i);
        }
        // Fallback for rounding when the draw is never brought to zero. An empty candidate list
        // throws here rather than returning a type.
        return candidates.getLast();
    }

    /**
     * Finds a room of the given mass on the given level, falling back to any room on
     * that level, then to the first room at all.
     */
    private RoomInstance findRoomForMassAndLevel(ResolvedMass m, int level) {
        for (RoomInstance r : rooms) {
            // Masses are compared by identity, not equality.
            if (r.mass == m && r.level == level) return r;
        }
        for (RoomInstance r : rooms) {
            if (r.level == level) return r;
        }
        // Returns null only when no rooms exist at all.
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

        // stories is a TreeMap, so levels are visited in ascending order and only directly
        // adjacent levels are connected; a gap in level numbers leaves no connection.
        for (StoryBounds sb : stories.values()) {
            int upperLevel = sb.level;
            int lowerLevel = upperLevel - 1;
            if (!stories.containsKey(lowerLevel)) continue;

            StoryBounds lowerSb = stories.get(lowerLevel);
            // The lower story's stair spec wins over the upper one's; with neither, a straight
            // stair of width 2 is used.
            SdfBuilding.StairSpec stairSpec = lowerSb.stairs()
                    .or(() -> sb.stairs())
                    .orElse(new SdfBuilding.StairSpec("straight", "stair", NumberValue.constant(2.0)));

            if ("none".equalsIgnoreCase(stairSpec.style())) continue;
            String style = stairSpec.style().toLowerCase(Locale.ROOT);
            boolean wantsRealStairs = !"ladder".equals(style) && !"trapdoor".equals(style);
            // Estimated storey height in blocks, used only to judge whether an overlap is long
            // enough for a real staircase.
            int approxRise = Math.max(1, sb.floorBlockY() - lowerSb.floorBlockY());

            // Find best connected room pair
            RoomInstance lowerRoom = null, upperRoom = null;
            int bestScore = Integer.MIN_VALUE;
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
                            // Counts cells where a step could start: solid lower floor, not
                            // already a stair, and inside the upper room.
                            if (!rl.hasSolidFloorAt(x, z) || rl.isStairCell(x, z) || !ru.containsCell(x, z)) {
                                continue;
                            }
                            solidOverlap++;
                        }
                    }

                    // The bonus tiers are ordered so that a pair able to hold a real staircase
                    // (+200k or +120k) beats any plain overlap (+100k), and that beats the
                    // same-mass (+10k) and area terms. For example, a rise of 4 with a 6-long
                    // overlap and 4+ solid cells gets the 200k tier.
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

                    // Strict comparison keeps the first pair found when scores tie.
                    if (score > bestScore) {
                        bestScore = score;
                        lowerRoom = rl;
                        upperRoom = ru;
                    }
                }
            }

            // Levels whose rooms do not overlap at all get no connection.
            if (lowerRoom == null || upperRoom == null) continue;
            placeStairConnection(lowerRoom, upperRoom, stairSpec);
        }

        // --- Carpet & pillars ---
        for (RoomInstance room : rooms) {
            // Carpet from room type
            if (room.roomType.spec.carpet().isPresent()) {
                placeRoomCarpet(room, room.roomType.spec.carpet().get());
            }
            // Pillars from room type
            if (room.roomType.spec.pillars().isPresent()) {
                placeRoomPillars(room, room.roomType.spec.pillars().get());
            }
        }
    }

    private void placeStairConnection(
            RoomInstance lowerRoom,
            RoomInstance upperRoom,
            SdfBuilding.StairSpec stairSpec
    ) {
        String style = stairSpec.style().toLowerCase(Locale.ROOT);
        int sRole = c.role(stairSpec.role());
        // A railing role of "none" becomes -1; an absent railing role falls back to the "railing"
        // role.
        int rRole = stairSpec.railingRole()
                .map(r -> "none".equalsIgnoreCase(r) ? -1 : c.role(r))
                .orElseGet(() -> c.role("railing"));
        // Stair width is rounded and clamped to 1..3 blocks.
        int width = Math.max(1, Math.min(3, (int) Math.round(stairSpec.width()
                                                                      .resolveConstant(c.sub("stair_w:" +
                                                                                                     upperRoom.level)))));

        int ox0 = Math.max(lowerRoom.minX, upperRoom.minX), ox1 = Math.min(lowerRoom.maxX, upperRoom.maxX);
        int oz0 = Math.max(lowerRoom.minZ, upperRoom.minZ), oz1 = Math.min(lowerRoom.maxZ, upperRoom.maxZ);
        // Steps start one block above the lower floor and end on the upper floor block. For
        // example, floors at 64 and 68 give yStart 65, yEnd 68, rise 4.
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
        // A staircase needs at least 4 cells of overlap along one axis; otherwise a ladder is used
        // even when stairs were requested.
        boolean hasSpaceForStairs = spanX >= 4 || spanZ >= 4;

        // Overlap too small for a staircase: fall back to a ladder.
        if (!hasSpaceForStairs) {
            placeLadderConnection(lowerRoom, upperRoom, ox0, ox1, oz0, oz1, yStart, yEnd, rise, stairSpec.role(), style
                    , sRole);
            return;
        }

        // Corner style tries a corner stair first, then straight; other styles try the reverse. A
        // ladder is the last fallback for both.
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
        // A spec still using the default "stair" role gets the ladder role for its climbing
        // column, except in trapdoor style.
        int climbRole = "stair".equalsIgnoreCase(roleName) && !"trapdoor".equals(style) ? c.role("ladder") : sRole;

        // {dx, dz, facing} of the backing block relative to the ladder cell
        int[][] backDirs = {{-1, 0, 5}, {1, 0, 4}, {0, -1, 3}, {0, 1, 2}};
        int lx = Integer.MIN_VALUE;
        int lz = Integer.MIN_VALUE;
        int backDx = -1;
        int backDz = 0;
        int facingDir = 5;

        // Pass 0 avoids existing stair cells and requires a walkable cell opposite the backing on
        // both levels. Pass 1 drops those checks so a ladder can still be found in crowded
        // overlaps.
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
                        // A backing cell may also be solid wall: a point inside the slightly grown
                        // mass outline that is not a floor hole.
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
                    // The search stops at the first match, scanning x outer and z inner from the
                    // overlap's min corner.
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

        // When no cell qualifies in either pass, the levels are left unconnected, and no doorway
        // is recorded.
        if (lx == Integer.MIN_VALUE) {
            return;
        }

        int bx = lx + backDx;
        int bz = lz + backDz;
        // The column spans yStart to yEnd + 1. For example, yStart 65 and yEnd 68 give centre 67
        // with half-height 2.
        double colCy = (yStart + yEnd + 1.0) * 0.5, colHy = rise * 0.5;

        BNode backingCol = new BTransform(Affine.translation(bx, colCy, bz), box(0.45, colHy, 0.45, wallRole));
        slots.add(new BGroup.Slot(labelForRoom(backingCol, lowerRoom, Optional.empty()), null, 9, -1));

        BNode ladderCol = new BTransform(Affine.translation(lx, colCy, lz), box(0.45, colHy, 0.45, climbRole));
        slots.add(new BGroup.Slot(labelForRoom(ladderCol, lowerRoom, Optional.of(facingDir)), null, 9, -1));

        // The opening above the ladder stops at most 3 blocks over the upper floor, below the
        // upper ceiling, and is at least 1 block tall.
        double openTop = Math.min(upperRoom.story.y1 - 0.1, yEnd + 3.0);
        double openBot = Math.min(openTop - 1.0, yEnd - 0.5);
        BNode shaftOpen = new BTransform(
                Affine.translation(lx, (openBot + openTop) * 0.5, lz),
                box(0.45, (openTop - openBot) * 0.5, 0.45, interiorRole)
        );
        slots.add(new BGroup.Slot(labelForRoom(shaftOpen, upperRoom, Optional.empty()), null, 8, -1));

        // The ladder cell becomes a hole in both floors. The backing cell is a hole below but only
        // a stair cell above, so the upper floor stays intact there.
        lowerRoom.markMissingFloorCell(lx, lz);
        lowerRoom.markMissingFloorCell(bx, bz);
        upperRoom.markMissingFloorCell(lx, lz);
        upperRoom.markStairCell(bx, bz);

        int ex = lx - backDx;
        int ez = lz - backDz;
        // Players exit on the side opposite the backing when the upper floor is solid there;
        // otherwise the exit is the ladder cell itself.
        int exitX = upperRoom.hasSolidFloorAt(ex, ez) ? ex : lx;
        int exitZ = upperRoom.hasSolidFloorAt(ex, ez) ? ez : lz;
        if (exitX != lx || exitZ != lz) {
            lowerRoom.markStairCell(exitX, exitZ);
            upperRoom.markStairCell(exitX, exitZ);
            clearExitHeadroom(upperRoom, exitX, exitX, yEnd, exitZ, exitZ);
        }

        int entryX = lowerRoom.hasSolidFloorAt(ex, ez) ? ex : lx;
        int entryZ = lowerRoom.hasSolidFloorAt(ex, ez) ? ez : lz;

        // Doorway heights are the first block above each floor: yStart below, yEnd + 1 above.
        lowerRoom.doorways.add(new int[]{entryX, yStart, entryZ});
        upperRoom.doorways.add(new int[]{exitX, yEnd + 1, exitZ});
    }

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
        // The rise is split between two flights, each with at least one step; a rise of 1
        // therefore still builds two steps. For example, rise 5 gives 2 then 3.
        int halfRise = Math.max(1, rise / 2);
        int remRise = Math.max(1, rise - halfRise);
        int availX = ox1 - ox0 + 1;
        int availZ = oz1 - oz0 + 1;

        // Loop order sets preference: strict pit clearance before relaxed, widest width first,
        // south-then-east before east-then-south, then positions from the min corner. The first
        // valid layout wins.
        for (boolean strictPitClearance : new boolean[]{true, false}) {
            // Width is capped one below each overlap span so the entry row or column still fits.
            for (int wEff = Math.min(width, Math.min(availX - 1, availZ - 1)); wEff >= 1; wEff--) {
                for (boolean southThenEast : new boolean[]{true, false}) {
                    // Footprint is entry row + first flight + landing on one axis and landing
                    // width + second flight + exit on the other. For example, width 2 and rise 5
                    // going south then east need 6 by 5 cells.
                    int needX = southThenEast ? (wEff + remRise + 1) : (1 + halfRise + wEff);
                    int needZ = southThenEast ? (1 + halfRise + wEff) : (wEff + remRise + 1);
                    if (availX < needX || availZ < needZ) {
                        continue;
                    }

                    for (int cx = ox0; cx <= ox1 - needX + 1; cx++) {
                        for (int cz = oz0; cz <= oz1 - needZ + 1; cz++) {
                            if (southThenEast) {
                                // Layout: entry row at cz, first flight along +z, a landing of
                                // width-by-width cells, second flight along +x, then an exit
                                // column at exitX.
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

                                // The cells cut from the upper floor are the steps plus the
                                // landing. They feed the reachability check and the stairwell
                                // railings.
                                Set<Long> holeCells = new HashSet<>();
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
                                // The landing sits at the height of the last step of the first
                                // flight.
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
                                // Mirror layout: entry column at cx, first flight along +x,
                                // landing, second flight along +z, exit row at exitZ.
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
        // No width, orientation or position fitted, so the caller tries the next fallback.
        return false;
    }

}
