package de.seltavel.wover.structure.impl.sdf;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shape helpers for tracking the free space left in a region for attaching
 * child pieces.
 */
public final class SdfAttachSpace {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private SdfAttachSpace() {}

    /**
     * The part of the box not covered by any other piece intersecting it.
     *
     * @param pieces the pieces placed so far, possibly including
     *               {@code source}
     * @param source the piece that is ignored
     */
    public static VoxelShape ownFree(BoundingBox box, Iterable<?> pieces, Object source) {
        // Starts from the whole box. Source is skipped by identity, and objects that are not
        // pieces are ignored.
        VoxelShape free = Shapes.create(AABB.of(box));
        for (Object o : pieces) {
            if (o == source || !(o instanceof StructurePiece p) || !p.getBoundingBox().intersects(box)) continue;
            free = Shapes.join(free, Shapes.create(AABB.of(p.getBoundingBox())), BooleanOp.ONLY_FIRST);
        }
        return free;
    }

    /**
     * Whether the child lies entirely inside the free space combined with
     * the piece's own volume.
     */
    public static boolean fits(VoxelShape free, VoxelShape own, VoxelShape child) {
        // True when no part of the child lies outside free and own together. An empty child always
        // fits.
        return !Shapes.joinIsNotEmpty(Shapes.or(free, own), child, BooleanOp.ONLY_SECOND);
    }

    /** Removes the child's volume from the free space. */
    public static VoxelShape take(VoxelShape free, VoxelShape child) {
        // The result is left unoptimized; only fits and take use it here.
        return Shapes.joinUnoptimized(free, child, BooleanOp.ONLY_FIRST);
    }
}
