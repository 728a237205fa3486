/*
 * Computes, for each column of a width by depth grid starting at (minX, minZ), the Euclidean
 * distance to a nearby marked site column. The constructor seeds every site with its own index.
 * When at least one site exists, it runs a forward and a backward sweep in which each column may
 * adopt a neighbour's site if that site is closer. distance then only turns world coordinates into
 * grid indices and measures to the stored site.
 */
package de.seltavel.wover.structure.impl.sdf;

import java.util.Arrays;

/**
 * Distance between grid columns and their nearest site, by two-pass nearest-site propagation.
 */
public final class ColumnDistance {
    private final int minX;
    private final int minZ;
    private final int width;
    private final int depth;
    /** The nearest site cell index per column, -1 = no site known. */
    private final int[] nearest;
    /**
     * Set when any site was seeded; with none, propagate is skipped and every distance stays
     * infinite.
     */
    private boolean any;

    public ColumnDistance(int minX, int minZ, int width, int depth, boolean[] sites) {
        this.minX = minX;
        this.minZ = minZ;
        this.width = width;
        this.depth = depth;
        // Sites are read in the same z * width + x layout, so the flag array must hold at least
        // width * depth entries; a non-positive product gives an empty grid.
        nearest = new int[Math.max(0, width * depth)];
        Arrays.fill(nearest, -1);
        for (int i = 0; i < nearest.length; i++) {
            if (sites[i]) {
                nearest[i] = i;
                any = true;
            }
        }
        if (any) propagate();
    }

    /**
     * Squared distance in grid units, with the site index split back into local x and z. For
     * example, with width 4, site 5 lies at (1, 1), so for column (3, 2) dx = -2, dz = -1 and the
     * result is 5. Long arithmetic keeps large grids from overflowing.
     */
    private long dist2(int site, int x, int z) {
        var dx = site % width - x;
        var dz = site / width - z;
        return (long) dx * dx + (long) dz * dz;
    }

    private void relax(int x, int z, int nx, int nz) {
        if (nx < 0 || nx >= width || nz < 0 || nz >= depth) return;
        var candidate = nearest[nz * width + nx];
        if (candidate < 0) return;
        var idx = z * width + x;
        var current = nearest[idx];
        if (current < 0) {
            nearest[idx] = candidate;
        } else {
            var dc = dist2(candidate, x, z);
            var d = dist2(current, x, z);
            // Equal distances go to the lower site index, so the result doesn't depend on which
            // neighbour offered its site first.
            if (dc < d || (dc == d && candidate < current)) nearest[idx] = candidate;
        }
    }

    /** Two-pass nearest-site propagation: forward over the grid, then backward. */
    private void propagate() {
        for (int z = 0; z < depth; z++) {
            for (int x = 0; x < width; x++) {
                // The forward sweep pulls sites from the left and previous-row neighbours already
                // visited; the reverse walk over the same row then carries them back from the
                // right.
                relax(x, z, x - 1, z);
                relax(x, z, x - 1, z - 1);
                relax(x, z, x, z - 1);
                relax(x, z, x + 1, z - 1);
            }
            for (int x = width - 1; x >= 0; x--) {
                relax(x, z, x + 1, z);
            }
        }
        // The backward sweep mirrors the forward one from the far corner, so sites also spread
        // towards lower x and z.
        for (int z = depth - 1; z >= 0; z--) {
            for (int x = width - 1; x >= 0; x--) {
                relax(x, z, x + 1, z);
                relax(x, z, x + 1, z + 1);
                relax(x, z, x, z + 1);
                relax(x, z, x - 1, z + 1);
            }
            for (int x = 0; x < width; x++) {
                relax(x, z, x - 1, z);
            }
        }
    }

    public double distance(int x, int z) {
        var lx = x - minX;
        var lz = z - minZ;
        // Columns outside the grid, or in a grid with no reachable site, report positive infinity.
        if (lx < 0 || lx >= width || lz < 0 || lz >= depth) return Double.POSITIVE_INFINITY;
        var site = nearest[lz * width + lx];
        return site < 0 ? Double.POSITIVE_INFINITY : Math.sqrt((double) dist2(site, lx, lz));
    }
}
