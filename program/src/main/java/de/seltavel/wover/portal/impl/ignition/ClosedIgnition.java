package de.seltavel.wover.portal.impl.ignition;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.portal.api.ignition.PortalIgnition;

/**
 * Ignition without parameters for portals that are closed by default.
 */
public record ClosedIgnition() implements PortalIgnition {
	public static final ClosedIgnition INSTANCE = new ClosedIgnition();
	/**
	 * A unit codec reads and writes no fields, so every decoded entry is the shared INSTANCE.
	 */
	public static final MapCodec<ClosedIgnition> CODEC = MapCodec.unit(INSTANCE);

	@Override
	public MapCodec<? extends PortalIgnition> codec() {
		return CODEC;
	}
}
