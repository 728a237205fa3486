package de.seltavel.wover.structure.impl.sdf;

import de.seltavel.wover.structure.api.structures.sdf.SdfGround;
import de.seltavel.wunderlib.math.sdf.Blueprint;
import de.seltavel.wunderlib.math.sdf.GroundProfile;

import java.util.List;
import java.util.function.IntBinaryOperator;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * The writable volume an adaptive piece has to be rendered into.
 *
 * <p>The horizontal is the footprint with the skirt added, because the skirt reaches
 * columns no block occupies. The natural ground is sampled on a {@link #STEP} grid near the
 * footprint, and the box is widened around every sample the skirt reaches.
 */
public final class GroundBounds {
    private GroundBounds() {
    }

    /** Sample stride of the natural-ground scan. */
    public static final int STEP = 4;

    /** Horizontal headroom around every reached sample. */
    private static final int MARGIN = 3;

    /** Vertical headroom around the sampled ground heights. */
    private static final int HEIGHT_MARGIN = 3;

    /**
     * Predicts the box a piece writes into.
     *
     * @param firstRow      The plane the platform sits on.
     * @param naturalGround The natural ground {@code y} of a column.
     * @param limit         The box the skirt must stay in; the shape box is always kept.
     * @param minY          The world floor.
     */
    public static BoundingBox predict(
        Blueprint world, BoundingBox shapeBox, SdfGround config, int firstRow,
        IntBinaryOperator naturalGround,
        @Nullable BoundingBox limit,
        int minY, int maxY
    ) {
        return predict(world, shapeBox, config, firstRow, naturalGround, false, limit, minY, maxY);
    }

    /**
     * @param band Whether the piece is adapted between floor and ceiling; then buried
     *             platform samples do not extend the box downwards.
     */
    public static BoundingBox predict(
        Blueprint world, BoundingBox shapeBox, SdfGround config, int firstRow,
        IntBinaryOperator naturalGround,
        boolean band,
        @Nullable BoundingBox limit,
        int minY, int maxY
    ) {
        GroundProfile gp = config.profile();
        // Rounded up plus one; e.g. maxReach 7.5 gives 9.
        int reach = (int) Math.ceil(gp.maxReach()) + 1;
        BoundingBox domain = new BoundingBox(
            shapeBox.minX() - reach, shapeBox.minY(), shapeBox.minZ() - reach,
            shapeBox.maxX() + reach, shapeBox.maxY(), shapeBox.maxZ() + reach
        );
        // The shape box survives the limit; only the skirt part is cut.
        if (limit != null) domain = intersect(domain, limit, shapeBox);

        GroundField field = GroundField.build(
            world, domain, firstRow, config.footprintHeight(),
            config.footprintRole().orElse(null), gp.flat(), List.of()
        );
        // Without a footprint there is no skirt, so the shape box is returned as is.
        if (field.isEmpty()) return shapeBox;

        int x0 = shapeBox.minX(), z0 = shapeBox.minZ();
        int x1 = shapeBox.maxX(), z1 = shapeBox.maxZ();
        // Includes the platform's ground row below firstRow.
        int y0 = Math.min(shapeBox.minY(), firstRow - 1);
        int y1 = Math.max(shapeBox.maxY(), firstRow);

        // floorDiv keeps negative coordinates on the grid: -5 gives cell -2, sample x -8. Such
        // samples may lie outside the domain; the final clamp trims them.
        var sx0 = Math.floorDiv(domain.minX(), STEP);
        var sz0 = Math.floorDiv(domain.minZ(), STEP);
        var nx = Math.floorDiv(domain.maxX(), STEP) - sx0 + 1;
        var nz = Math.floorDiv(domain.maxZ(), STEP) - sz0 + 1;
        var heights = new int[nx * nz];
        var known = new boolean[nx * nz];
        // Heights are sampled one step beyond the reach, so the neighbours of every reached sample
        // are known.
        double near = gp.maxReach() + STEP;
        for (int ix = 0; ix < nx; ix++) {
            for (int iz = 0; iz < nz; iz++) {
                int x = (sx0 + ix) * STEP;
                int z = (sz0 + iz) * STEP;
                if (field.distance(x, z) <= near) {
                    // Grid index is ix * nz + iz.
                    heights[ix * nz + iz] = naturalGround.applyAsInt(x, z);
                    known[ix * nz + iz] = true;
                }
            }
        }

        int cell = MARGIN;
        for (int ix = 0; ix < nx; ix++) {
            for (int iz = 0; iz < nz; iz++) {
                int x = (sx0 + ix) * STEP;
                int z = (sz0 + iz) * STEP;
                double d = field.distance(x, z);
                if (d > gp.maxReach()) continue;
                boolean platform = d <= gp.flat();
                int g = heights[ix * nz + iz];
                // Same depth limit as the adapter's band: g below firstRow - maxDepth is never
                // reached by fill or cut.
                if (g < firstRow - config.maxDepth()) {
                    // Ground too deep to reach: only the platform's underside reaches down.
                    if (!platform || band) continue;
                    // The island hangs below firstRow by up to the taper depth; one more row is
                    // kept.
                    y0 = Math.min(y0, firstRow - config.underside().taper().depth() - 1);
                } else {
                    // Starts from the sample's own height difference to the platform plane.
                    int straight = Math.abs(g - firstRow);
                    int lo = g, hi = g;
                    // Steepest height difference and height range over the reachable neighbours.
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            int jx = ix + dx, jz = iz + dz;
                            // Neighbours outside the grid or never sampled are skipped.
                            if (jx < 0 || jz < 0 || jx >= nx || jz >= nz || !known[jx * nz + jz]) continue;
                            int ng = heights[jx * nz + jz];
                            if (ng >= firstRow - config.maxDepth()) {
                                straight = Math.max(straight, Math.abs(ng - firstRow));
                                lo = Math.min(lo, ng);
                                hi = Math.max(hi, ng);
                            }
                        }
                    }
                    // Too high above the platform, or beyond the skirt's reach for that slope.
                    if (g - firstRow > config.maxHeight() || !platform && d - 2.0 > gp.reachFor(straight)) continue;
                    // The range covers the neighbours and the platform plane, padded by
                    // HEIGHT_MARGIN.
                    y0 = Math.min(y0, Math.min(lo, firstRow) - HEIGHT_MARGIN);
                    y1 = Math.max(y1, Math.max(hi, firstRow) + HEIGHT_MARGIN);
                }
                // MARGIN is less than STEP, so a reached sample grows the box by 3 blocks around
                // it.
                x0 = Math.min(x0, x - cell);
                z0 = Math.min(z0, z - cell);
                x1 = Math.max(x1, x + cell);
                z1 = Math.max(z1, z + cell);
            }
        }

        // Clamp the horizontal into the domain.
        x0 = Math.max(x0, domain.minX());
        z0 = Math.max(z0, domain.minZ());
        x1 = Math.min(x1, domain.maxX());
        z1 = Math.min(z1, domain.maxZ());
        // Vertically clamped to the world heights.
        return new BoundingBox(x0, Math.max(y0, minY), z0, x1, Math.min(y1, maxY), z1);
    }

    /**
     * Clamps {@code a} horizontally to {@code limit} while keeping everything {@code keep}
     * covers.
     */
    private static BoundingBox intersect(BoundingBox a, BoundingBox limit, BoundingBox keep) {
        // E.g. a.minX -20, limit.minX -10, keep.minX -15: limit gives -10, keep widens it back to
        // -15.
        return new BoundingBox(
            Math.min(Math.max(a.minX(), limit.minX()), keep.minX()), a.minY(),
            Math.min(Math.max(a.minZ(), limit.minZ()), keep.minZ()),
            Math.max(Math.min(a.maxX(), limit.maxX()), keep.maxX()), a.maxY(),
            Math.max(Math.min(a.maxZ(), limit.maxZ()), keep.maxZ())
        );
    }
}
