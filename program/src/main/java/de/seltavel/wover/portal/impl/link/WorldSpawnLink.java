/*
 * Resolves a portal exit at the target level's world spawn column, standing the entity on a usable
 * spot and facing the spawn yaw and pitch. The heightmap top that ignores leaves is tried first,
 * then a column scan from the spawn Y. If both fail, there is no target.
 */
package de.seltavel.wover.portal.impl.link;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.portal.api.link.ExitTarget;
import de.seltavel.wover.portal.api.link.LinkContext;
import de.seltavel.wover.portal.api.link.LinkStrategy;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

public record WorldSpawnLink() implements LinkStrategy {
    public static final WorldSpawnLink INSTANCE = new WorldSpawnLink();
    public static final MapCodec<WorldSpawnLink> CODEC = MapCodec.unit(INSTANCE);

    @Override
    public MapCodec<? extends LinkStrategy> codec() {
        return CODEC;
    }

    @Override
    public Optional<ExitTarget> resolve(LinkContext ctx) {
        ServerLevel level = ctx.target();
        LevelData.RespawnData data = level.getRespawnData();
        // the spawn position only applies when it belongs to this dimension
        BlockPos spawn = data.dimension() == level.dimension() ? data.pos() : BlockPos.ZERO;
        level.getChunk(spawn.getX() >> 4, spawn.getZ() >> 4);

        // When the respawn data names another dimension, spawn is the origin, so the column x 0, z
        // 0 is used and any scan starts at Y 0.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
        int y = top;
        if (!LinkSupport.standable(level, spawn.getX(), y, spawn.getZ())) {
            OptionalInt scan = LinkSupport.scan(level, spawn.getX(), spawn.getZ(), spawn.getY());
            if (scan.isEmpty()) return Optional.empty();
            y = scan.getAsInt();
        }
        // Centres the entity horizontally on the block, with its feet on the block's bottom face.
        Vec3 pos = Vec3.atBottomCenterOf(new BlockPos(spawn.getX(), y, spawn.getZ()));
        return Optional.of(ExitTarget.at(pos, data.yaw(), data.pitch()));
    }
}
