package de.seltavel.wover.structure.api.sdf.shape;
import de.seltavel.wunderlib.math.sdf.Aabb;
import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BIntersect;
import de.seltavel.wunderlib.math.sdf.BLabel;
import de.seltavel.wunderlib.math.sdf.BLayers;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BRoof;
import de.seltavel.wunderlib.math.sdf.BTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

final class SdfBuildingGenerator {
    
    private final ResolveContext c;
    private final SdfBuilding spec;
    
    private final double wallThickness;
    
    // Role shortcuts
    private final int wallRole;
    private final int floorRole;
    private final int partitionRole;
    private final int interiorRole;
    private final int bodyTempRole;
    
    // Shared state
    private final Map<Integer, StoryBounds> stories = new TreeMap<>();
    private final List<ResolvedMass> masses = new ArrayList<>();
    
    private final List<Aabb> shapeAttachmentBoxes = new ArrayList<>();
    private final List<BGroup.Slot> slots = new ArrayList<>();
    private final List<RoomInstance> rooms = new ArrayList<>();
    private final List<PartitionWall> partitions = new ArrayList<>();
    private final List<PartitionSplit> partitionSplits = new ArrayList<>();
    
    record StoryBounds(int level, double y0, double y1, double height, Optional<SdfBuilding.StairSpec> stairs) {
        /**
         * This uses floor rather than truncation, so y0=-0.5 maps to -1, not 0.
         */
        int floorBlockY() { return (int)Math.floor(y0); }
        int ceilBlockY() { return (int)Math.floor(y1); }
    }
    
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
            // The extent never drops below half a block, so an inset larger than the half-size
            // still leaves a nonzero divisor.
            double ex = Math.max(0.5, hw - inset);
            double ez = Math.max(0.5, hd - inset);
            double dx = x - cx;
            double dz = z - cz;
            if (footprint == BRoof.Footprint.RECT) {
                // The 1e-6 tolerance keeps points that lie exactly on the edge inside.
                return Math.abs(dx) <= ex + 1e-6 && Math.abs(dz) <= ez + 1e-6;
            }
            // Ellipse test on the normalised offsets, with the same small tolerance.
            return (dx * dx) / (ex * ex) + (dz * dz) / (ez * ez) <= 1.000001;
        }

        @Nullable
        public ResolvedMass parent() {
            return parent;
        }

    }
    
    // Partition wall between rooms
    record PartitionWall(int level, RoomInstance roomA, RoomInstance roomB, boolean alongX, int coord, int start, int end) {
        /**
         * Both ends are inclusive: start=3 and end=7 give 5.
         */
        int length() { return end - start + 1; }
    }

    record PartitionSplit(int level, ResolvedMass mass, RoomInstance labelRoom, boolean alongX, int coord, int start, int end) {
    }
    
    // ── Shape-based attachment ─────────────────────────
    private void resolveShapeAttachment(ResolveContext ac, ResolvedMass parent, SdfBuilding.AttachmentSpec as) {
        Identifier shapeId = as.shape().orElseThrow();
        double along = as.offset().map(o -> o.resolveConstant(ac.sub("offset"))).orElse(0.0);
        SdfShape extShape = c.findShape(shapeId);
        BNode localNode;
        if (extShape != null) {
            ResolveContext sc = ac.enterShape(extShape, as.params(), as.roles(), "shape:" + shapeId);
            localNode = extShape.root().resolve(sc);
        } else {
            // Minimal fallback node if shape not found
            double chH = Math.max(8, parent.maxY - Math.min(0, parent.minY) + 5);
            // The box rests on y=0 and rises chH; for example, maxY=12 and minY=4 give chH=17.
            localNode = new BTransform(Affine.translation(0, chH * 0.5, 0), box(1.5, chH * 0.5, 1.5, wallRole));
        }
        // Measure shape bounds to place on correct wall edge
        Aabb sb = localNode.bounds(0);
        // Half-widths are at least 1; an empty measurement falls back to 1.5.
        double shw = sb.isEmpty() ? 1.5 : Math.max(1, (sb.maxX() - sb.minX()) * 0.5);
        double shd = sb.isEmpty() ? 1.5 : Math.max(1, (sb.maxZ() - sb.minZ()) * 0.5);
        // Default placement: north wall, centred
        double tx = parent.cx + along;
        // These defaults are kept only for an anchor string no case matches: the shape is then
        // centred on the north wall line with no depth offset and no turn.
        double tz = parent.cz - parent.hd;
        int turns = 0; // 0 = original orientation
        String anchorOrSide = as.anchor().or(as::side).orElse("wall_north").toLowerCase(java.util.Locale.ROOT);
        switch (anchorOrSide) {
            case "wall_north", "north" -> {
                tx = parent.cx + along;
                // The shape's centre sits shd outside the wall line minus one block, so its inner
                // face lands one block inside the parent's wall; for example, cz=0, hd=5 and
                // shd=1.5 give tz=-5.5, spanning -7 to -4.
                tz = parent.cz - parent.hd - shd + 1.0; // Center shape: local Z extends [-shd, shd]
                turns = 0;
            }
            case "wall_south", "south" -> {
                tx = parent.cx + along;
                tz = parent.cz + parent.hd + shd - 1.0; // Center shape: local Z extends [-shd, shd]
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
            // Corner anchors centre the shape on the corner point, ignore the offset and keep
            // turns at 0.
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
            // For example, shw=1.5 is 3 blocks, so the centre is rounded; shw=1.0 is 2 blocks, so
            // the centre goes to floor+0.5.
            tx = (wBlocks % 2 == 1) ? Math.round(tx) : Math.floor(tx) + 0.5;
            tz = (dBlocks % 2 == 1) ? Math.round(tz) : Math.floor(tz) + 0.5;
        }
        
        // The rotation is applied before the translation, so the shape turns about its own origin
        // before it is moved to (tx, tz).
        Affine placement = Affine.rotation(0, turns * 90.0, 0).then(Affine.translation(tx, 0, tz));
        
        BNode placedNode = new BTransform(placement, localNode);
        // Chimneys use a higher slot order than other attachments.
        slots.add(new BGroup.Slot(placedNode, null, isChimney ? 8 : 7, -1));
        
        // The bounds are padded by 0.5; only finite, non-empty boxes are recorded.
        Aabb worldBox = placedNode.bounds(0.5);
        if (!worldBox.isEmpty() && worldBox.isFinite()) shapeAttachmentBoxes.add(worldBox);
        
        // The extension, flue and campfire are skipped when the shape measured empty.
        if (isChimney && !sb.isEmpty()) {
            // The chimney must reach 2 above the parent top, or above the roof height (default 4)
            // plus thickness plus 2; for example, maxY=20, rH=4 and rT=1 give 27.
            double topRequiredY = parent.maxY + 2.0;
            if (parent.roof.isPresent()) {
                double rH = parent.roof.get().height().map(h -> h.resolveConstant(ac.sub("parent_roof_h"))).orElse(4.0);
                double rT = parent.roof.get().thickness().resolveConstant(ac.sub("parent_roof_t"));
                topRequiredY = Math.max(topRequiredY, parent.maxY + rH + rT + 2.0);
            }
            
            double curMaxY = sb.maxY();
            double finalMaxY = Math.max(curMaxY, Math.ceil(topRequiredY));
            // Extend the shaft up to the required height, overlapping the shape slightly to avoid a seam.
            if (finalMaxY > curMaxY + 0.25) {
                double extH = (finalMaxY - curMaxY) + 0.5;
                // The box spans curMaxY-0.25 to finalMaxY+0.25; for example, curMaxY=10 and
                // finalMaxY=27 give extH=17.5 and a span from 9.75 to 27.25.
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
            // For example, finalMaxY=27 gives rimY=26 and campfireY=25.
            int rimY = (int) Math.floor(finalMaxY - 0.5);
            int campfireY = rimY - 1;
            // The half-extent of 0.45 keeps the plug and the flue within the single column at
            // (flueX, flueZ); the plug spans campfireY-1 to campfireY.
            BNode basePlug = new BTransform(
                    Affine.translation(flueX, campfireY - 0.5, flueZ),
                    box(0.45, 0.5, 0.45, wallRole)
            );
            slots.add(new BGroup.Slot(basePlug, null, 8, -1));

            // The flue spans campfireY to campfireY+3 and uses order 9, above the order 8 of the
            // shaft and plug, so it carves them.
            BNode flueCut = new BTransform(
                    Affine.translation(flueX, campfireY + 1.5, flueZ),
                    box(0.45, 1.5, 0.45, interiorRole)
            );
            slots.add(new BGroup.Slot(flueCut, null, 9, -1));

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
        // Radii within 1e-6 of each other use a plain cylinder; otherwise a unit cylinder is
        // scaled on X and Z.
        if (Math.abs(rx - rz) < 1e-6) return cylinder(rx, hy, role);
        return new BTransform(Affine.scale(rx, 1.0, rz), cylinder(1.0, hy, role));
    }
    
    private static BNode createMassVolume(ResolvedMass m, double y0, double y1, int role) {
        return createMassVolume(m.cx, m.cz, m.hw, m.hd, m.footprint, y0, y1, role);
    }
    
    private static BNode createMassVolume(double cx, double cz, double hw, double hd,
                                          BRoof.Footprint footprint, double y0, double y1, int role) {
        double cy = (y0 + y1) * 0.5;
        // The half-height is at least 0.1, so an empty or inverted span still yields a thin
        // volume.
        double hy = Math.max(0.1, (y1 - y0) * 0.5);
        BNode prim;
        if (footprint == BRoof.Footprint.RECT) {
            prim = box(hw, hy, hd, role);
        } else {
            prim = newEllipticCylinder(hw, hy, hd, role);
        }
        return new BTransform(Affine.translation(cx, cy, cz), prim);
    }

    private void buildVolumetricShellAndFloors() {
        // Per-story solid slices of all non-colonnade masses; they are unioned into one layered shell below.
        List<BGroup.Slot> solidMassSlots = new ArrayList<>();

        
        for (int i = 0; i < masses.size(); i++) {
            ResolvedMass m = masses.get(i);
            ResolveContext mc = c.sub("shell_mass:" + i + ":" + m.name);

            // Colonnade masses skip the solid slices and all roof handling; only the underside
            // step below still applies to them.
            if (m.wallStyle.isColonnade()) {
                buildColonnadeMass(mc, m);
            } else {
                // ── Solid body volume ────────────────────────────────────────
                for (int lvl : m.levels) {
                    // Every level in m.levels must have an entry in stories, or sb is null here.
                    StoryBounds sb = stories.get(lvl);
                    // Room used to label the slice
                    RoomInstance nearestRoom = findRoomForMassAndLevel(m, lvl);
                    // Extend the slice into the next story so stacked slices overlap instead of just touching.
                    double sliceY1 = (lvl < m.maxLevel && m.levels.contains(lvl + 1)) ? sb.y1 + wallThickness + 0.5 : sb.y1;
                    BNode sliceVol = createMassVolume(m, sb.y0, sliceY1, bodyTempRole);
                    
                    BNode labeledSlice = new BLabel(
                        sliceVol,
                        Optional.empty(),
                        Optional.of(lvl),
                        nearestRoom != null ? Optional.of(nearestRoom.roomId) : Optional.empty(),
                        nearestRoom != null ? Optional.of(nearestRoom.roomType.index) : Optional.empty(),
                        Optional.of(sb.y0)
                    );
                    solidMassSlots.add(new BGroup.Slot(labeledSlice, null, 0, -1));
                }
                
                // Pitched roofs get their own layered shell; every roof also gets a cut roof shell.
                if (m.roof.isPresent()) {
                    SdfRoof roofSpec = m.roof.get();
                    roofSpec.resolveShellRole(mc, spec.roofRole());
                    BRoof roofBody = roofSpec.resolveRoof(
                            mc.sub("roof_body"), m.hw * 2.0, m.hd * 2.0, m.footprint, -1, bodyTempRole);
                    
                    // Flat and crenellated roofs, and roofs of zero height, get no gable shell,
                    // only the cut roof shell.
                    if (roofBody.height() > 0 && 
                        roofBody.style() != BRoof.Style.FLAT && 
                        roofBody.style() != BRoof.Style.CRENELLATED) {
                        // Top story plus roof body, hollowed as one shell
                        RoomInstance topRoom = findRoomForMassAndLevel(m, m.maxLevel);
                        StoryBounds topSb = stories.get(m.maxLevel);
                        
                        // The top-story volume reaches 0.5 past maxY, where the roof body is
                        // placed, so the two overlap before being hollowed together.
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
                        
                        BLayers gableShell = new BLayers(
                            labeledBody, null,
                            false,
                            new double[]{wallThickness + 0.25},
                            java.util.List.of(wallRole),
                            interiorRole,
                            java.util.List.of(), java.util.List.of(), true, java.util.List.of()
                        );
                        slots.add(new BGroup.Slot(gableShell, null, 0, -1));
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
            // A single slice is used directly instead of being wrapped in a one-element group.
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
            slots.add(new BGroup.Slot(shell, null, 1, -1));
        }
        
        // ── Interior floor slabs and open-air carves ──────────────
        // Per-room air volume and floor slab, clipped to the inner footprint for non-rectangular masses.
        for (RoomInstance room : rooms) {
            // Room bounds are inclusive block coordinates; ±0.5 moves them to block edges. For
            // example, minX=2 and maxX=5 give 1.5 to 5.5, with centre 3.5 and half-width 2.
            double rx0 = room.minX - 0.5, rx1 = room.maxX + 0.5;
            double rz0 = room.minZ - 0.5, rz1 = room.maxZ + 0.5;
            double rcx = (rx0 + rx1) * 0.5, rcz = (rz0 + rz1) * 0.5;
            double rhw = (rx1 - rx0) * 0.5, rhd = (rz1 - rz0) * 0.5;
            
            // Open air above floor for this room
            BNode roomAirBox = createMassVolume(rcx, rcz, rhw, rhd, room.mass.footprint, room.story.y0 + 1, room.story.y1, interiorRole);
            // Non-rectangular rooms are intersected with the mass inset by wallThickness+0.25, so
            // air does not cut through the curved wall.
            BNode clippedAir = room.mass.footprint == BRoof.Footprint.RECT ? roomAirBox : 
                new BIntersect(List.of(roomAirBox, createMassVolume(room.mass.cx, room.mass.cz, 
                    room.mass.hw - wallThickness - 0.25, room.mass.hd - wallThickness - 0.25, room.mass.footprint, room.story.y0 + 1, room.story.y1, interiorRole)), 0);
            
            slots.add(new BGroup.Slot(labelForRoom(clippedAir, room, Optional.empty()), null, 2, -1));
            
            // Floor slab for this room
            BNode floorSlab = createMassVolume(rcx, rcz, rhw, rhd, room.mass.footprint, room.story.y0, room.story.y0 + 1, floorRole);
            BNode clippedFloor = room.mass.footprint == BRoof.Footprint.RECT ? floorSlab : 
                new BIntersect(List.of(floorSlab, createMassVolume(room.mass.cx, room.mass.cz, 
                    room.mass.hw - wallThickness - 0.25, room.mass.hd - wallThickness - 0.25, room.mass.footprint, room.story.y0, room.story.y0 + 1, floorRole)), 0);
            
            slots.add(new BGroup.Slot(labelForRoom(clippedFloor, room, Optional.empty()), null, 3, -1));
        }

        // This runs after all room floors are added and before the partition walls.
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

            // The extension stops at the first failing step; for example, start=4 tests 3, then 2,
            // then 1.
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

            BNode partFloorBox = new BTransform(
                    Affine.translation(wcx, sb.y0 + 0.5, wcz),
                    box(whw, 0.5, whd, floorRole)
            );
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
            slots.add(new BGroup.Slot(labelForRoom(clippedPartFloor, ps.labelRoom, Optional.empty()), null, 3, -1));

            double topY = sb.y1;
            // Only on the mass's top level with a roof does the wall rise by the roof height
            // (default 4) into the roof space.
            if (ps.level == ownMass.maxLevel && ownMass.roof.isPresent()) {
                topY += ownMass.roof.get().height().map(h -> h.resolveConstant(c.sub("part_top"))).orElse(4.0);
            }
            BNode wallBox = new BTransform(
                    Affine.translation(wcx, (sb.y0 + 1.0 + topY) * 0.5, wcz),
                    box(whw, (topY - (sb.y0 + 1.0)) * 0.5, whd, partitionRole)
            );
            BNode clippedWall = wallBox;
            // The raised wall is intersected with the story volume plus the roof body, so it stays
            // inside the roof outline.
            if (topY > sb.y1 && ownMass.roof.isPresent()) {
                BRoof roofBody = ownMass.roof.get().resolveRoof(c.sub("part_roof_clip"),
                        ownMass.hw * 2.0, ownMass.hd * 2.0, ownMass.footprint, -1, partitionRole);
                BNode lowerBody = createMassVolume(ownMass, sb.y0 + 1.0, sb.y1, partitionRole);
                BNode upperBody = new BTransform(Affine.translation(ownMass.cx, sb.y1, ownMass.cz), roofBody);
                BNode allowed = new BGroup(List.of(new BGroup.Slot(lowerBody, null, 0, -1), new BGroup.Slot(upperBody, null, 0, -1)), 0);
                clippedWall = new BIntersect(List.of(wallBox, allowed), 0);
            }
            slots.add(new BGroup.Slot(labelForRoom(clippedWall, ps.labelRoom, Optional.empty()), null, 4, -1));
        }
    }

}
