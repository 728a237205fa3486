// Stand-in for Minecraft (not served from Maven Central): an axis-aligned box of doubles.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public static AABB of(BoundingBox box) {
        return new AABB(box.minX(), box.minY(), box.minZ(), box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1);
    }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB inflate(double d) {
        return inflate(d, d, d);
    }

    public AABB deflate(double d) {
        return inflate(-d);
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(Vec3 v) {
        return move(v.x, v.y, v.z);
    }

    public AABB move(BlockPos p) {
        return move(p.getX(), p.getY(), p.getZ());
    }

    public AABB expandTowards(double dx, double dy, double dz) {
        return new AABB(minX + Math.min(dx, 0), minY + Math.min(dy, 0), minZ + Math.min(dz, 0),
                maxX + Math.max(dx, 0), maxY + Math.max(dy, 0), maxZ + Math.max(dz, 0));
    }

    public AABB expandTowards(Vec3 v) {
        return expandTowards(v.x, v.y, v.z);
    }

    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    public boolean intersects(AABB o) {
        return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ);
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vec3 v) {
        return contains(v.x, v.y, v.z);
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
    }

    /** Where the segment first enters the box, if it does. */
    public java.util.Optional<Vec3> clip(Vec3 from, Vec3 to) {
        BlockHitResult hit = clip(this, from, to, BlockPos.ZERO);
        return hit == null ? java.util.Optional.empty() : java.util.Optional.of(hit.getLocation());
    }

    /** The first point where the segment enters the box, with the face it enters through; null when it misses. */
    public static BlockHitResult clip(AABB box, Vec3 from, Vec3 to, BlockPos pos) {
        // Tests one box exactly as given and never moves it by pos. Minecraft's static clip
        // instead takes a list of boxes and shifts each one by pos first.
        double[] t = {0.0, 1.0};
        Direction[] face = {null};
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        if (!slab(from.x, dx, box.minX, box.maxX, Direction.WEST, Direction.EAST, t, face)
                || !slab(from.y, dy, box.minY, box.maxY, Direction.DOWN, Direction.UP, t, face)
                || !slab(from.z, dz, box.minZ, box.maxZ, Direction.NORTH, Direction.SOUTH, t, face)) return null;
        // A start inside the box leaves face[0] null, so this returns the start itself, facing UP,
        // with the inside flag set. Minecraft's clip reports no hit in that case, so its Optional
        // form returns empty.
        if (face[0] == null) return new BlockHitResult(from, Direction.UP, pos, true);
        return new BlockHitResult(new Vec3(from.x + dx * t[0], from.y + dy * t[0], from.z + dz * t[0]), face[0], pos, false);
    }

    // Narrows [t0, t1] to the part of the segment between the two planes; remembers the face of the latest entry.
    private static boolean slab(double start, double delta, double min, double max, Direction minFace, Direction maxFace, double[] t, Direction[] face) {
        if (Math.abs(delta) < 1.0E-9) return start >= min && start <= max;
        double a = (min - start) / delta, b = (max - start) / delta;
        Direction enter = delta > 0 ? minFace : maxFace;
        if (a > b) {
            double tmp = a;
            a = b;
            b = tmp;
        }
        if (a > t[0]) {
            t[0] = a;
            face[0] = enter;
        }
        t[1] = Math.min(t[1], b);
        return t[0] <= t[1];
    }

    @Override
    public boolean equals(Object o) {
        // Compares with ==, while Minecraft uses Double.compare, so here 0.0 equals -0.0 and a NaN
        // field equals nothing.
        return o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
