/*
 * Resolves a portal exit to one configured coordinate, with an optional platform, both decoded
 * through CODEC. resolve gives no exit when the containing block is outside the target level's
 * world border or its Y range. Otherwise it loads the chunk and, only when the context allows
 * creation, asks LinkSupport to make the spot standable before returning the stored position
 * unchanged.
 */
package de.seltavel.wover.portal.impl.link;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.portal.api.link.ExitTarget;
import de.seltavel.wover.portal.api.link.LinkContext;
import de.seltavel.wover.portal.api.link.LinkStrategy;
import de.seltavel.wover.portal.api.link.PortalPlatform;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * A literal exit coordinate. Resolves to that position if it lies inside the
 * dimension's world border and the build limit; otherwise there is no exit at
 * resolution time.
 */
public record FixedLink(Vec3 pos, Optional<PortalPlatform> platform) implements LinkStrategy {
    public static final MapCodec<FixedLink> CODEC = RecordCodecBuilder.mapCodec(
            i -> i.group(
                            Vec3.CODEC.fieldOf("pos").forGetter(FixedLink::pos),
                            PortalPlatform.CODEC.optionalFieldOf("platform").forGetter(FixedLink::platform))
                    .apply(i, FixedLink::new)
    );

    @Override
    public MapCodec<? extends LinkStrategy> codec() {
        return CODEC;
    }

    @Override
    public Optional<ExitTarget> resolve(LinkContext ctx) {
        ServerLevel level = ctx.target();
        // This floors each axis, so (10.7, 64.2, -3.5) is checked as block (10, 64, -4), while the
        // returned exit keeps the unfloored Vec3.
        BlockPos block = BlockPos.containing(pos);
        if (!level.getWorldBorder().isWithinBounds(block)) return Optional.empty();
        if (block.getY() < level.getMinY() || block.getY() > level.getMaxY()) return Optional.empty();

        // Shifting by 4 gives chunk coordinates, and the arithmetic shift rounds negatives down,
        // so x = -1 maps to chunk -1 rather than 0.
        level.getChunk(block.getX() >> 4, block.getZ() >> 4);
        if (ctx.canCreate()) {
            LinkSupport.ensureStandable(level, pos, platform);
        }
        return Optional.of(ExitTarget.at(pos));
    }
}
