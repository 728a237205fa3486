/*
 * Picks an exit from three candidate sources: fixed block positions, POIs of one type in a square
 * around the approximate exit, and the nearest structure of a tag. Each source adds bottom-center
 * points. The closest point inside the world border and build height wins. resolve reads radius
 * with getAsInt whenever poi or structure is set, so it relies on validate having rejected a
 * missing radius. Once an exit is chosen, its chunk is loaded and a platform is prepared only if
 * creation is allowed.
 */
package de.seltavel.wover.portal.impl.link;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.link.ExitTarget;
import de.seltavel.wover.portal.api.link.LinkContext;
import de.seltavel.wover.portal.api.link.LinkStrategy;
import de.seltavel.wover.portal.api.link.PortalPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

/**
 * Exits at the candidate closest to the approximate exit: fixed positions,
 * POIs of a type or the nearest structure of a tag.
 * <p>
 * A radius is required when searching for a POI or a structure.
 */
public record KnownLocationLink(
		List<BlockPos> positions,
		Optional<ResourceKey<PoiType>> poi,
		Optional<TagKey<Structure>> structure,
		OptionalInt radius,
		Optional<PortalPlatform> platform
) implements LinkStrategy {
	/**
	 * Every field is optional. An absent positions list decodes as empty, and radius, when given,
	 * must be positive.
	 */
	public static final MapCodec<KnownLocationLink> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			BlockPos.CODEC.listOf().optionalFieldOf("positions", List.of()).forGetter(KnownLocationLink::positions),
			ResourceKey.codec(Registries.POINT_OF_INTEREST_TYPE).optionalFieldOf("poi").forGetter(KnownLocationLink::poi),
			TagKey.codec(Registries.STRUCTURE).optionalFieldOf("structure").forGetter(KnownLocationLink::structure),
			ExtraCodecs.POSITIVE_INT.<OptionalInt>optionalFieldOf("radius").forGetter(l ->
					l.radius().isPresent() ? Optional.of(l.radius().getAsInt()) : Optional.<Integer>empty()),
			PortalPlatform.CODEC.optionalFieldOf("platform").forGetter(KnownLocationLink::platform)
	).apply(i, (positions, poi, structure, radius, platform) -> new KnownLocationLink(
			positions, poi, structure, radius.map(OptionalInt::of).orElse(OptionalInt.empty()), platform)));

	@Override
	public MapCodec<? extends LinkStrategy> codec() {
		return CODEC;
	}

	@Override
	public Optional<String> validate(final PortalDefinition definition) {
		// With no source set, resolve could only return empty, so the definition is rejected up
		// front.
		if (positions.isEmpty() && poi.isEmpty() && structure.isEmpty())
			return Optional.of("wover:known_location needs at least one of positions, poi or structure");
		// This guards the getAsInt calls in resolve, which would throw on an empty radius.
		if ((poi.isPresent() || structure.isPresent()) && radius.isEmpty())
			return Optional.of("wover:known_location needs a radius when it searches for a poi or a structure");
		return Optional.empty();
	}

	@Override
	public Optional<ExitTarget> resolve(final LinkContext ctx) {
		final ServerLevel level = ctx.target();
		final BlockPos approx = ctx.approx();
		final List<Vec3> candidates = new ArrayList<>();
		// Each fixed position becomes the center of its block's bottom face, so (3, 70, -2)
		// becomes (3.5, 70, -1.5).
		for (final BlockPos p : positions) candidates.add(Vec3.atBottomCenterOf(p));
		if (poi.isPresent()) {
			final PoiManager manager = level.getPoiManager();
			final int r = radius.getAsInt();
			// This makes sure POI data in the square is loaded before the query below reads it.
			manager.ensureLoadedAndValid(level, approx, r);
			manager.getInSquare(h -> h.is(poi.get()), approx, r, PoiManager.Occupancy.ANY)
					.map(PoiRecord::getPos).forEach(p -> {
						// the POI position if it is free, otherwise the space above it
						final BlockPos feet = LinkSupport.isFree(level, p) ? p : p.above();
						// Every matching POI adds a candidate, and the nearest is chosen later.
						candidates.add(Vec3.atBottomCenterOf(feet));
					});
		}
		if (structure.isPresent()) {
			// The structure search radius is given in chunks: radius / 16, but at least 1. For
			// example, a radius of 40 gives 2, and a radius of 10 gives 0, which is raised to 1.
			// When no structure is found, the result is null and nothing is added.
			final BlockPos found = level.findNearestMapStructure(
					structure.get(), approx, Math.max(1, radius.getAsInt() / 16), false);
			if (found != null) {
				// The chunk is loaded first so the heightmap read below sees that chunk's terrain.
				level.getChunk(found.getX() >> 4, found.getZ() >> 4);
				// MOTION_BLOCKING gives the Y just above the highest blocking block, so the
				// candidate stands on the surface at the structure's X and Z.
				final int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, found.getX(), found.getZ());
				candidates.add(Vec3.atBottomCenterOf(new BlockPos(found.getX(), y, found.getZ())));
			}
		}
		Vec3 best = null;
		double bestDist = Double.MAX_VALUE;
		for (final Vec3 c : candidates) {
			final BlockPos p = BlockPos.containing(c);
			// Candidates outside the world border are skipped rather than clamped.
			if (!level.getWorldBorder().isWithinBounds(p)) continue;
			// Points outside the build height are also skipped, so a surface Y above the maximum
			// is discarded.
			if (p.getY() < level.getMinY() || p.getY() > level.getMaxY()) continue;
			// Distance is measured to the bottom center of the approximate block. For approx (0,
			// 64, 0), a candidate at (3.5, 64, 4.5) gives 9 + 16 = 25.
			final double d = c.distanceToSqr(approx.getX() + 0.5, approx.getY(), approx.getZ() + 0.5);
			// Because the comparison is strict, the earliest candidate wins a tie: fixed positions
			// come before POIs, and POIs before the structure.
			if (d < bestDist) {
				bestDist = d;
				best = c;
			}
		}
		// This is empty when there were no candidates or every candidate was out of bounds.
		if (best == null) return Optional.empty();
		// load the exit chunk
		level.getChunk((int) Math.floor(best.x) >> 4, (int) Math.floor(best.z) >> 4);
		// The chunk of the chosen point was just loaded. Blocks are only changed when the context
		// allows creation.
		if (ctx.canCreate()) LinkSupport.ensureStandable(level, best, platform);
		// The exit is the chosen point itself, not the block it lies in.
		return Optional.of(ExitTarget.at(best));
	}
}
