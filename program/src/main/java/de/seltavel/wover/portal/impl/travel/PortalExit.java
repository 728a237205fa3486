package de.seltavel.wover.portal.impl.travel;

import de.seltavel.wover.portal.api.PortalScale;
import de.seltavel.wover.portal.api.link.PortalRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Pure geometry for arriving at a portal - where an entity lands, which
 * way it faces and how it moves.
 */


public final class PortalExit {

    /**
     * Distance an arrival from a floor portal is placed in front of an
     * upright exit's centre plane (see {@link #place}).
     */
    public static final double FRONT_DISTANCE = 0.6;

    /**
     * Ceiling for the speed an entity keeps when it leaves a floor portal
     * through an upright one.
     */
    public static final double MAX_EXIT_SPEED = 1.0;

    /**
     * Distance a candidate point is placed in front of an upright portal's
     * centre plane (see {@link #inFront}).
     */
    public static final double IN_FRONT = 1.0;

    /**
     * Static helpers only, never instantiated.
     */
    private PortalExit() {

    }

    /**
     * The entity's position on a portal: {@code a} and {@code b} as fractions
     * across the portal's extent, {@code n} the offset from the centre plane
     * of an upright portal (0 for a floor portal).
     */
    public record Relative(double a, double b, double n) {
    }

    /**
     * {@code pos} the feet position; {@code quarterTurns} how far to turn the
     * entity; {@code yRot} a fixed heading (degrees) to look in, or
     * {@code null} to keep its own; {@code velocity} the motion to arrive
     * with; {@code below} whether the entity arrives under a floor portal.
     */
    public record Placement(
            Vec3 pos,
            int quarterTurns,
            @Nullable
            Float yRot,
            Vec3 velocity,
            boolean below
    ) {
    }

    /**
     * In-plane horizontal coordinate. It is z for a Z portal, otherwise x, which is also a Y
     * portal's first floor coordinate.
     */
    private static double coordA(Direction.Axis axis, Vec3 v) {
        return axis == Direction.Axis.Z ? v.z : v.x;
    }

    /**
     * Second in-plane coordinate: height for an upright portal, z for a floor portal.
     */
    private static double coordB(Direction.Axis axis, Vec3 v) {
        return axis == Direction.Axis.Y ? v.z : v.y;
    }

    /**
     * Coordinate along the portal's normal: z for X, x for Z and y for Y.
     */
    private static double coordF(Direction.Axis axis, Vec3 v) {
        return axis == Direction.Axis.X ? v.z : (axis == Direction.Axis.Z ? v.x : v.y);
    }

    /**
     * Inverse of coordA/coordB/coordF, so vec(axis, coordA(v), coordB(v), coordF(v)) equals v.
     */
    private static Vec3 vec(Direction.Axis axis, double coordA, double coordB, double coordF) {
        return switch (axis) {
            case X -> new Vec3(coordA, coordB, coordF);
            case Z -> new Vec3(coordF, coordB, coordA);
            case Y -> new Vec3(coordA, coordF, coordB);
        };
    }

    /**
     * The position on {@code portal} the entity currently occupies, carried
     * onto the exit as fractions so the arrival mirrors the approach.
     */
    public static Relative relative(PortalRect portal, Vec3 pos, double width, double height) {
        Direction.Axis axis = portal.axis();
        // The range the entity's centre can move while its whole width stays inside. For a 3-wide
        // portal and 0.6 width that is 2.4: a centre at minA+0.3 gives 0, and one at minA+2.7
        // gives 1. A portal no wider than the entity gives 0.5.
        double rangeA = portal.sizeA() - width;
        double along = rangeA > 0
                ? Mth.clamp((coordA(axis, pos) - (portal.minA() + width / 2)) / rangeA, 0, 1)
                : 0.5;
        double across;
        double side;
        if (axis == Direction.Axis.Y) {
            double rangeB = portal.sizeB() - width;
            across = rangeB > 0
                    ? Mth.clamp((coordB(axis, pos) - (portal.minB() + width / 2)) / rangeB, 0, 1)
                    : 0.5;
            side = 0;
        } else {
            // Uses feet height. Feet at minB give 0, and a portal no taller than the entity falls
            // back to 0, the bottom.
            double rangeB = portal.sizeB() - height;
            across = rangeB > 0
                    ? Mth.clamp((coordB(axis, pos) - portal.minB()) / rangeB, 0, 1)
                    : 0;
            // Signed offset from the centre of the plane block, which spans f..f+1.
            side = coordF(axis, pos) - (portal.f() + 0.5);
        }
        return new Relative(along, across, side);
    }

