package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Altar shape as a union of axis-aligned boxes in block-local pixel coordinates
 * (0..16 per axis, {@code [minX, minY, minZ, maxX, maxY, maxZ]} — the same
 * convention {@link net.minecraft.world.level.block.Block#box} takes).
 */
public record AltarShape(List<List<Double>> boxes) {

    public static final AltarShape FULL = new AltarShape(List.of(
            List.of(0.0, 0.0, 0.0, 16.0, 16.0, 16.0)
    ));

    /**
     * Decoding fails unless every box has exactly 6 numbers and there are between 1 and 64 boxes.
     */
    public static final Codec<AltarShape> CODEC =
            Codec.DOUBLE.listOf(6, 6).listOf(1, 64).xmap(AltarShape::new, AltarShape::boxes);

    public static AltarShape of(double[]... boxes) {
        // Box lengths are not checked here. An array with fewer than 6 entries only fails later,
        // in toVoxelShape.
        return new AltarShape(Arrays.stream(boxes).map(b -> Arrays.stream(b).boxed().toList()).toList());
    }

    /** The combined shape as a (simplified) voxel shape. */
    public VoxelShape toVoxelShape() {
        VoxelShape shape = Shapes.empty();
        for (List<Double> b : boxes) {
            shape = Shapes.or(shape, Block.box(
                    b.get(0), b.get(1), b.get(2),
                    b.get(3), b.get(4), b.get(5)
            ));
        }
        // optimize merges the overlapping boxes into a simpler shape.
        return shape.optimize();
    }

    /** Whether the shape covers the whole block cube. */
    public boolean isFull() {
        // ONLY_FIRST keeps the parts of the full cube that the shape leaves uncovered. For
        // example, the single box 0,0,0,16,8,16 leaves the top half, so it is not full.
        return !Shapes.joinIsNotEmpty(Shapes.block(), toVoxelShape(), BooleanOp.ONLY_FIRST);
    }
}
