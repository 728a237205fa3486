package de.seltavel.wover.portal.impl.travel;

import de.seltavel.wover.entrypoint.LibWoverPortal;
import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.PortalSize;
import de.seltavel.wover.portal.api.link.LinkContext;
import de.seltavel.wover.portal.api.link.PortalRect;
import de.seltavel.wover.portal.api.shape.PortalCell;
import de.seltavel.wover.portal.api.shape.PortalOrientation;
import de.seltavel.wover.portal.api.shape.PortalShape;
import de.seltavel.wover.portal.api.shape.PortalVariant;
import de.seltavel.wover.portal.impl.detect.Plane;
import de.seltavel.wover.portal.impl.detect.PortalDetector;
import de.seltavel.wover.portal.impl.detect.PortalIndex;
import de.seltavel.wover.portal.impl.detect.PortalRuntime;
import de.seltavel.wover.portal.impl.link.CreatePortalLink;
import de.seltavel.wover.portal.impl.link.LinkSupport;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a new portal near a link's destination.
 * <p>
 * The portal is placed block by block — frame, keystones and an air interior,
 * in the portal's own axis — and then lit. If lighting fails, nothing is
 * returned.
 * <p>
 * Where to build is found by a spiral search (see {@link ColumnSpiral}) outward
 * from the approximate destination. The closest spot with room on both sides is
 * preferred, otherwise the closest spot that hosts the portal itself. If the
 * search finds nothing, a small platform is cleared and the portal built on it.
 */
public final class PortalCreator {
    private PortalCreator() {}

    /** One concrete portal placement the mod can build. */
    public record Blueprint(PortalVariant variant, boolean fixed) {
        public Direction.Axis axis() {
            return variant.axis();
        }
    }

    /**
     * Picks the variant a new portal should be built in.
     * <ul>
     *     <li>A fixed-shape portal uses its variant for the axis.</li>
     *     <li>A free-size portal gets a rectangular frame whose interior is
     *         {@code fallbackW} by {@code fallbackH}, clamped to the size the
     *         portal allows.</li>
     * </ul>
     */
    @Nullable
    public static Blueprint blueprint(PortalRuntime rt, Direction.Axis sourceAxis, int fallbackW, int fallbackH) {
        PortalDefinition def = rt.definition;
        // Non-horizontal portals take Z only from a Z source; any other source axis gives X.
        Direction.Axis axis = def.orientation() == PortalOrientation.HORIZONTAL
                ? Direction.Axis.Y
                : (sourceAxis == Direction.Axis.Z ? Direction.Axis.Z : Direction.Axis.X);

        // Fixed shapes never fall back to a generated rectangle; with no variant on the axis there
        // is no blueprint.
        if (rt.variants != null) {
            for (PortalVariant v : rt.variants.all()) {
                if (v.axis() == axis) return new Blueprint(v, true);
            }
            return null;
        }

        PortalSize s = def.sizeOrDefault();
        int w = Mth.clamp(fallbackW, s.minWidth(), s.maxWidth());
        int h = Mth.clamp(fallbackH, s.minHeight(), s.maxHeight());

        // One-block border around a w by h interior. Example: w 3, h 4 gives "11111", four rows of
        // "10001", then "11111".
        List<String> rows = new ArrayList<>(h + 2);
        rows.add("1".repeat(w + 2));
        for (int i = 0; i < h; i++) rows.add("1" + "0".repeat(w) + "1");
        rows.add("1".repeat(w + 2));

        PortalShape shape = PortalShape.parse(rows).result().orElse(null);
        if (shape == null) return null;
        for (PortalVariant v : shape.variants(def.orientation()).all()) {
            if (v.axis() == axis) return new Blueprint(v, false);
        }
        return null;
    }

    @Nullable
    private static Block first(HolderSet<Block> set) {
        // The set's iteration order decides the block; an empty set gives null.
        return set.stream().findFirst().map(Holder::value).orElse(null);
    }

