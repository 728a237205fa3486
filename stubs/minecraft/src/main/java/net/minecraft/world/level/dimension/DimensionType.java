// Stand-in for Minecraft (not served from Maven Central): the kind of a dimension, here only its coordinate scale.
package net.minecraft.world.level.dimension;

public record DimensionType(double coordinateScale) {
    /** How far one block of the source dimension reaches in the target, as the nether portal counts it. */
    public static double getTeleportationScale(DimensionType from, DimensionType to) {
        return from.coordinateScale() / to.coordinateScale();
    }
}
