package de.seltavel.wover.structure.impl.sdf;

import de.seltavel.wunderlib.math.sdf.Aabb;
import de.seltavel.wunderlib.math.sdf.Blueprint;
import de.seltavel.wunderlib.math.sdf.SdfContext;
import de.seltavel.wunderlib.math.sdf.SdfHit;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * The 2D distance field of a building footprint, measured per block column.
 *
 * <p>A column belongs to the footprint when the blueprint is solid in any of the scanned
 * rows above {@code firstRow}, optionally restricted to one role.
 */
public final class GroundField {
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;
    private final boolean empty;

    /** Distance to the nearest footprint column. */
    private final ColumnDistance outward;
    /**
     * Distance inward from the rim of the flat zone; {@code null} for empty fields.
     * The border ring is exterior so the distance starts at the actual rim columns.
     */
    @Nullable
    private final ColumnDistance inward;

    private final boolean[] footprint;
    private final int width;

    private GroundField(int minX, int minZ, int maxX, int maxZ, boolean[] footprint, double flat) {
        this.minX = minX;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxZ = maxZ;
        this.width = maxX - minX + 1;
        int depth = maxZ - minZ + 1;
        this.footprint = footprint;
        boolean any = false;
        // The field is empty when no column belongs to the footprint.
        for (var b : footprint) any |= b;
        this.empty = !any;
        this.outward = new ColumnDistance(minX, minZ, width, depth, footprint);
        if (empty) {
            this.inward = null;
        } else {
            // The inward grid has a one-column ring around the domain.
            int w = width + 2;
            int d = depth + 2;
            var outside = new boolean[w * d];
            for (int z = 0; z < d; z++) {
                for (int x = 0; x < w; x++) {
                    // Outside: the border ring and every column beyond the flat zone.
                    boolean rim = x == 0 || z == 0 || x == w - 1 || z == d - 1;
                    // Grid index x maps to world minX + x - 1 because of the ring. The negated
                    // test counts a NaN or infinite distance as outside.
                    outside[z * w + x] = rim || !(outward.distance(minX + x - 1, minZ + z - 1) <= flat);
                }
            }
            // The origin moves one column out to match the ring.
            this.inward = new ColumnDistance(minX - 1, minZ - 1, w, d, outside);
        }
    }

    /**
     * @param firstRow      The lowest row the scan starts at.
     * @param depth         How many rows upwards from {@code firstRow} are scanned.
     * @param footprintRole Name of the role that makes up the footprint; {@code null} accepts
     *                      every role.
     */
    public static GroundField build(
        Blueprint world, BoundingBox domain, int firstRow, int depth, @Nullable String footprintRole,
        double flat, List<SdfContext.Ground> grounds
    ) {
        // -1 accepts any role.
        int role = footprintRole == null ? -1 : world.roleId(footprintRole);
        if (footprintRole != null && role < 0) {
            throw new IllegalArgumentException(
                "ground.footprint_role '" + footprintRole + "' is no role of the shape");
        }

        int width = domain.maxX() - domain.minX() + 1;
        int depthZ = domain.maxZ() - domain.minZ() + 1;
        var footprint = new boolean[width * depthZ];

        // Block columns cover [x, x + 1), hence the + 1.0 on the upper bounds.
        Blueprint local = world.cull(new Aabb(
            domain.minX(), firstRow, domain.minZ(),
            domain.maxX() + 1.0, firstRow + depth, domain.maxZ() + 1.0
        ), 8.0);
        // With nothing left after culling, every column stays outside the footprint.
        if (local != null) {
            var hit = new SdfHit(SdfContext.withGrounds(8.0, grounds));
            for (int z = 0; z < depthZ; z++) {
                for (int x = 0; x < width; x++) {
                    // Scanning stops at the first row that marks the column.
                    for (int r = 0; r < depth && !footprint[z * width + x]; r++) {
                        // Samples at block centres.
                        local.eval(domain.minX() + x + 0.5, firstRow + r + 0.5, domain.minZ() + z + 0.5, hit);
                        // A column counts only where it is inside the shape (d < 0) with a role,
                        // and that role matches when one is given.
                        footprint[z * width + x] = hit.role >= 0 && hit.d < 0 && (role < 0 || hit.role == role);
                    }
                }
            }
        }
        return new GroundField(domain.minX(), domain.minZ(), domain.maxX(), domain.maxZ(), footprint, flat);
    }

    /** The inverse of {@link #footprintBits}. */
    public static GroundField fromBits(BoundingBox domain, long[] bits, double flat) {
        int width = domain.maxX() - domain.minX() + 1;
        int depth = domain.maxZ() - domain.minZ() + 1;
        var footprint = new boolean[width * depth];
        // A short bits array leaves the remaining columns outside.
        for (int i = 0; i < footprint.length && (i >> 6) < bits.length; i++) {
            // Column i sits at bit i & 63 of word i >> 6; e.g. column 70 is word 1, bit 6.
            footprint[i] = ((bits[i >> 6] >>> (i & 63)) & 1) != 0;
        }
        return new GroundField(domain.minX(), domain.minZ(), domain.maxX(), domain.maxZ(), footprint, flat);
    }

    /** The footprint as a one-bit-per-column mask in {@code domain} order. */
    public long[] footprintBits() {
        // Rounds up to whole words: 100 columns need 2.
        var bits = new long[(footprint.length + 63) >> 6];
        for (int i = 0; i < footprint.length; i++) {
            if (footprint[i]) bits[i >> 6] |= 1L << (i & 63);
        }
        return bits;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean inFootprint(int x, int z) {
        // Columns outside the domain are never in the footprint.
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ
            && footprint[(z - minZ) * width + (x - minX)];
    }

    /** Outward distance from the footprint. */
    public double distance(int x, int z) {
        return outward.distance(x, z);
    }

    /** Inward distance from the rim of the flat zone; never negative, 0 for empty fields. */
    public double inward(int x, int z) {
        if (inward == null) return 0;
        // Columns outside the flat zone have no inward depth and read 0.
        return inward.distance(x, z) <= 0 ? 0 : inward.distance(x, z);
    }
}
