/*
 * Parameterless keystone ignition that checks its definition instead of carrying data. validate
 * inspects the definition's optional shape and reports a message rather than throwing.
 */
package de.seltavel.wover.portal.impl.ignition;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.ignition.PortalIgnition;
import de.seltavel.wover.portal.api.shape.PortalCell;

import java.util.Optional;

/**
 * Ignition through the keystone cell of the shape. Needs a fixed shape with
 * exactly one keystone (K) cell.
 */
public record KeystoneIgnition() implements PortalIgnition {
	public static final KeystoneIgnition INSTANCE = new KeystoneIgnition();
	public static final MapCodec<KeystoneIgnition> CODEC = MapCodec.unit(INSTANCE);

	@Override
	public MapCodec<? extends PortalIgnition> codec() {
		return CODEC;
	}

	@Override
	public Optional<String> validate(PortalDefinition definition) {
		// This fails when there is no shape, and also when the count of KEYSTONE cells is anything
		// but one. For example, zero or two K cells both produce the error.
		return definition.shape().isEmpty() || definition.shape().get().count(PortalCell.KEYSTONE) != 1
				? Optional.of("wover:keystone ignition needs a fixed shape with exactly one K cell")
				: Optional.empty();
	}
}
