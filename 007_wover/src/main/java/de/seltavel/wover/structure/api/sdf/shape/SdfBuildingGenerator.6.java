package de.seltavel.wover.structure.api.sdf.shape;
import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BLabel;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Stories are kept in a TreeMap, so iteration is in ascending level order.
 */
final class SdfBuildingGenerator {
    private final ResolveContext c;
    private final SdfBuilding spec;
    private final double wallThickness;
    private final int floorRole;
    private final int interiorRole;
    private final Map<Integer, StoryBounds> stories = new TreeMap<>();
    private final List<BGroup.Slot> slots = new ArrayList<>();
    private final List<RoomInstance> rooms = new ArrayList<>();
    private final List<PartitionWall> partitions = new ArrayList<>();

    /**
     * A wall shared by two rooms on the same level, spanning the cells
     * [start..end] along its axis.
     *
     * @param alongX  true if the wall runs along the X axis (i.e. the line is
     *                defined by a constant Z = coord). Otherwise it runs along
     *                Z with a constant X = coord.
     */
    record PartitionWall(int level, RoomInstance roomA, RoomInstance roomB,
                         boolean alongX, int coord, int start, int end) {
        /**
         * The range is inclusive. Start 3 and end 7 give 5 cells.
         */
        int length() {
            return end - start + 1;
        }
    }

    private void placeRoomPillars(RoomInstance room, SdfBuilding.PillarSpec pillars) {
        ResolveContext pc = c.sub("pillars:" + room.roomId);
        int minSpan = (int) Math.round(pillars.whenSpanAtLeast().resolveConstant(
                pc.sub("when")));
        // Pillars are skipped only when both sides are short. A room that is 3 by 10 with minSpan
        // 6 still gets them.
        if (room.width() < minSpan && room.depth() < minSpan) return;

        // Inset is at least 1, spacing at least 2 and radius at least 0.35, whatever the spec
        // resolves to.
        int inset = Math.max(1, (int) Math.round(pillars.inset().resolveConstant(
                pc.sub("inset"))));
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
        // If the inset leaves no cells, no pillars are placed. Example: minX 0, maxX 1, inset 1
        // gives x0 1 and x1 0.
        if (x0 > x1 || z0 > z1) return;

        /** Pillars run from one block above the story floor up to the story top. */
        double py0 = room.story.y0 + 1.0;
        double py1 = room.story.y1;
        // Example: y0 10, y1 14 gives py0 11, centre 12.5 and half-height 1.5.
        double pcy = (py0 + py1) * 0.5;
        double phy = (py1 - py0) * 0.5;

        // The grid starts at the inset corner, so x1 and z1 get a pillar only when the spacing
        // lands on them.
        for (int x = x0; x <= x1; x += spacing) {
            for (int z = z0; z <= z1; z += spacing) {
                if (!room.hasSolidFloorAt(x, z)) continue;
                if (room.isNearStairCell(x, z, 1)) continue;
                BNode col = new BTransform(Affine.translation(x, pcy, z),
                        cylinder(radius, phy, pRole));
                slots.add(new BGroup.Slot(labelForRoom(col, room, Optional.empty()), null, 5, -1));
            }
        }
    }

