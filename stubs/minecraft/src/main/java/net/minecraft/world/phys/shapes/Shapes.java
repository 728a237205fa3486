// Stand-in for Minecraft (not served from Maven Central): builds and joins box-list shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape create(AABB box) {
        // Keeps even a flat box, where Minecraft's Shapes.create gives the empty shape for any
        // size under 1.0E-7.
        return new VoxelShape(List.of(box));
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        List<AABB> all = new ArrayList<>(a.boxes);
        all.addAll(b.boxes);
        return new VoxelShape(all);
    }

    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        // Nothing here rejects an operation that is true for two empty cells, which Minecraft
        // refuses with IllegalArgumentException. Here such cells are kept, but only within the
        // grid spanned by the two shapes' boxes.
        return joinUnoptimized(a, b, op);
    }

    /** Cuts space along every box face of both shapes and keeps the cells where the operation holds. */
    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) {
        List<AABB> out = new ArrayList<>();
        cells(a, b, op, out, false);
        return new VoxelShape(out);
    }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        return cells(a, b, op, null, true);
    }

    private static boolean cells(VoxelShape a, VoxelShape b, BooleanOp op, List<AABB> out, boolean firstOnly) {
        TreeSet<Double> xs = new TreeSet<>(), ys = new TreeSet<>(), zs = new TreeSet<>();
        for (VoxelShape s : List.of(a, b)) {
            for (AABB box : s.boxes) {
                xs.add(box.minX); xs.add(box.maxX);
                ys.add(box.minY); ys.add(box.maxY);
                zs.add(box.minZ); zs.add(box.maxZ);
            }
        }
        Double[] x = xs.toArray(Double[]::new), y = ys.toArray(Double[]::new), z = zs.toArray(Double[]::new);
        for (int i = 0; i + 1 < x.length; i++) {
            for (int j = 0; j + 1 < y.length; j++) {
                for (int k = 0; k + 1 < z.length; k++) {
                    double cx = (x[i] + x[i + 1]) / 2, cy = (y[j] + y[j + 1]) / 2, cz = (z[k] + z[k + 1]) / 2;
                    if (!op.apply(inside(a, cx, cy, cz), inside(b, cx, cy, cz))) continue;
                    if (firstOnly) return true;
                    out.add(new AABB(x[i], y[j], z[k], x[i + 1], y[j + 1], z[k + 1]));
                }
            }
        }
        return false;
    }

    private static boolean inside(VoxelShape s, double x, double y, double z) {
        for (AABB box : s.boxes) if (box.contains(x, y, z)) return true;
        return false;
    }
}
