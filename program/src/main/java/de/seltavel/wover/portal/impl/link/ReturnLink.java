/*
 * Sends an entity back to the return point stored for it under the context key, keeping the stored
 * rotation. It gives no target when no point exists, when the point belongs to another dimension,
 * or when the point lies outside the world border or the level's height range.
 */
package de.seltavel.wover.portal.impl.link;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.portal.api.link.ExitTarget;
import de.seltavel.wover.portal.api.link.LinkContext;
import de.seltavel.wover.portal.api.link.LinkStrategy;
import de.seltavel.wover.portal.impl.travel.ReturnPoint;
import de.seltavel.wover.portal.impl.travel.ReturnPoints;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.portal.PortalShape;
import net.minecraft.world.phys.Vec3;

public record ReturnLink() implements LinkStrategy {
    public static final ReturnLink INSTANCE = new ReturnLink();
    public static final MapCodec<ReturnLink> CODEC = MapCodec.unit(INSTANCE);

    @Override
    public MapCodec<? extends LinkStrategy> codec() {
        return CODEC;
    }

    @Override
    public Optional<ExitTarget> resolve(LinkContext ctx) {
        ReturnPoint point = ReturnPoints.get(ctx.entity(), ctx.key());
        if (point == null || point.dimension() != ctx.target().dimension()) return Optional.empty();

        ServerLevel level = ctx.target();
        BlockPos block = BlockPos.containing(point.pos());
        if (!level.getWorldBorder().isWithinBounds(block) || block.getY() < level.getMinY() || block.getY() > level.getMaxY()) {
            return Optional.empty();
        }
        // Loads the chunk first, so the collision search below sees real blocks.
        level.getChunk(block.getX() >> 4, block.getZ() >> 4);

        EntityDimensions dims = ctx.entity().getDimensions(ctx.entity().getPose());
        // Shifts the stored position as needed so the entity's box, sized for its current pose,
        // fits without colliding.
        Vec3 pos = PortalShape.findCollisionFreePosition(point.pos(), level, ctx.entity(), dims);
        return Optional.of(ExitTarget.at(pos, point.yRot(), point.xRot()));
    }
}