    // ----------- Doors ---------------------------------------------------------
    private void placePortalsStepsAndAnchors() {
        // Each call appends to slots, so slot order follows this call order.
        placeExternalDoorAndSteps();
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
        // With no rooms at all, no door is cut and no anchors are published.
        if (entranceRoom == null) return;

        /** Prefer the position and facing of the first socket that has no
         * jigsaw or a fixed jigsaw position. */
        double[] fixedPos = null;
        SdfSocket.Facing fixedFacing = null;
        for (Map.Entry<String, SdfSocket> e : c.sockets().entrySet()) {
            SdfSocket s = e.getValue();
            // Sockets whose jigsaw is present and not at a fixed position are skipped. Sockets
            // without a jigsaw are always candidates.
            if (!s.jigsaw().isEmpty() && !s.jigsaw().get().at().fixed()) continue;
            // A socket whose position throws is skipped. If none resolves, fixedPos stays null.
            try {
                fixedPos = c.socketPosition(e.getKey());
                fixedFacing = s.facing();
                break;
            } catch (RuntimeException ex) {
                /** Socket position could not be resolved; try the next one. */
                continue;
            }
        }
        // Default door position: facing +Z, at the centre X, one cell past maxZ.
        int outDx = 0, outDz = 1;
        int doorX = (int) Math.round(entranceRoom.centerX());
        int doorZ = entranceRoom.maxZ + 1;
        int wallLen = entranceRoom.width();

        // Only a horizontal facing is used. A socket with a vertical facing still leaves fixedPos
        // set, so the search below runs but the wide-door centring further down is skipped.
        if (fixedPos != null && fixedFacing != null && fixedFacing.horizontal()) {
            outDx = fixedFacing.dx();
            outDz = fixedFacing.dz();
            if (outDz > 0) {
                // The socket position is clamped to the room's X range so the door stays on this
                // room's wall.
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
            // If neither pass finds a cell, the defaults above remain: +Z, centred on X.
            boolean found = false;
            /** First pass: reject cells in front of a stair cell or a cell
             * without floor. Second pass: just check exposure. */
            for (boolean avoidStair : new boolean[]{true, false}) {
                for (int[] d : dirs) {
                    int midX = (int) Math.round(entranceRoom.centerX());
                    int midZ = (int) Math.round(entranceRoom.centerZ());
                    int span = d[0] == 0 ? entranceRoom.width() : entranceRoom.depth();
                    // Offsets try 0, +1, -1, +2, -2 ... up to span/2. Clamping to the room can
                    // make later offsets repeat edge cells.
                    for (int delta = 0; delta <= span / 2; delta++) {
                        for (int sign : (delta == 0 ? new int[]{0} : new int[]{1, -1})) {
                            int alongOffset = delta * sign;
                            int tx = d[0] == 0 ? Math.max(entranceRoom.minX, Math.min(entranceRoom.maxX, midX + alongOffset))
                                    : (d[0] > 0 ? entranceRoom.maxX + 1 : entranceRoom.minX - 1);
                            int tz = d[1] == 0 ? Math.max(entranceRoom.minZ, Math.min(entranceRoom.maxZ, midZ + alongOffset))
                                    : (d[1] > 0 ? entranceRoom.maxZ + 1 : entranceRoom.minZ - 1);
                            // This is the room cell directly behind the candidate door cell.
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

        // With no portals configured, the pool is empty and the door defaults to width 1, height
        // 2.
        List<SdfBuilding.PortalEntrySpec> extPool =
                spec.portals().flatMap(SdfBuilding.PortalsSpec::externalDoors)
                        .map(SdfBuilding.ExternalDoorsSpec::pool).orElse(List.of());
        Optional<SdfBuilding.PortalEntrySpec> chosen = pickPortalEntry(
                c.sub("ext_door"), extPool, wallLen, entranceRoom.level);
        int doorWidth = chosen.map(SdfBuilding.PortalEntrySpec::effectiveWidth).orElse(1);
        int doorHeight = chosen.map(p -> p.effectiveHeight(false)).orElse(2);

        /** Door base at floor+1. */
        int doorY = entranceRoom.story.floorBlockY() + 1;

        // A wider door is centred only when no socket position was found. Example: width 3 at
        // doorX 10 moves to 9, clamped so that doorX+2 stays within maxX.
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
        // When the loop ends, stepStartDist is the first distance outside a colonnade, or 13 if
        // all 12 cells are inside one.
        for (; stepStartDist <= 12; stepStartDist++) {
            int sx = doorX + outDx * stepStartDist;
            int sz = doorZ + outDz * stepStartDist;
            if (!isInsideColonnadeAtLevel(sx, sz, entranceRoom.level)) break;
        }
        if (stepStartDist > 1) {
            /** Channel runs from (doorX, doorY, doorZ) outward to
             * (doorX + outDx*(stepStartDist-1), ...). */
            double clearHw = outDx == 0 ? (doorWidth - 1) * 0.5 + 0.45 : (stepStartDist - 1) * 0.5 + 0.45;
            // Example: outDz 1, door width 1, stepStartDist 4 gives centre doorZ+2 and half-depth
            // 1.95. The box spans doorZ+0.05 to doorZ+3.95, which clears the three porch cells.
            // The height is at least 3.
            double clearHd = outDz == 0 ? (doorWidth - 1) * 0.5 + 0.45 : (stepStartDist - 1) * 0.5 + 0.45;
            double clearCx = outDx == 0 ? doorX + (doorWidth - 1) * 0.5
                    : doorX + outDx * (stepStartDist * 0.5);
            double clearCz = outDz == 0 ? doorZ + (doorWidth - 1) * 0.5
                    : doorZ + outDz * (stepStartDist * 0.5);
            double clearHy = Math.max(doorHeight, 3) * 0.5;
            BNode porchWalkwayClear = new BTransform(
                    Affine.translation(clearCx, doorY + clearHy, clearCz),
                    box(clearHw, clearHy, clearHd, interiorRole));
            slots.add(new BGroup.Slot(labelForRoom(porchWalkwayClear, entranceRoom, Optional.empty()), null, 8, -1));
        }

        /** Steps: descend from the door towards the terrain. */
        Optional<SdfBuilding.StepsSpec> stepsSpec = spec.portals()
                .flatMap(SdfBuilding.PortalsSpec::externalDoors)
                .flatMap(SdfBuilding.ExternalDoorsSpec::steps);
        /** Default the bottom-step anchor to the first cell past the porch,
         * one block below the door. */
        int bottomStepX = doorX + outDx * stepStartDist;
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
            double terrainY = entranceRoom.story.y0 - 1.0;
            if (c.terrain() != null) {
                double sampled = c.terrain().height(probeX, probeZ);
                // NaN and infinite samples are ignored, and the default below the floor is kept.
                if (!Double.isNaN(sampled) && Double.isFinite(sampled))
                    terrainY = sampled;
            }
            // Example: y0 70 and terrain 66.4 round to 4 steps. The count is clamped to 1..8, so
            // terrain at or above the floor still gives one step. With no terrain the default is
            // y0-1, which gives 1.
            int numSteps = Math.max(1, Math.min(8,
                    (int) Math.round(entranceRoom.story.y0 - terrainY)));
            /** Steps span the door width plus about one block on each side;
             * each step is one cell deep. */
            double halfSpan = (doorWidth - 1) * 0.5 + 1.45;
            // This value is read only when outDx is 0, so the 0 in the other case is never used.
            double centerAlongX = outDx == 0 ? doorX + (doorWidth - 1) * 0.5 : 0;
            double centerAlongZ = outDz == 0 ? doorZ + (doorWidth - 1) * 0.5 : 0;
            for (int s = 0; s < numSteps; s++) {
                /** Step s sits stepStartDist+s cells beyond the door in the
                 * out direction, with its top at y0+1-s, and reaches down to
                 * the terrain. */
                double sx = outDx == 0 ? centerAlongX : doorX + outDx * (stepStartDist + s);
                double sz = outDz == 0 ? centerAlongZ : doorZ + outDz * (stepStartDist + s);
                double syTop = entranceRoom.story.y0 + 1.0 - s;
                // Each step is at least one block tall and reaches down to the terrain when the
                // terrain is lower.
                double syBot = Math.min(terrainY, syTop - 1.0);
                double shw = outDx == 0 ? halfSpan : 0.45;
                double shd = outDz == 0 ? halfSpan : 0.45;
                BNode stepBox = new BTransform(
                        Affine.translation(sx, (syBot + syTop) * 0.5, sz),
                        box(shw, (syTop - syBot) * 0.5, shd, stepRole));
                /** All step columns share the same slope class. */
                slots.add(new BGroup.Slot(new BLabel(stepBox, Optional.of(slopeDir),
                        Optional.of(0), Optional.empty(), Optional.empty(), Optional.empty()), null, 6, -1));
                if (railRole.isPresent()) {
                    /** Rails flanking the steps on both sides. */
                    for (int side : new int[]{-1, +1}) {
                        // With door width 1, halfSpan 1.45 rounds to 1, so the rails stand on the
                        // outermost step columns one block above the step top.
                        double rx = sx + (outDz != 0 ? side * Math.rint(halfSpan) : 0);
                        double rz = sz + (outDx != 0 ? side * Math.rint(halfSpan) : 0);
                        BNode railBox = new BTransform(
                                Affine.translation(rx, syTop + 0.5, rz),
                                box(0.45, 0.5, 0.45, railRole.get()));
                        slots.add(new BGroup.Slot(new BLabel(railBox, Optional.of(slopeDir),
                                Optional.of(0), Optional.empty(), Optional.empty(), Optional.empty()), null, 6, -1));
                    }
                }
                // After the loop, the bottom anchor is the last step, one block below its top.
                bottomStepX = (int) Math.floor(sx);
                bottomStepY = (int) Math.floor(syTop - 1.0);
                bottomStepZ = (int) Math.floor(sz);
            }
        }

        // Both anchors are published even when no steps were built.
        c.publish("building.door.front", List.of(new NamedAnchor(
                "building.door.front", doorX, doorY, doorZ, outDx, 0.0, outDz)));
        c.publish("building.steps.bottom", List.of(new NamedAnchor(
                "building.steps.bottom", bottomStepX, bottomStepY, bottomStepZ,
                outDx, 0.0, outDz)));
    }

    /**
     * The exit anchor belongs to the first room with a negative level. It sits at centre X, one
     * cell before minZ, facing -Z.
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
            // A wall along X is crossed in Z and the other way round. roomA gets the cell on the
            // negative side and roomB the one on the positive side.
            int outDx = pw.alongX ? 0 : 1;
            int outDz = pw.alongX ? 1 : 0;
            int mid = (pw.start + pw.end) / 2;
            int bestPos = pickPartitionDoorCoord(pw, w, mid, outDx, outDz);
            // Precondition: every partition level has a story entry. Otherwise get returns null
            // and this line throws.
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
                // The gap is 0 when the ranges overlap. Example: rAtt.minX 10 and rMain.maxX 7
                // give a gap of 3. Rooms count as candidates only within 4 cells on both axes.
                int gapX = Math.max(0, Math.max(rAtt.minX - rMain.maxX, rMain.minX - rAtt.maxX));
                int gapZ = Math.max(0, Math.max(rAtt.minZ - rMain.maxZ, rMain.minZ - rAtt.maxZ));
                if (gapX <= 4 && gapZ <= 4) {
                    candidates.add(rMain);
                }
            }
            if (candidates.isEmpty()) continue;

            // Sorted in descending order of shared interior count, because b is compared before a.
            candidates.sort((a, b) -> Integer.compare(sharedInteriorCount(rAtt, b), sharedInteriorCount(rAtt, a)));
            boolean connected = false;
            int dy = rAtt.story.floorBlockY() + 1;

            for (RoomInstance rMain : candidates) {
                // This is the overlap rectangle of the two rooms. When they do not overlap it is
                // empty, no cell is scored, and the next candidate is tried.
                int ox0 = Math.max(rAtt.minX, rMain.minX);
                int ox1 = Math.min(rAtt.maxX, rMain.maxX);
                int oz0 = Math.max(rAtt.minZ, rMain.minZ);
                int oz1 = Math.min(rAtt.maxZ, rMain.maxZ);

                int bestDx = Integer.MIN_VALUE;
                int bestDz = Integer.MIN_VALUE;
                int bestScore = Integer.MIN_VALUE;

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

                // The full-height cut is added only when all four neighbours are solid interior
                // (score 40). The sill is placed in every case.
                if (bestScore >= 40) {
                    BNode openCut = new BTransform(
                            Affine.translation(bestDx, dy + 1.0, bestDz),
                            box(0.45, 1.0, 0.45, interiorRole));
                    slots.add(new BGroup.Slot(labelForRoom(openCut, rAtt, Optional.empty()), null, 8, -1));
                }

                BNode passageSill = new BTransform(
                        Affine.translation(bestDx, dy - 0.5, bestDz),
                        box(0.5, 0.5, 0.5, floorRole));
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
                    // The fallback scans the union of both room bounds, widened by 2 cells on
                    // every side.
                    int sx0 = Math.min(rAtt.minX, rMain.minX) - 2;
                    int sx1 = Math.max(rAtt.maxX, rMain.maxX) + 2;
                    int sz0 = Math.min(rAtt.minZ, rMain.minZ) - 2;
                    int sz1 = Math.max(rAtt.maxZ, rMain.maxZ) + 2;

                    int[][] axes = {{1, 0}, {0, 1}};
                    for (int x = sx0; x <= sx1 && !connected; x++) {
                        for (int z = sz0; z <= sz1 && !connected; z++) {
                            for (int[] ax : axes) {
                                int nx = ax[0], nz = ax[1];
                                // The cell is a wall cell between the rooms: one room on each side
                                // along the axis, in either order.
                                boolean forwardMatch = rMain.containsCell(x - nx, z - nz) && rAtt.containsCell(x + nx, z + nz);
                                boolean reverseMatch = rAtt.containsCell(x - nx, z - nz) && rMain.containsCell(x + nx, z + nz);
                                if (!forwardMatch && !reverseMatch) continue;

                                // Both flank cells, perpendicular to the crossing axis, must lie
                                // in solid mass. For axis (1,0) these are (x, z-1) and (x, z+1),
                                // so the opening sits inside a wall and not at a corner.
                                if (!isInsideAnySolidMassAtLevel(x + nz, z - nx, rAtt.level)) continue;
                                if (!isInsideAnySolidMassAtLevel(x - nz, z + nx, rAtt.level)) continue;

                                // The cut reaches across the wall along the crossing axis by at
                                // least 0.65, or 0.75 of the wall thickness. Along the wall it is
                                // 0.45.
                                double cutHw = (nx == 0) ? 0.45 : Math.max(0.65, wallThickness * 0.75);
                                double cutHd = (nz == 0) ? 0.45 : Math.max(0.65, wallThickness * 0.75);

                                BNode openCut = new BTransform(
                                        Affine.translation(x, dy + 1.0, z),
                                        box(cutHw, 1.0, cutHd, interiorRole));
                                slots.add(new BGroup.Slot(labelForRoom(openCut, rAtt, Optional.empty()), null, 8, -1));

                                BNode passageSill = new BTransform(
                                        Affine.translation(x, dy - 0.5, z),
                                        box(cutHw, 0.5, cutHd, floorRole));
                                slots.add(new BGroup.Slot(labelForRoom(passageSill, rAtt, Optional.empty()), null, 3, -1));

                                // Each room records the neighbour cell on its own side of the cut,
                                // chosen by which match held.
                                rAtt.doorways.add(new int[]{forwardMatch ? x + nx : x - nx, dy, forwardMatch ? z + nz : z - nz});
                                rMain.doorways.add(new int[]{forwardMatch ? x - nx : x + nx, dy, forwardMatch ? z - nz : z + nz});
                                connected = true;
                                // This break only leaves the axes loop. The !connected conditions
                                // on the x and z loops stop the rest of the scan.
                                break;
                            }
                        }
                    }
                    if (connected) break;
                }
            }
        }
    }
}
