package de.seltavel.wover.structure.api.sdf.shape;

import de.seltavel.wover.structure.api.markers.SpaceMarkerBlock;
import de.seltavel.wover.structure.impl.markers.SpaceMarkerTemplate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;

final class SdfBuildingGenerator {
    private final ResolveContext c;
    private final SdfBuilding spec;
    private final List<RoomInstance> rooms = new ArrayList<>();

    private void emitPortalTemplateBlocks(
            String name,
            SpaceMarkerTemplate tmpl,
            int anchorX, int anchorY, int anchorZ,
            Mirror mirror, int turns
    ) {
        List<SpaceMarkerTemplate.BlockEntry> real = tmpl.transformedBlocks(mirror, turns);
        if (real.isEmpty()) return;
        int minOx = Integer.MAX_VALUE, minOy = Integer.MAX_VALUE, minOz = Integer.MAX_VALUE;
        for (SpaceMarkerTemplate.BlockEntry b : real) {
            String path = BuiltInRegistries.BLOCK.getKey(b.state().getBlock()).getPath();
            // The block path is matched by substring, so any block whose path contains one of
            // these words counts as the opening.
            if (path.contains("door") || path.contains("pane") || path.contains("glass") || path.contains("bars")) {
                if (b.x() < minOx) minOx = b.x();
                if (b.y() < minOy) minOy = b.y();
                if (b.z() < minOz) minOz = b.z();
            }
        }
        if (minOx == Integer.MAX_VALUE) {
            emitTemplateBlocks(name, tmpl, anchorX, anchorY, anchorZ, mirror, turns);
            return;
        }
        // Shifts the template so the minimum corner of its opening blocks sits on the anchor. If
        // the template has no such blocks, it falls back to pivoting on the first marker.
        emitTransformedEntries(name, real, anchorX - minOx, anchorY - minOy, anchorZ - minOz);
    }