    /**
     * Quarter turns, as applied by {@link #turn}, to rotate any in-plane
     * direction from the entry portal to the exit portal.
     */
    public static int quarterTurns(Direction.Axis from, Direction.Axis to) {
        if (from == to) {
            return 0;
        }
        // X to Z is one turn and Z to X three. place only calls this with two upright axes.
        return from == Direction.Axis.X ? 1 : 3;
    }

    /**
     * Rotates a vector by quarter turns about the vertical axis.
     */
    public static Vec3 turn(Vec3 v, int turns) {
        // Normalises negative counts, so -1 acts as 3. One turn maps east (1,0,0) to south
        // (0,0,1).
        return switch ((turns % 4 + 4) % 4) {
            case 1 -> new Vec3(-v.z, v.y, v.x);
            case 2 -> new Vec3(-v.x, v.y, -v.z);
            case 3 -> new Vec3(v.z, v.y, -v.x);
            default -> v;
        };
    }

    /**
     * Where an entity arrives on {@code exit}, and which way it faces.
     * <p>
     * {@code rel} the entity's position on {@code source}; {@code velocity}
     * the motion to carry through; {@code width} and {@code height} the
     * entity's size; {@code below} whether to place the entity under a floor
     * exit rather than on top of it.
     */
    public static Placement place(
            PortalRect source,
            PortalRect exit,
            Relative rel,
            Vec3 velocity,
            double width,
            double height,
            boolean below
    ) {
        Direction.Axis from = source.axis();
        Direction.Axis to = exit.axis();
        boolean fromUpright = from != Direction.Axis.Y;
        boolean toUpright = to != Direction.Axis.Y;

        // Fraction back to a centre position on the exit. For a 4-wide exit, width 0.6 and a=0.5,
        // that is minA+0.3+1.7 = minA+2.0.
        double posA = exit.minA() + width / 2 + (exit.sizeA() - width) * rel.a();

        if (fromUpright && toUpright) {
            // upright to upright: turn between the axes and flip the offset
            // from the plane when turned
            int turns = quarterTurns(from, to);
            // After a turn the offset from the plane is mirrored, so an entity in front of the
            // source arrives behind the exit plane.
            double depth = turns == 0 ? 1 : -1;
            double posB = exit.minB() + (exit.sizeB() - height) * rel.b();
            Vec3 pos = vec(to, posA, posB, exit.f() + 0.5 + rel.n() * depth);
            return new Placement(pos, turns, null, turn(velocity, turns), false);
        }

        if (!toUpright) {
            // exiting a floor portal: place on top of it (or under it when
            // below), keeping only the vertical motion that leads away from it
            double posB = exit.minB() + width / 2 + (exit.sizeB() - width) * rel.b();
            // On top, the feet rest at f+1. Below, the head touches f.
            double y = below ? exit.f() - height : exit.f() + 1;
            // Keeps only vertical motion away from the portal: downward when below, upward
            // otherwise.
            double vy = below ? Math.min(velocity.y, 0) : Math.max(velocity.y, 0);
            return new Placement(new Vec3(posA, y, posB), 0, null, new Vec3(velocity.x, vy, velocity.z), below);
        }

        // floor portal to upright: there is no side of a flat surface to
        // mirror, so step out with the exit's own facing, turning the fall
        // speed into forward speed
        Direction out = to == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        // The fall speed becomes forward speed, capped at 1. vy=-0.8 leaves at 0.8, and a rising
        // entity leaves at 0.
        double speed = Mth.clamp(-velocity.y, 0, 1);
        // f+0.5+0.6 = f+1.1, just past the exit block on the facing side, at the portal's bottom.
        Vec3 pos = vec(to, posA, exit.minB(), exit.f() + 0.5 + FRONT_DISTANCE);
        return new Placement(
                pos,
                0,
                out.toYRot(),
                new Vec3(
                        out.getStepX() * speed,
                        0,
                        out.getStepZ() * speed
                ),
                false
        );
    }

    /**
     * The sides of a flat portal ordered by how well they match the travel
     * direction {@code (dx, dz)}, best first.
     */
    public static Direction[] floorSides(double dx, double dz) {
        // Descending dot product with the travel direction. The sort is stable, so with no travel
        // (0,0) the order stays east, west, south, north.
        Direction[] sides = {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH};
        Arrays.sort(
                sides,
                (p, q) -> Double.compare(
                        q.getStepX() * dx + q.getStepZ() * dz,
                        p.getStepX() * dx + p.getStepZ() * dz
                )
        );
        return sides;
    }

