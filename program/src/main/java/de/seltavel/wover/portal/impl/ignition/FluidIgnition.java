/*
 * Ignition by any fluid in a registry holder set. The codec reads the required "fluid" field as a
 * fluid holder set and maps it to and from the record with xmap.
 */
package de.seltavel.wover.portal.impl.ignition;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.portal.api.ignition.PortalIgnition;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.world.level.material.Fluid;

/**
 * Ignition by one of the given fluids.
 */
public record FluidIgnition(HolderSet<Fluid> fluid) implements PortalIgnition {
	/**
	 * The field is required. A definition without "fluid" fails to decode rather than getting an
	 * empty set.
	 */
	public static final MapCodec<FluidIgnition> CODEC =
			RegistryCodecs.<Fluid>holderSet(Registries.FLUID)
					.xmap(FluidIgnition::new, FluidIgnition::fluid)
					.fieldOf("fluid");

	@Override
	public MapCodec<? extends PortalIgnition> codec() {
		return CODEC;
	}
}