    private static boolean canReplace(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Waterlogged or liquid positions are rejected even when replaceable.
        return state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    /**
     * a runs along the portal's width, b along its height, f across its plane; pos is overwritten
     * and returned.
     */
    private static BlockPos at(Direction.Axis axis, int a, int b, int f, BlockPos.MutableBlockPos pos) {
        return pos.set(Plane.x(axis, a, f), Plane.y(axis, b, f), Plane.z(axis, a, b, f));
    }

    /**
     * Whether an upright portal can stand in plane {@code f} with its bottom row
     * at {@code b0}: frame cells of the bottom row must be solid, breakable
     * blocks, every other cell must be replaceable.
     */
    private static boolean hostsUpright(ServerLevel level, PortalVariant v, int a0, int b0, int f) {
        Direction.Axis axis = v.axis();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int cb = 0; cb < v.height(); cb++) {
            for (int ca = 0; ca < v.width(); ca++) {
                PortalCell c = v.cell(ca, cb);
                if (c == PortalCell.IGNORED) continue;
                at(axis, a0 + ca, b0 + cb, f, pos);
                if (cb == 0 && c.isFrameLike()) {
                    // The bottom frame row sits on existing solid ground.
                    BlockState s = level.getBlockState(pos);
                    // A negative destroy speed marks an unbreakable block.
                    if (!s.isSolid() || s.getDestroySpeed(level, pos) < 0) return false;
                } else if (!canReplace(level, pos)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether a flat portal can lie in row {@code y}: no cell may hold fluid or
     * be unbreakable, portal cells need a sturdy block below and free space
     * above. With {@code full}, one more block of headroom is required above
     * portal cells and one above every other cell.
     */
    private static boolean hostsFlat(ServerLevel level, PortalVariant v, int a0, int b0, int y, boolean full) {
        var pos = new BlockPos.MutableBlockPos();
        for (int cb = 0; cb < v.height(); cb++) {
            for (int ca = 0; ca < v.width(); ca++) {
                PortalCell c = v.cell(ca, cb);
                if (c == PortalCell.IGNORED) continue;

                pos.set(a0 + ca, y, b0 + cb);
                BlockState here = level.getBlockState(pos);
                if (!here.getFluidState().isEmpty() || here.getDestroySpeed(level, pos) < 0) return false;

                if (c == PortalCell.PORTAL) {
                    // setY moves pos itself, so the sturdy check is made at y - 1; the next cell
                    // resets pos with set().
                    BlockState below = level.getBlockState(pos.setY(y - 1));
                    if (!below.isFaceSturdy(level, pos, Direction.UP) || !below.getFluidState().isEmpty()) return false;
                    if (!canReplace(level, pos.setY(y + 1))) return false;
                    if (full && !canReplace(level, pos.setY(y + 2))) return false;
                } else if (full && !canReplace(level, pos.setY(y + 1))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A candidate location with its squared distance to the start. */
    private static final class Spot {
        int x, y, z;
        /**
         * -1 means not found, since real squared distances are never negative.
         */
        double dist = -1;

        boolean found() { return dist >= 0; }
    }

    /**
     * Builds a portal somewhere near {@code ctx.approx()} and returns its real
     * rectangle so the link can traverse into it.
     */
    public static Optional<PortalRect> create(LinkContext ctx, CreatePortalLink cfg) {
        if (!ctx.canCreate()) return Optional.empty();

        PortalRuntime rt = PortalIndex.current().find(ctx.key());
        if (rt == null) return Optional.empty();

        Block frameBlock = first(rt.definition.frame());
        if (frameBlock == null) {
            LibWoverPortal.C.LOG.warn("Cannot create a portal of " + ctx.key().identifier() + ": its frame has no blocks");
            return Optional.empty();
        }
        Block keystoneBlock = rt.definition.keystone().map(PortalCreator::first).orElse(null);

        Blueprint bp = blueprint(rt, ctx.sourceAxis(), cfg.fallbackWidth(), cfg.fallbackHeight());
        if (bp == null) {
            LibWoverPortal.C.LOG.warn("Cannot create a portal of " + ctx.key().identifier() + ": no shape for the axis");
            return Optional.empty();
        }

        ServerLevel level = ctx.target();
        PortalVariant v = bp.variant();
        Direction.Axis axis = v.axis();

        BlockPos start = ctx.approx();
        WorldBorder border = level.getWorldBorder();
        int minY = level.getMinY();
        int maxY = LinkSupport.maxPlaceableY(level);

        // Covers the larger side in either orientation plus one block for the side planes.
        // Example: a 4 by 5 variant gives 6.
        int footprint = Math.max(v.width(), v.height()) + 1;
        ColumnSpiral spiral = new ColumnSpiral(start.getX(), start.getZ(), cfg.generateRadius(), footprint);
        // getChunkNow only reports chunks already loaded and never loads one.
        ColumnSpiral.ChunkLoaded loaded = (cx, cz) -> level.getChunkSource().getChunkNow(cx, cz) != null;

        boolean upright = axis != Direction.Axis.Y;

        Spot full = new Spot();    // hosts the portal with room around it
        Spot partial = new Spot(); // hosts the portal itself only

        spiral.walk(cfg.searchRadius(ctx.scale()), loaded, (x, z, ring) -> {
            // The spiral moves outward one ring at a time, so once a full spot
            // has been found, no column on this or a farther ring can be closer.
            if (full.found() && (double) ring * ring >= full.dist) return true;

            // Checks the origin and the far corner along the width, and for flat portals also
            // along the height.
            if (!border.isWithinBounds(x, z)
                    || !border.isWithinBounds(x + (axis == Direction.Axis.Z ? 0 : v.width()),
                    z + (axis == Direction.Axis.Z ? v.width() : (axis == Direction.Axis.Y ? v.height() : 0)))) {
                return false;
            }

            // Load (and if needed generate) the column's chunk.
            level.getChunk(x >> 4, z >> 4);

            // Capped so the scan never starts above the placeable height.
            int top = Math.min(maxY, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
            BlockPos.MutableBlockPos col = new BlockPos.MutableBlockPos(x, top, z);

            // After the inner loop y is the run's floor; the next y-- lands on the block under it,
            // so each run is handled once.
            for (int y = top; y >= minY; y--) {
                col.setY(y);
                if (!canReplace(level, col)) continue;
                // Follow the run of replaceable blocks down to its floor.
                int firstEmpty = y;
                while (y > minY && canReplace(level, col.setY(y - 1))) y--;
                // A block must exist under the floor, and the portal's top must stay within maxY.
                if (y - 1 < minY || y + v.height() - 1 > maxY) continue;
                // delta is the run's height minus one, counted from the top of the scan. Example:
                // a run from 64 up to 66 gives 2.
                int delta = firstEmpty - y;
                // Upright portals skip gaps of two or three blocks.
                if (upright && delta > 0 && delta < 3) continue;

                int a0 = axis == Direction.Axis.Z ? z : x;
                int f = axis == Direction.Axis.Z ? x : z;
                // Includes the vertical offset, so a floor far above or below the start ranks
                // farther.
                double dist = start.distSqr(new BlockPos(x, y, z));

                boolean grounded;
                boolean open;
                if (upright) {
                    // Full spots also host the portal in the planes on either side.
                    grounded = hostsUpright(level, v, a0, y - 1, f);
                    open = grounded && hostsUpright(level, v, a0, y - 1, f - 1)
                            && hostsUpright(level, v, a0, y - 1, f + 1);
                } else {
                    grounded = hostsFlat(level, v, x, z, y - 1, false);
                    open = grounded && hostsFlat(level, v, x, z, y - 1, true);
                }
                if (!grounded) continue;

                if (open && (!full.found() || full.dist > dist)) {
                    full.x = x;
                    full.y = y;
                    full.z = z;
                    full.dist = dist;
                }
                // Partial spots are only recorded until a full spot exists; after that they are
                // never used.
                if (!full.found() && (!partial.found() || partial.dist > dist)) {
                    partial.x = x;
                    partial.y = y;
                    partial.z = z;
                    partial.dist = dist;
                }
            }
            return false;
        });

        Spot spot = full.found() ? full : partial;
        int ox, oy, oz;

        if (spot.found()) {
            ox = spot.x;
            // Flat portals lie in the floor row, one below y; upright ones keep y and build lowers
            // the bottom row by one.
            oy = axis == Direction.Axis.Y ? spot.y - 1 : spot.y;
            oz = spot.z;
        } else {
            // No spot found: build a small platform at the destination so
            // there is something to stand on.
            int maxStart = maxY - (v.height() + 4);
            int minStart = Math.min(Math.max(minY + 2, 70), maxStart);
            if (maxStart < minStart) return Optional.empty();

            // Centres the portal on the start along its width, and along its height for flat
            // portals, then keeps it inside the border.
            BlockPos c = border.clampToBounds(new BlockPos(
                    start.getX() - (axis == Direction.Axis.Z ? 0 : v.width() / 2),
                    Mth.clamp(start.getY(), minStart, maxStart),
                    start.getZ() - (axis == Direction.Axis.Z ? v.width() / 2 : (axis == Direction.Axis.Y ? v.height() / 2 : 0))));
            ox = c.getX();
            oy = c.getY();
            oz = c.getZ();

            // Loads or generates the chunk before any block is placed in it.
            level.getChunk(ox >> 4, oz >> 4);
            buildPlatform(level, v, ox, oy, oz, frameBlock);
        }

        return build(level, rt, bp, ox, oy, oz, frameBlock, keystoneBlock);
    }

    /**
     * Lays the frame floor and clears the area above it, so the portal stands
     * on something solid.
     */
    private static void buildPlatform(ServerLevel level, PortalVariant v, int ox, int oy, int oz, Block frameBlock) {
        Direction.Axis axis = v.axis();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Flat portals get a frame floor at oy - 1 and three blocks of air above the portal row;
        // the portal row itself is left for build.
        if (axis == Direction.Axis.Y) {
            for (int cb = 0; cb < v.height(); cb++) {
                for (int ca = 0; ca < v.width(); ca++) {
                    level.setBlockAndUpdate(pos.set(ox + ca, oy - 1, oz + cb), frameBlock.defaultBlockState());
                    for (int dy = 1; dy <= 3; dy++) {
                        level.setBlockAndUpdate(pos.set(ox + ca, oy + dy, oz + cb), Blocks.AIR.defaultBlockState());
                    }
                }
            }
            return;
        }

        int a0 = axis == Direction.Axis.Z ? oz : ox;
        int f0 = axis == Direction.Axis.Z ? ox : oz;
        // Upright portals get the plane itself and one plane on each side. Each has a frame floor
        // at oy - 1, matching build's bottom row, and air above it.
        for (int f = f0 - 1; f <= f0 + 1; f++) {
            for (int ca = 0; ca < v.width(); ca++) {
                for (int cb = 0; cb < v.height(); cb++) {
                    BlockState s = cb == 0 ? frameBlock.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    level.setBlockAndUpdate(at(axis, a0 + ca, oy - 1 + cb, f, pos), s);
                }
            }
        }
    }

    /**
     * Places the blocks of {@code v} at {@code (ox, oy, oz)}, lights the
     * interior and returns its bounds.
     */
    private static Optional<PortalRect> build(
            ServerLevel level, PortalRuntime rt, Blueprint bp,
            int ox, int oy, int oz,
            Block frameBlock, @Nullable Block keystoneBlock
    ) {
        PortalVariant v = bp.variant();
        Direction.Axis axis = v.axis();

        int a0, b0, f;
        // Maps the world origin to plane coordinates; upright portals start one block below oy, as
        // chosen by the search.
        switch (axis) {
            case X -> {
                a0 = ox;
                b0 = oy - 1;
                f = oz;
            }
            case Y -> {
                a0 = ox;
                b0 = oz;
                f = oy;
            }
            default -> {
                a0 = oz;
                b0 = oy - 1;
                f = ox;
            }
        }

        var pos = new BlockPos.MutableBlockPos();
        LongList interior = new LongArrayList();
        BlockState air = Blocks.AIR.defaultBlockState();

        for (int cb = 0; cb < v.height(); cb++) {
            for (int ca = 0; ca < v.width(); ca++) {
                PortalCell c = v.cell(ca, cb);
                if (c == PortalCell.IGNORED) continue;

                at(axis, a0 + ca, b0 + cb, f, pos);
                switch (c) {
                    case FRAME -> level.setBlockAndUpdate(pos, frameBlock.defaultBlockState());
                    case KEYSTONE -> level.setBlockAndUpdate(pos, (keystoneBlock != null ? keystoneBlock : frameBlock).defaultBlockState());
                    case PORTAL -> {
                        // Clients get the change, but neighbours are not updated; the positions
                        // are collected for lighting.
                        level.setBlock(pos, air, Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
                        interior.add(pos.asLong());
                    }
                    default -> {}
                }
            }
        }

        // Lighting may reject the portal; then nothing is returned.
        PortalDetector.Found found = new PortalDetector.Found(rt, axis, bp.fixed() ? v : null, interior, null);
        if (!PortalDetector.light(level, found, null)) {
            return Optional.empty();
        }

        // The returned bounds are those of the interior cells, not the frame.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < interior.size(); i++) {
            long p = interior.getLong(i);
            minX = Math.min(minX, BlockPos.getX(p));
            minY = Math.min(minY, BlockPos.getY(p));
            minZ = Math.min(minZ, BlockPos.getZ(p));
            maxX = Math.max(maxX, BlockPos.getX(p));
            maxY = Math.max(maxY, BlockPos.getY(p));
            maxZ = Math.max(maxZ, BlockPos.getZ(p));
        }
        return Optional.of(PortalRect.around(axis, new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ)));
    }
}