    /**
     * The point lying off side {@code side} of {@code portal}, in line with
     * the entity's own position {@code (x, z)} clamped inside the portal's
     * extent.
     */
    public static double[] besideFloor(PortalRect portal, Direction side, double x, double z) {
        // Keeps the entity's line 0.3 inside the rim, then steps 1.5 past the chosen edge.
        double cx = Mth.clamp(x, portal.minA() + 0.3, portal.minA() + portal.sizeA() - 0.3);
        double cz = Mth.clamp(z, portal.minB() + 0.3, portal.minB() + portal.sizeB() - 0.3);
        return switch (side) {
            case EAST -> new double[]{portal.minA() + portal.sizeA() + 1.5, cz};
            case WEST -> new double[]{portal.minA() - 1.5, cz};
            case SOUTH -> new double[]{cx, portal.minB() + portal.sizeB() + 1.5};
            default -> new double[]{cx, portal.minB() - 1.5};
        };
    }

    /**
     * The yaw (degrees) that looks from {@code (fromX, fromZ)} towards
     * {@code (toX, toZ)} - Minecraft's convention, so looking south gives
     * {@code 0} and looking east gives {@code -90}.
     */
    public static float yawTowards(double fromX, double fromZ, double toX, double toZ) {
        // atan2 gives east 0 and south 90, and the -90 shifts that so south is 0, east -90 and
        // north -180.
        return (float) (Mth.atan2(toZ - fromZ, toX - fromX) * (180.0 / Math.PI)) - 90.0F;
    }

    /**
     * A point in front of the portal's surface rather than inside the
     * portal block.
     * <p>
     * {@code (dx, dz)} is the travel direction. For an upright portal the
     * point goes back out the side the entity is on, or, when it is on the
     * plane, the side it came from. For a floor portal the points lie
     * beside the rim, ordered by {@code (dx, dz)}.
     * <p>
     * The first candidate {@code ok} accepts is returned, otherwise the
     * first candidate.
     */
    public static Vec3 inFront(PortalRect portal, Vec3 pos, double dx, double dz, Predicate<Vec3> ok) {
        List<Vec3> candidates = new ArrayList<>();
        if (portal.axis() == Direction.Axis.Y) {
            for (Direction side : floorSides(dx, dz)) {
                double[] xz = besideFloor(portal, side, pos.x, pos.z);
                candidates.add(new Vec3(xz[0], portal.f() + 1, xz[1]));
            }
        } else {
            // A Z portal's normal runs along x, so the sides differ in x.
            boolean alongX = portal.axis() == Direction.Axis.Z;
            double mid = portal.f() + 0.5;
            double off = (alongX ? pos.x : pos.z) - mid;
            double travel = alongX ? dx : dz;
            // More than 0.05 off the plane, the entity keeps its own side. On the plane it goes
            // back against its travel, so travel>0 picks -1.
            int side = Math.abs(off) > 0.05 ? (off > 0 ? 1 : -1) : (travel > 0 ? -1 : 1);
            // The preferred side is tried first, then the opposite one.
            for (int step : new int[]{side, -side}) {
                double planeCoord = mid + step * IN_FRONT;
                candidates.add(alongX ? new Vec3(planeCoord, pos.y, pos.z) : new Vec3(pos.x, pos.y, planeCoord));
            }
        }

        for (Vec3 candidate : candidates) {
            if (ok.test(candidate)) {
                return candidate;
            }
        }
        // Never empty: four floor candidates or two upright ones are always added.
        return candidates.get(0);
    }

    /**
     * The position scaled by the factor in the horizontal plane, height
     * untouched.
     */
    public static Vec3 scale(Vec3 pos, PortalScale scale) {
        return scale(pos, scale.factor());
    }

    public static Vec3 scale(Vec3 pos, double factor) {
        // Only x and z are scaled. A factor of 8 takes (10, 64, -3) to (80, 64, -24).
        return new Vec3(pos.x * factor, pos.y, pos.z * factor);
    }

    /**
     * Floors {@code y} and clamps it into the band of {@code logicalHeight}
     * blocks (at least one) starting at {@code minY}.
     */
    public static int clampY(double y, int minY, int logicalHeight) {
        // The result lies in minY..minY+logicalHeight-1. With minY -64 and height 384, y=-64.5
        // floors to -65 and clamps to -64, and the top is 319. A height of 0 or less pins the
        // result to minY.
        return Mth.clamp(Mth.floor(y), minY, minY + Math.max(1, logicalHeight) - 1);
    }
}
