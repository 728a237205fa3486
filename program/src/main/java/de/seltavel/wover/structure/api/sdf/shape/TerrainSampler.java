package de.seltavel.wover.structure.api.sdf.shape;

/**
 * Ground height at a world column, in block units.
 */
@FunctionalInterface
public interface TerrainSampler {
    /** The ground height (block units) at world column {@code (x, z)}. */
    double height(double x, double z);
}
