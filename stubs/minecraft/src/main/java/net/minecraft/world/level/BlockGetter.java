// Stand-in for Minecraft (not served from Maven Central): reads blocks, fluids and block entities by position; casts rays through them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }

    /**
     * Walks the ray block by block and returns the first hit on a block's shape (collision or outline, as asked) or on
     * a fluid (as asked); a miss at the end point otherwise.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 d = to.subtract(from);
        double length = d.length();
        if (length < 1.0E-7) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        // Samples eight points per block of ray length, so a ray that only grazes a block's corner
        // can skip that block; Minecraft walks every block the ray crosses.
        int steps = (int) Math.ceil(length * 8);
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.add(d.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(p);
            if (pos.equals(last)) continue;
            last = pos;
            BlockState state = getBlockState(pos);
            VoxelShape shape = context.getBlockShape(state, this, pos);
            BlockHitResult hit = hitShape(from, to, pos, shape);
            // The fluid is tried only when the block shape misses, whereas Minecraft tests both
            // and keeps the nearer hit.
            if (hit == null && context.getFluid().canPick(getFluidState(pos))) {
                hit = hitShape(from, to, pos, getFluidState(pos).isEmpty() ? net.minecraft.world.phys.shapes.Shapes.empty()
                        : net.minecraft.world.phys.shapes.Shapes.box(0, 0, 0, 1, getFluidState(pos).getHeight(this, pos), 1));
            }
            if (hit != null) return hit;
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to));
    }

    private static BlockHitResult hitShape(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : shape.toAabbs()) {
            BlockHitResult hit = AABB.clip(box.move(pos), from, to, pos);
            if (hit != null && hit.getLocation().distanceToSqr(from) < bestDist) {
                best = hit;
                bestDist = hit.getLocation().distanceToSqr(from);
            }
        }
        return best;
    }
}
