package de.seltavel.wover.portal.api.link;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * A rectangular axis-aligned portal area.
 *
 * @param axis   orientation axis of the portal
 * @param minA   minimum block coord along the first in-plane axis
 * @param minB   minimum block coord along the second in-plane axis
 * @param sizeA  extent along the first in-plane axis
 * @param sizeB  extent along the second in-plane axis
 * @param f      coordinate perpendicular to the portal plane
 */
public record PortalRect(Direction.Axis axis, int minA, int minB, int sizeA, int sizeB, int f) {

    /**
     * Build a rect from an axis and inclusive (min, max) corners.
     */
    public static PortalRect around(Direction.Axis axis, BlockPos min, BlockPos max) {
        // A is x for X and Y axes and z for Z. B is y for X and Z axes and z for Y. The fixed
        // coordinate is the remaining one.
        int minA = axis == Direction.Axis.Z ? min.getZ() : min.getX();
        int maxA = axis == Direction.Axis.Z ? max.getZ() : max.getX();
        int minB = axis == Direction.Axis.Y ? min.getZ() : min.getY();
        int maxB = axis == Direction.Axis.Y ? max.getZ() : max.getY();
        int fixed = axis == Direction.Axis.X
                ? min.getZ()
                : (axis == Direction.Axis.Z ? min.getX() : min.getY());
        // Corners are inclusive, so min 3 and max 5 give size 3. A min above its max gives a size
        // of zero or less.
        return new PortalRect(axis, minA, minB, maxA - minA + 1, maxB - minB + 1, fixed);
    }

    public BlockPos minCorner() {
        return new BlockPos(x(minA, f), y(minB, f), z(minA, minB, f));
    }

    public BlockPos maxCorner() {
        // The last covered block is at min + size - 1 because sizes count blocks.
        int endA = minA + sizeA - 1;
        int endB = minB + sizeB - 1;
        return new BlockPos(x(endA, f), y(endB, f), z(endA, endB, f));
    }

    public Vec3 centre() {
        // This is the geometric centre of the blocks. For minA 10 and sizeA 2 it is 11.0, on the
        // edge between the two blocks. Adding 0.5 to the fixed coordinate puts it mid-block.
        double centreA = minA + sizeA / 2.0;
        double centreB = minB + sizeB / 2.0;
        double centreFixed = f + 0.5;
        return new Vec3(x(centreA, centreFixed), y(centreB, centreFixed), z(centreA, centreB, centreFixed));
    }

    /**
     * @return whether a given block-position falls within the portal area
     */
    public boolean contains(BlockPos pos) {
        int a = axis == Direction.Axis.Z ? pos.getZ() : pos.getX();
        int b = axis == Direction.Axis.Y ? pos.getZ() : pos.getY();
        int ff = axis == Direction.Axis.X
                ? pos.getZ()
                : (axis == Direction.Axis.Z ? pos.getX() : pos.getY());
        // Upper bounds are exclusive because minA + sizeA is one past the last block.
        return ff == f && a >= minA && a < minA + sizeA && b >= minB && b < minB + sizeB;
    }

    // Map in-plane (A, B, fixed) semantics onto concrete x/y/z block coordinates.
    private int x(int a, int f) {
        return axis == Direction.Axis.Z ? f : a;
    }

    private int y(int b, int f) {
        return axis == Direction.Axis.Y ? f : b;
    }

    private int z(int a, int b, int f) {
        // For the Z axis, z carries A; for the Y axis, z carries B; for the X axis, z is the fixed
        // coordinate.
        return axis == Direction.Axis.X ? f : (axis == Direction.Axis.Z ? a : b);
    }

    private double x(double a, double f) {
        return axis == Direction.Axis.Z ? f : a;
    }

    private double y(double b, double f) {
        return axis == Direction.Axis.Y ? f : b;
    }

    private double z(double a, double b, double f) {
        return axis == Direction.Axis.X ? f : (axis == Direction.Axis.Z ? a : b);
    }
}
