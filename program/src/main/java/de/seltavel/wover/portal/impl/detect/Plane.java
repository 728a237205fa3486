package de.seltavel.wover.portal.impl.detect;

import net.minecraft.core.Direction;

/**
 * Coordinate bookkeeping for an axis-aligned plane: the two in-plane coordinates a and b, the fixed
 * coordinate f, and the conversion back to world coordinates.
 */
public final class Plane {
    private Plane() {
    }

    /**
     * In-plane coordinate a (Z for Z-planes, X otherwise).
     */
    public static int a(Direction.Axis axis, int x, int z) {
        // The mapping is: X has a = x, b = y, f = z. Y has a = x, b = z, f = y. Z has a = z, b =
        // y, f = x.
        return axis == Direction.Axis.Z ? z : x;
    }

    /**
     * In-plane coordinate b (Z for Y-planes, Y otherwise).
     */
    public static int b(Direction.Axis axis, int y, int z) {
        return axis == Direction.Axis.Y ? z : y;
    }

    /**
     * The world coordinate held constant across the plane.
     */
    public static int f(Direction.Axis axis, int x, int y, int z) {
        return axis == Direction.Axis.X ? z : axis == Direction.Axis.Z ? x : y;
    }

    public static int x(Direction.Axis axis, int planeA, int fixed) {
        // x(), y() and z() invert a(), b() and f(). Feeding a plane's a, b and f back in gives the
        // original world position.
        return axis == Direction.Axis.Z ? fixed : planeA;
    }

    public static int y(Direction.Axis axis, int planeB, int fixed) {
        return axis == Direction.Axis.Y ? fixed : planeB;
    }

    public static int z(Direction.Axis axis, int planeA, int planeB, int fixed) {
        return axis == Direction.Axis.X ? fixed : axis == Direction.Axis.Z ? planeA : planeB;
    }
}
