// Stand-in for Minecraft (not served from Maven Central): a shape kept as a plain list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        for (AABB b : boxes) if (b.getXsize() > 0 && b.getYsize() > 0 && b.getZsize() > 0) return false;
        return true;
    }

    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, axis.choose(b.maxX, b.maxY, b.maxZ));
        return m;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.getFirst();
        for (AABB b : boxes) out = out.minmax(b);
        return out;
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public VoxelShape optimize() {
        // Returns the shape unchanged, while Minecraft rebuilds it into merged voxels, so there
        // toAabbs can list fewer boxes.
        return this;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
