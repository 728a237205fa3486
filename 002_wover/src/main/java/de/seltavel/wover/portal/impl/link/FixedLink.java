/*
 * Exits at one authored position, with an optional platform built there. The codec reads a
 * required "pos" vector and an optional "platform". resolve rejects positions outside the world
 * border or build height, loads the exit chunk, prepares the spot only when creation is allowed,
 * and returns the exact authored vector.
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

public record FixedLink(Vec3 pos, Optional<PortalPlatform> platform) implements LinkStrategy {
	public static final MapCodec<FixedLink> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Vec3.CODEC.fieldOf("pos").forGetter(FixedLink::pos),
			PortalPlatform.CODEC.optionalFieldOf("platform").forGetter(FixedLink::platform)
	).apply(i, FixedLink::new));

	@Override
	public MapCodec<? extends LinkStrategy> codec() {
		return CODEC;
	}

	@Override
	public Optional<ExitTarget> resolve(final LinkContext ctx) {
		final ServerLevel level = ctx.target();
		// BlockPos.containing floors each coordinate, so a position of (10.7, 64.0, -3.2) is
		// checked as block (10, 64, -4).
		final BlockPos block = BlockPos.containing(pos);
		if (!level.getWorldBorder().isWithinBounds(block)) return Optional.empty();
		// Both build-height bounds are inclusive, so a block on the minimum or maximum Y is still
		// accepted.
		if (block.getY() < level.getMinY() || block.getY() > level.getMaxY()) return Optional.empty();
		// load the exit chunk
		level.getChunk(block.getX() >> 4, block.getZ() >> 4);
		// The platform is only built when the context allows creation. Otherwise the exit is
		// returned even if the spot is unsafe.
		if (ctx.canCreate()) LinkSupport.ensureStandable(level, pos, platform);
		return Optional.of(ExitTarget.at(pos));
	}
}
