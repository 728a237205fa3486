package de.seltavel.wover.structure.impl.sdf;

/**
 * The terrain a ground adaptation reads from and writes into, limited to the heights
 * {@link #minY()}..{@link #maxY()}.
 */
public interface GroundLevel extends SdfPlacer.Target {
    /**
     * The lowest usable height, inclusive.
     */
    int minY();

    /**
     * The highest usable height, inclusive.
     */
    int maxY();
}
