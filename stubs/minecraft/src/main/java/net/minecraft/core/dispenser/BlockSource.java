// Stand-in for Minecraft (not served from Maven Central): the dispenser that dispenses: its level, position, state and block entity.
package net.minecraft.core.dispenser;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public record BlockSource(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity) {
    public Vec3 center() {
        return pos.getCenter();
    }
}
