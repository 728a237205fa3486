/*
 * Parameterless fire ignition. The unit codec decodes to the single shared INSTANCE and writes no
 * fields, so codec() always hands out that fixed codec.
 */
package de.seltavel.wover.portal.impl.ignition;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.portal.api.ignition.PortalIgnition;

/**
 * Ignition by fire.
 */
public record FireIgnition() implements PortalIgnition {
	public static final FireIgnition INSTANCE = new FireIgnition();
	public static final MapCodec<FireIgnition> CODEC = MapCodec.unit(INSTANCE);

	@Override
	public MapCodec<? extends PortalIgnition> codec() {
		return CODEC;
	}
}
