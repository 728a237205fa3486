package de.seltavel.wunderlib.math.sdf;

/** The density that ground adds to a column of terrain: solid below its surface, air above. */
public final class GroundDensity {
    /** Blocks over which the term passes from full solid to full air around the surface. */
    public static final double BLEND = 2.0;

    private GroundDensity() {
    }

    /**
     * The term at height {@code y}: {@code strength} deep below {@code surface}, {@code -strength}
     * high above, linear across {@link #BLEND} blocks around it, and 0 outside
     * {@code bottom..top}.
     */
    public static float term(double strength, int surface, int bottom, int top, int y) {
        if (y < bottom || y > top) return 0.0F;
        // The block at surface - 1 is the top of the ground; its centre lies half a block under
        // the surface.
        return (float) (strength * Math.clamp((surface - (y + 0.5)) / BLEND, -1.0, 1.0));
    }
}
