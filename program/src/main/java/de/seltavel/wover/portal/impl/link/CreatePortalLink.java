/*
 * Exit strategy that delegates finding or building the target portal to PortalCreator. It carries
 * a generate radius, an optional search radius and a fallback width and height. resolve passes the
 * whole record to PortalCreator and wraps any result with ExitTarget.in. When no search radius is
 * authored, the radius comes from the level scale.
 */
package de.seltavel.wover.portal.impl.link;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.portal.api.link.ExitTarget;
import de.seltavel.wover.portal.api.link.LinkContext;
import de.seltavel.wover.portal.api.link.LinkStrategy;
import de.seltavel.wover.portal.impl.travel.PortalCreator;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.util.ExtraCodecs;

/**
 * Resolves the exit through {@link PortalCreator}. The fallback size
 * ({@code [width, height]}) is authored on the link.
 */
public record CreatePortalLink(int generateRadius, OptionalInt searchRadius, int fallbackWidth, int fallbackHeight)
		implements LinkStrategy {
	/** Generate radius 16, scale-dependent search radius, 2x3 fallback size. */
	public static final CreatePortalLink DEFAULT = new CreatePortalLink(16, OptionalInt.empty(), 2, 3);

	/**
	 * Accepts only a list of exactly two positive ints. For example, [3, 4] decodes, while [3] or
	 * [3, 4, 5] fail with the message below.
	 */
	private static final Codec<List<Integer>> SIZE =
			ExtraCodecs.POSITIVE_INT.listOf()
					.validate(l -> l.size() == 2
							? DataResult.success(l)
							: DataResult.error(() -> "fallback_size needs two numbers: [width, height]"));

	/**
	 * The optional search radius is carried as Optional<Integer> in the codec and as OptionalInt
	 * in the record, and is converted both ways. fallback_size is decoded as a list and split into
	 * width and height. Missing fields fall back to DEFAULT's 16 and [2, 3].
	 */
	public static final MapCodec<CreatePortalLink> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("generate_radius", DEFAULT.generateRadius()).forGetter(CreatePortalLink::generateRadius),
			ExtraCodecs.NON_NEGATIVE_INT.<OptionalInt>optionalFieldOf("search_radius").forGetter(l ->
					l.searchRadius().isPresent() ? Optional.of(l.searchRadius().getAsInt()) : Optional.<Integer>empty()),
			SIZE.optionalFieldOf("fallback_size", List.of(DEFAULT.fallbackWidth(), DEFAULT.fallbackHeight()))
					.forGetter(l -> List.of(l.fallbackWidth(), l.fallbackHeight()))
	).apply(i, (generateRadius, searchRadius, fallbackSize) -> new CreatePortalLink(
			generateRadius,
			searchRadius.map(OptionalInt::of).orElse(OptionalInt.empty()),
			fallbackSize.get(0),
			fallbackSize.get(1)
	)));

	@Override
	public MapCodec<? extends LinkStrategy> codec() {
		return CODEC;
	}

	/** 16 when the target is scaled down (scale below 1), 128 otherwise. */
	public static int defaultSearchRadius(double scale) {
		// The comparison is strict. A scale of 0.125 gives 16, while scales of 1.0 and 8 both give
		// 128.
		return scale < 1.0 ? 16 : 128;
	}

	public int searchRadius(double scale) {
		// An authored search radius always wins over the scale-based default.
		return searchRadius.orElse(defaultSearchRadius(scale));
	}

	@Override
	public Optional<ExitTarget> resolve(LinkContext ctx) {
		// This is empty when PortalCreator yields nothing, so the link then provides no exit.
		return PortalCreator.create(ctx, this).map(ExitTarget::in);
	}
}
