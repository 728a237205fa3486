package de.seltavel.wover.structure.api.sdf.shape;
import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BTransform;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import net.minecraft.core.BlockPos;

/**
 * Builds SDF slots for a building. Output accumulates in slots, and rooms holds every room for
 * per-level floor queries.
 */
final class SdfBuildingGenerator {
    private final ResolveContext c;
    private final int interiorRole;

    private final List<BGroup.Slot> slots = new ArrayList<>();
    private final List<RoomInstance> rooms = new ArrayList<>();
    /**
     * Tries to fit a straight stair inside the inclusive rectangle ox0..ox1, oz0..oz1, rising from
     * yStart. The checks only read room state, so slots and marks are added only for the first
     * candidate that passes. Otherwise it returns false and changes nothing.
     */
    private boolean tryPlaceStraightStair(
            RoomInstance lowerRoom, RoomInstance upperRoom,
            int ox0, int ox1, int oz0, int oz1,
            int yStart, int yEnd, int rise, int width,
            int sRole, int rRole) {
        int availX = ox1 - ox0 + 1;
        int availZ = oz1 - oz0 + 1;
        // The run needs one entry cell, rise step cells and one exit cell. Example: rise 4 needs 6
        // cells, with the entry at cz, steps at cz+1..cz+4 and the exit at cz+5.
        int needAlong = rise + 2;

        boolean preferZ = availZ >= availX;
        // Every orientation and width is tried with strict pit clearance before any of them is
        // retried without it.
        for (boolean strictPitClearance : new boolean[]{true, false}) {
            // The longer axis is tried first; on a tie, Z goes first.
            for (boolean alongZ : new boolean[]{preferZ, !preferZ}) {
                int alongAvail = alongZ ? availZ : availX;
                int crossAvail = alongZ ? availX : availZ;
                if (alongAvail < needAlong || crossAvail < 1) continue;
                // Width shrinks from the requested value down to 1, so the widest stair that fits
                // wins.
                for (int wEff = Math.min(width, crossAvail); wEff >= 1; wEff--) {
                    if (alongZ) {
                        for (int cx = ox0; cx <= ox1 - wEff + 1; cx++) {
                            int cx1 = cx + wEff - 1;
                            // The last start still leaves room for all needAlong cells before oz1.
                            for (int cz = oz0; cz <= oz1 - needAlong + 1; cz++) {
                                int entryZ = cz;
                                int stepZ0 = cz + 1;
                                int exitZ = stepZ0 + rise;
                                if (!rectValidForEntry(lowerRoom, cx, cx1, entryZ, entryZ)) continue;
                                if (!rectValidForStair(lowerRoom, upperRoom, cx, cx1, stepZ0, exitZ - 1)) continue;
                                if (!rectValidForExit(lowerRoom, upperRoom, cx, cx1, exitZ, exitZ)) continue;

                                // Only step cells form the hole; entry and exit cells stay
                                // walkable floor. Keys use y 0, so every cell set here compares by
                                // x and z only.
                                Set<Long> holeCells = new HashSet<>();
                                addRectCells(holeCells, cx, cx1, stepZ0, exitZ - 1);
                                if (!isCandidateStairReachable(lowerRoom, upperRoom,
                                        cx, cx1, entryZ, entryZ,
                                        cx, cx1, exitZ, exitZ,
                                        holeCells, strictPitClearance)) continue;

                                // Step s sits at height yStart + s, one cell further along.
                                // Example: yStart 10 and rise 3 give steps at y 10, 11 and 12.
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
     * Cells are keyed at y 0 to match every other cell key built here from x and z.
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
        for (int x = lowerRoom.minX; x <= lowerRoom.maxX; x++) {
            for (int z = lowerRoom.minZ; z <= lowerRoom.maxZ; z++) {
                long k = BlockPos.asLong(x, 0, z);
                if (lowerRoom.hasSolidFloorAt(x, z) && !holeCells.contains(k)) totalLower++;
            }
        }
        Set<Long> visitedLow = new HashSet<>();
        Queue<int[]> qLow = new ArrayDeque<>();
        // The search is seeded without a floor check, because rectValidForEntry has already
        // required solid floor there. Stair cells are still traversed; only hole cells and missing
        // floor stop it.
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
        // Doorways are {x, y, z}, and one over missing floor is ignored. Only the lower room's
        // doorways are required here.
        for (int[] dw : lowerRoom.doorways) {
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
        // A negative railing role means no railings are placed.
        if (rRole < 0 || holeCells.isEmpty()) return;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        Set<Long> exitSet = new HashSet<>();
        addRectCells(exitSet, exX0, exX1, exZ0, exZ1);

        List<Long> candidates = new ArrayList<>();
        Set<Long> candSet = new HashSet<>();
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
                    // Doorways inside the exit rectangle belong to this stair and do not block
                    // rails. Any other doorway blocks candidates within one cell, diagonals
                    // included.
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
        // Candidates are tried in the iteration order of the hole set. When two rails would block
        // each other, that order decides which one is kept.
        for (long rk : candidates) {
            Set<Long> trial = new HashSet<>(kept);
            trial.add(rk);
            int reachable = countReachableFromExit(upperRoom, holeCells, trial, exX0, exZ0);
            // A candidate is kept only if blocking it removes exactly its own cell from the
            // reachable count, so no rail cuts off any other floor. A cell the exit cannot reach
            // at baseline never lowers the count and is never kept. Example: with a baseline of 30
            // and two rails kept, the third trial must leave 27.
            if (reachable == baselineReachable - trial.size()) {
                kept.add(rk);
            }
        }

        for (long rk : kept) {
            BlockPos rp = BlockPos.of(rk);
            // The rail box spans floorY + 1 to floorY + 2 and is 0.9 wide, centred on the cell.
            BNode railBox = new BTransform(
                    Affine.translation(rp.getX(), floorY + 1.5, rp.getZ()),
                    box(0.45, 0.5, 0.45, rRole));
            slots.add(new BGroup.Slot(labelForRoom(railBox, upperRoom, Optional.empty()), null, 6, -1));
            // Marking rails as stair cells keeps later entries, exits, rails and carpets off them.
            upperRoom.markStairCell(rp.getX(), rp.getZ());
        }
    }
    private static int countReachableFromExit(
            RoomInstance room, Set<Long> holeCells, Set<Long> blocked, int startX, int startZ) {
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        long sk = BlockPos.asLong(startX, 0, startZ);
        // A blocked start reaches nothing. An unblocked start counts itself even without floor
        // under it.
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
    private static boolean rectValidForExit(RoomInstance lowerRoom, RoomInstance upperRoom,
                                               int x0, int x1, int z0, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // The exit cell must lie inside the lower room's footprint as well as on solid
                // upper floor.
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
        // These stair cells keep later entries, exits and carpets away from this stair. The lower
        // doorway added below must stay reachable for any later stair built in the lower room.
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
        // Example: floorY 10 with a story top of 14 clears 11 to 13. A story top of 11.5 gives a
        // top of 11.4, so the box is skipped.
        double landTop = Math.min(upperRoom.story.y1 - 0.1, floorY + 3.0);
        double landBot = floorY + 1.0;
        // Skip when the story leaves too little room above the landing.
        if (landTop <= landBot + 0.5) return;
        double cx = (x0 + x1) * 0.5;
        double cz = (z0 + z1) * 0.5;
        // A half width of (span + 0.9) / 2 stops 0.05 short of each outer cell edge; a single cell
        // gives 0.45.
        double hw = (x1 - x0 + 0.9) * 0.5;
        double hd = (z1 - z0 + 0.9) * 0.5;
        BNode landOpen = new BTransform(
                Affine.translation(cx, (landBot + landTop) * 0.5, cz),
                box(hw, (landTop - landBot) * 0.5, hd, interiorRole));
        slots.add(new BGroup.Slot(labelForRoom(landOpen, upperRoom, Optional.empty()), null, 8, -1));
    }
    private void addStairStepAndHeadroom(RoomInstance lowerRoom, RoomInstance upperRoom,
                                            int x0, int x1, int y, int z0, int z1,
                                            int role, int slopeDir, int ceilingY) {
        double cx = (x0 + x1) * 0.5;
        double cz = (z0 + z1) * 0.5;
        double hw = (x1 - x0 + 0.9) * 0.5;
        double hd = (z1 - z0 + 0.9) * 0.5;
        BNode stepBox = new BTransform(
                Affine.translation(cx, y + 0.5, cz),
                box(hw, 0.5, hd, role));
        slots.add(new BGroup.Slot(labelForRoom(stepBox, lowerRoom, Optional.of(slopeDir)), null, 6, -1));

        // Headroom above the step aims for 2.5 blocks above the step or above
        // ceilingY, capped just below the upper story's ceiling, but is never
        // lower than 1.5 blocks.
        double clearBot = y + 1.0;
        // Example: with step y 10, ceilingY 13 and story top 16, the desired top is max(13.5,
        // 15.5) = 15.5. That stays under 15.9, so headroom spans 11 to 15.5. The 1.5 minimum can
        // reach past the story top when a step sits close to it.
        double desiredTop = Math.max(clearBot + 2.5, ceilingY + 2.5);
        double clearTop = Math.max(clearBot + 1.5, Math.min(upperRoom.story.y1 - 0.1, desiredTop));
        BNode headroomBox = new BTransform(
                Affine.translation(cx, (clearBot + clearTop) * 0.5, cz),
                box(hw, (clearTop - clearBot) * 0.5, hd, interiorRole));
        slots.add(new BGroup.Slot(labelForRoom(headroomBox, upperRoom, Optional.empty()), null, 8, -1));

        // Mark the step as a stair cell of the lower room and as a hole in the
        // upper floor.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                lowerRoom.markStairCell(x, z);
                if (y > lowerRoom.story.floorBlockY() + 1) {
                    // Steps raised above the lowest levels leave no walkable
                    // lower floor beneath them.
                    lowerRoom.markMissingFloorCell(x, z);
                }
                // Every step cell, low ones included, becomes a hole in the upper floor.
                upperRoom.markMissingFloorCell(x, z);
            }
        }
    }
    /**
     * True if any room on the given level lacks floor at the cell; rooms on other levels are
     * ignored.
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
        // The inset is rounded and never below 1, even when the resolved value is zero or
        // negative.
        int inset = Math.max(1, (int) Math.round(carpet.inset()
                .resolveConstant(c.sub("carpet_inset:" + room.roomId))));
        String pattern = carpet.pattern().toLowerCase(Locale.ROOT);

        int x0 = room.minX + inset, x1 = room.maxX - inset;
        int z0 = room.minZ + inset, z1 = room.maxZ - inset;
        // Runner placement ignores the inset and keeps one cell off each wall.
        if ("runner".equals(pattern)) {
            // Runner: a strip up to two cells wide along the longer axis
            // through the room centre.
            if (room.width() >= room.depth()) {
                x0 = room.minX + 1;
                x1 = room.maxX - 1;
                int midZ = (room.minZ + room.maxZ) / 2;
                z0 = z1 = midZ;
                // The strip covers midZ and midZ + 1, unless that would reach the wall row.
                // Example: Z 0..4 gives 2..3, while Z 0..2 gives only 1.
                z1 = Math.min(room.maxZ - 1, midZ + 1);
            } else {
                z0 = room.minZ + 1;
                z1 = room.maxZ - 1;
                int midX = (room.minX + room.maxX) / 2;
                x0 = x1 = midX;
                x1 = Math.min(room.maxX - 1, midX + 1);
            }
        }
        // A room too small for the inset or runner gets no carpet.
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
            // The rug box spans y0 to y0 + 1 over the whole rectangle.
            BNode rugBox = new BTransform(
                    Affine.translation(cx, room.story.y0 + 0.5, cz),
                    box(hw, 0.5, hd, cRole));
            slots.add(new BGroup.Slot(labelForRoom(rugBox, room, Optional.empty()), null, 5, -1));
            return;
        }
        // Per-cell-run strips: emit one carpet slot per contiguous run of
        // valid (non-excluded) cells along Z for each X column.
        for (int x = x0; x <= x1; x++) {
            int runStart = Integer.MIN_VALUE;
            // Z runs one past z1 so that a run ending at z1 is still emitted. Integer.MIN_VALUE
            // marks that no run is open.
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
                    slots.add(new BGroup.Slot(labelForRoom(strip, room, Optional.empty()), null, 5, -1));
                    runStart = Integer.MIN_VALUE;
                }
            }
        }
    }
}
