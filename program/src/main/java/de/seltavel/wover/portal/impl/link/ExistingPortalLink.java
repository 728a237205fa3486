package de.seltavel.wover.portal.impl.link;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.PortalPoi;
import de.seltavel.wover.portal.api.WoverPortalBlock;
import de.seltavel.wover.portal.api.link.ExitTarget;
import de.seltavel.wover.portal.api.link.LinkContext;
import de.seltavel.wover.portal.api.link.LinkStrategy;
import de.seltavel.wover.portal.api.link.PortalRect;
import de.seltavel.wover.portal.impl.data.PortalInstanceData;
import de.seltavel.wover.portal.impl.data.PortalRecovery;
import de.seltavel.wover.portal.impl.travel.PortalGeometry;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds the nearest existing portal of this portal in the target level,
 * searching the portal POIs in a square around the approximate exit.
 */
public record ExistingPortalLink(OptionalInt radius) implements LinkStrategy {
	public static final MapCodec<ExistingPortalLink> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			ExtraCodecs.POSITIVE_INT.<OptionalInt>optionalFieldOf("radius").forGetter(l ->
					l.radius().isPresent() ? Optional.of(l.radius().getAsInt()) : Optional.<Integer>empty())
	).apply(i, r -> new ExistingPortalLink(r.map(OptionalInt::of).orElse(OptionalInt.empty()))));

	/** Margin added when computing the default radius. */
	public static final int PORTAL_MARGIN = 4;

	@Override
	public MapCodec<? extends LinkStrategy> codec() {
		return CODEC;
	}

	/**
	 * Default radius for this scale: the larger of the search radius for this
	 * scale and the opposite direction's search radius (plus margin) scaled
	 * into this level, plus a margin.
	 */
	public static int defaultRadius(double scale) {
		// Worked numbers. Scale 8: same 128, opposite ceil((16+4)*8)=160, result 164. Scale 0.125:
		// same 16, opposite ceil((128+4)*0.125)=17, result 21. Scale 1: result 136.
		final int same = CreatePortalLink.defaultSearchRadius(scale);
		final int opposite = (int) Math.ceil(
				(CreatePortalLink.defaultSearchRadius(1.0 / scale) + PORTAL_MARGIN) * scale
		);
		return Math.max(same, opposite) + PORTAL_MARGIN;
	}

	@Override
	public Optional<ExitTarget> resolve(final LinkContext ctx) {
		final ServerLevel level = ctx.target();
		final int r = radius.orElse(defaultRadius(ctx.scale()));
		final BlockPos approx = ctx.approx();
		final PoiManager poi = level.getPoiManager();
		// Load and validate the POI data in the square first, so that portals in chunks not yet
		// loaded are found.
		poi.ensureLoadedAndValid(level, approx, r);
		final PortalInstanceData data = PortalInstanceData.of(level);
		// Positions outside the world border are dropped. Among the matching portals, the one
		// nearest to approx wins.
		return poi.getInSquare(h -> h.is(PortalPoi.KEY), approx, r, PoiManager.Occupancy.ANY)
				.map(PoiRecord::getPos)
				.filter(level.getWorldBorder()::isWithinBounds)
				.filter(p -> isPortalOf(level, data, p, ctx))
				// closest first, lowest y on ties
				.min(Comparator.comparingDouble((BlockPos p) -> p.distSqr(approx))
						.thenComparingInt(Vec3i::getY))
				.map(p -> ExitTarget.in(rectAt(level, data, p, ctx)));
	}

	/**
	 * Whether the portal block at {@code pos} belongs to this portal: an instance
	 * with our key, a recovered instance with our key, or — when neither exists —
	 * the partner definition being the only one registered for the block.
	 */
	static boolean isPortalOf(final ServerLevel level, final PortalInstanceData data, final BlockPos pos, final LinkContext ctx) {
		final BlockState state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof final WoverPortalBlock block)) return false;
		final List<PortalInstanceData.Instance> at = data.at(pos);
		// Recorded instances decide alone. When one exists, recovery and the single-definition
		// rule are skipped, even if no instance has our key.
		if (!at.isEmpty()) {
			for (final PortalInstanceData.Instance i : at)
				if (i.key().equals(ctx.key())) return true;
			return false;
		}
		// With no recorded instance, this tries to rebuild one from the blocks before falling back
		// to the block's definitions.
		final PortalInstanceData.Instance recovered = PortalRecovery.recover(level, pos, block);
		if (recovered != null) return recovered.key().equals(ctx.key());
		final PortalDefinition[] defs = block.definitions();
		// This is an identity check: the block must carry only this exact definition object.
		return defs.length == 1 && defs[0] == ctx.definition();
	}

	static PortalRect rectAt(final ServerLevel level, final PortalInstanceData data, final BlockPos pos, final LinkContext ctx) {
		for (final PortalInstanceData.Instance i : data.at(pos))
			if (i.key().equals(ctx.key())) return i.rect();
		// No instance with our key is recorded here, for example after a match through recovery or
		// the single-definition rule, so the rect is flood-filled from the blocks. The cast holds
		// because isPortalOf already checked the block type.
		return PortalGeometry.floodRect(level, pos, (WoverPortalBlock) level.getBlockState(pos).getBlock());
	}
}