    private void emitTemplateBlocks(
            String name,
            SpaceMarkerTemplate tmpl,
            int anchorX, int anchorY, int anchorZ,
            Mirror mirror, int turns
    ) {
        List<SpaceMarkerTemplate.BlockEntry> real = tmpl.transformedBlocks(mirror, turns);
        if (real.isEmpty()) return;
        // With no markers, the template's local origin lands on the anchor.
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
                // "LootTable" wins over "loot_table". Any other NBT is not carried into the
                // furnishing.
                loot = nbt.getString("LootTable").or(() -> nbt.getString("loot_table"));
            }
            outBlocks.add(new Furnishing.Block(offsetX + b.x(), offsetY + b.y(), offsetZ + b.z(), stateStr, Optional.empty(), loot, 0));
        }
        c.furnishings().add(new Furnishing(name, outBlocks, Optional.empty()));
    }

    private record RoomTemplatePlacement(int ox, int oy, int oz, boolean ceilingMount, boolean elevatedWallMount) {
    }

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
        // Precondition: blocks is non-empty, because getFirst throws otherwise. X/Z align the
        // first block, not the minimum, to the anchor.
        int firstBlockX = blocks.getFirst().x();
        int firstBlockZ = blocks.getFirst().z();
        for (SpaceMarkerTemplate.BlockEntry b : blocks) {
            if (b.y() < minBlockY) minBlockY = b.y();
        }
        boolean elevatedWallMount = hasWall && !hasFloor && !hasCeiling && minBlockY > 1;
        // Defaults to one above the lowest block when no ceiling marker sits higher.
        int maxCeilMarkerY = minBlockY + 1;
        for (SpaceMarkerTemplate.Marker m : markers) {
            if (m.kind() == SpaceMarkerBlock.Kind.CEILING && m.y() > maxCeilMarkerY)
                maxCeilMarkerY = m.y();
        }
        int ox = anchorX - firstBlockX;
        int oy;
        // A ceiling mount hangs its highest ceiling marker on the story ceiling. For example, with
        // ceilBlockY 70 and a top marker at y 3, oy is 67. An elevated wall mount keeps local y as
        // the height above the floor block. Everything else puts its lowest block on anchorY.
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
            // These sets are fresh for each room but shared by the furniture pass and the
            // wall-decor pass. Wall decor therefore avoids furniture placed earlier in the same
            // room. Doorways are seeded as walkable so nothing may block them.
            Set<Long> occupied = new HashSet<>();
            Set<Long> reservedWalkable = new HashSet<>();
            for (int[] d : room.doorways) {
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
            ext.wallDecorPool().ifPresent(this::furnishExteriorWalls);
            ext.garden().ifPresent(this::furnishExteriorGarden);
        }
    }

    private List<SdfBuilding.NamedTemplate> resolveFurnishPool(SdfBuilding.FurnishPoolSpec poolSpec, ResolveContext ctx) {
        // A pool id overrides any inline entries.
        if (poolSpec.poolId().isPresent()) {
            return SdfBuilding.loadPool(poolSpec.poolId().get());
        }
        List<SdfBuilding.NamedTemplate> list = new ArrayList<>();
        for (int i = 0; i < poolSpec.entries().size(); i++) {
            SdfBuilding.FurnishEntrySpec e = poolSpec.entries().get(i);
            double w = Math.max(0.0, e.weight().resolveConstant(ctx.sub("w:" + i)));
            // Entries with a weight of 0 or less are skipped entirely.
            if (w <= 0) continue;
            if (e.nbt().isPresent()) {
                SdfBuilding.loadTemplate(e.nbt().get()).ifPresent(t ->
                        list.add(new SdfBuilding.NamedTemplate(e.nbt().get().toString(), t, w)));
            } else if (!e.blocks().isEmpty()) {
                List<SpaceMarkerTemplate.Cell> cells = new ArrayList<>();
                for (SdfShape.Block b : e.blocks()) {
                    // A block whose state fails to parse, or whose offset access throws, is
                    // dropped. The rest of the entry still builds.
                    try {
                        BlockState st = BlockStateParser.parseForBlock(
                                BuiltInRegistries.BLOCK, b.state(), false).blockState();
                        CompoundTag nbt = null;
                        if (b.loot().isPresent()) {
                            nbt = new CompoundTag();
                            // Stored under "LootTable", the first key read back when blocks are
                            // emitted.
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
        // An explicit count is rounded and floored at 0, so 0 skips the room. Otherwise the
        // default is area/8 clamped to 1..6. For example, area 30 gives 3, area 100 gives 6 and
        // area 5 gives 1.
        int maxItems = room.roomType.spec.count()
                .map(cnt -> Math.max(0, (int) Math.round(cnt.resolveConstant(fc.sub("count")))))
                .orElse(Math.max(1, Math.min(6, room.area() / 8)));
        if (maxItems <= 0) return;
        // This is the first air layer above the floor block.
        int floorY = room.story.floorBlockY() + 1;
        int startPoolIdx = (int) Math.floor(fc.random("pool_offset") * pool.size());
        for (int itemIdx = 0; itemIdx < maxItems; itemIdx++) {
            SdfBuilding.NamedTemplate chosen;
            // The first pool.size() items walk the pool once from a random offset, so every
            // template is tried before weighted picks can repeat one.
            if (itemIdx < pool.size()) {
                chosen = pool.get((startPoolIdx + itemIdx) % pool.size());
            } else {
                chosen = pickNamedTemplate(fc.sub("pick:" + itemIdx), pool);
            }
            if (chosen == null) continue;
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
        // Scales with the room perimeter, clamped to 2..5. For example, 6 + 7 = 13, and 13/3 gives
        // 4.
        int targetCount = Math.max(2, Math.min(5, (room.width() + room.depth()) / 3));
        int floorY = room.story.floorBlockY() + 1;
        int startPoolIdx = (int) Math.floor(wc.random("pool_offset") * pool.size());
        List<int[]> placedXZ = new ArrayList<>();
        for (int itemIdx = 0; itemIdx < targetCount; itemIdx++) {
            SdfBuilding.NamedTemplate chosen = itemIdx < pool.size()
                    ? pool.get((startPoolIdx + itemIdx) % pool.size())
                    : pickNamedTemplate(wc.sub("pick:" + itemIdx), pool);
            if (chosen == null) continue;
            tryPlaceSpacedTemplateInRoom(wc.sub("place:" + itemIdx), room, chosen, floorY, occupied, reservedWalkable,
                    placedXZ, 2);
        }
    }

    private static SdfBuilding.NamedTemplate pickNamedTemplate(ResolveContext ctx, List<SdfBuilding.NamedTemplate> pool) {
        if (pool.isEmpty()) return null;
        double total = 0;
        // Weights are floored at 0.01 so no template ends up with zero chance.
        for (SdfBuilding.NamedTemplate t : pool) total += Math.max(0.01, t.weight());
        double draw = ctx.random("draw") * total;
        for (SdfBuilding.NamedTemplate t : pool) {
            draw -= Math.max(0.01, t.weight());
            if (draw <= 0) return t;
        }
        // Reached when rounding leaves draw just above 0 after the last subtraction. A non-empty
        // pool therefore never yields null.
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
        boolean needsWindow = tmpl.hasMarker(SpaceMarkerBlock.Kind.WINDOW);
        // A template with a window marker can never fit a room without windows, so it is rejected
        // before the candidates are built.
        if (needsWindow && room.windows.isEmpty()) return false;
        List<int[]> candidates = new ArrayList<>();
        for (int x = room.minX; x <= room.maxX; x++) {
            for (int z = room.minZ; z <= room.maxZ; z++) {
                if (!room.hasSolidFloorAt(x, z) || room.isStairCell(x, z)) continue;
                if (minSpacing > 0 && isNearPlacedXZ(placedXZ, x, z, minSpacing)) continue;
                // Each floor cell is tried in all four rotations.
                for (int turns = 0; turns < 4; turns++) {
                    candidates.add(new int[]{x, z, turns});
                }
            }
        }
        if (candidates.isEmpty()) return false;
        // Candidates are scanned in wrap-around order from a random start. The first match wins,
        // so the result depends only on ctx.
        int startOffset = (int) Math.floor(ctx.random("cand_offset") * candidates.size());
        for (int i = 0; i < candidates.size(); i++) {
            int[] cand = candidates.get((startOffset + i) % candidates.size());
            int cx = cand[0], cz = cand[1], turns = cand[2];
            if (matchesRoomConstraints(room, tmpl, cx, roomAirY, cz, turns, occupied, reservedWalkable)) {
                commitTemplateInRoom(named.name(), room, tmpl, cx, roomAirY, cz, turns, occupied, reservedWalkable);
                // Only an ArrayList is appended to. The List.of() passed by tryPlaceTemplateInRoom
                // is immutable, so unspaced placements never record anchors. Callers that want
                // spacing must pass a mutable ArrayList.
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
            // Chebyshev distance: the spot counts as near when both the X and Z gaps are at most
            // dist.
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
                    if (wy != room.story.floorBlockY() || !room.hasSolidFloorAt(wx, wz)
                            || room.isStairCell(wx, wz)) return false;
                }
                case CEILING -> {
                    if (wy != room.story.ceilBlockY() || !room.containsCell(wx, wz)
                            || room.isStairCell(wx, wz)) return false;
                }
                // CLEAR and WALKABLE are checked the same way here. WALKABLE must also be
                // reachable by the flood fill and is reserved when the template is committed.
                case CLEAR -> {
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
        // Elevated wall mounts may sit one cell nearer to doorways than floor-standing items.
        int doorMargin = p.elevatedWallMount() ? 1 : 2;

        for (SpaceMarkerTemplate.BlockEntry b : blocks) {
            int wx = ox + b.x(), wy = oy + b.y(), wz = oz + b.z();
            if (!room.hasSolidFloorAt(wx, wz) || room.isStairCell(wx, wz)) return false;
            if (wy <= room.story.floorBlockY() || wy >= room.story.ceilBlockY()) return false;
            long k = BlockPos.asLong(wx, wy, wz);
            if (occupied.contains(k) || reservedWalkable.contains(k)) return false;
            if (isNearDoorway(room, wx, wz, doorMargin)) return false;
            // Floor-standing templates also claim their column at the air layer (anchorY) as a 2D
            // footprint. This stops stacking over existing furniture and lets the connectivity
            // check treat the footprint as blocked. Ceiling and elevated wall mounts leave the
            // walkway free.
            if (!p.ceilingMount() && !p.elevatedWallMount()) {
                long k2d = BlockPos.asLong(wx, anchorY, wz);
                if (occupied.contains(k2d)) return false;
                newOccupied2D.add(k2d);
            }
        }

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
        // The flood fill starts at the first doorway clamped into the room bounds that has floor.
        // Failing that, it uses the room centre, then the first floor cell found by scanning.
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
        // A template covering the start cell would cut off the entrance, so it is rejected
        // outright.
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

        for (SpaceMarkerTemplate.Marker m : markers) {
            if (m.kind() == SpaceMarkerBlock.Kind.WALKABLE) {
                long wk = BlockPos.asLong(ox + m.x(), airY, oz + m.z());
                if (!visited.contains(wk)) return false;
            }
        }
        // Reserved cells are stored at their real Y, such as a doorway's y or a walkable marker's
        // y. Here they are projected onto airY so they match the visited keys. Reserved cells
        // outside this room are ignored.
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
        // This recomputes the exact placement that matchesRoomConstraints accepted. Both must use
        // the same markers, blocks and turns, or the committed blocks land somewhere other than
        // where they were checked.
        RoomTemplatePlacement p = resolveRoomPlacement(room, tmpl, anchorX, anchorY, anchorZ, markers, blocks);
        int ox = p.ox(), oy = p.oy(), oz = p.oz();

        for (SpaceMarkerTemplate.Marker m : markers) {
            if (m.kind() == SpaceMarkerBlock.Kind.WALKABLE) {
                // Walkable markers are reserved before the blocks so later placements keep them
                // clear.
                reservedWalkable.add(BlockPos.asLong(ox + m.x(), oy + m.y(), oz + m.z()));
            }
        }

        List<Furnishing.Block> outBlocks = new ArrayList<>(blocks.size());
        for (SpaceMarkerTemplate.BlockEntry b : blocks) {
            int wx = ox + b.x(), wy = oy + b.y(), wz = oz + b.z();
            occupied.add(BlockPos.asLong(wx, wy, wz));
            if (!p.ceilingMount() && !p.elevatedWallMount()) {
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
}
