/*
 * Creates the registry of ignition codecs and fills it with the five built-in codecs under this
 * library's ids. onBootstrap is passed to createRegistry as the bootstrap callback, and it is
 * called again from the static block and from initialize(). Because it returns early once the last
 * id is present, every call after the first leaves the registry unchanged.
 */
package de.seltavel.wover.portal.impl.ignition;

import com.mojang.serialization.MapCodec;

import de.seltavel.wunderlib.core.api.registry.BuiltInRegistryManager;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverPortal;
import de.seltavel.wover.portal.api.ignition.PortalIgnition;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class PortalIgnitionRegistryImpl {
	public static final ResourceKey<Registry<MapCodec<? extends PortalIgnition>>> PORTAL_IGNITION_REGISTRY =
			DatapackRegistryBuilder.<MapCodec<? extends PortalIgnition>>createRegistryKey(LibWoverPortal.C.id("wover/portal_ignitions"));
	public static final Registry<MapCodec<? extends PortalIgnition>> PORTAL_IGNITIONS =
			BuiltInRegistryManager.createRegistry(PORTAL_IGNITION_REGISTRY, PortalIgnitionRegistryImpl::onBootstrap);

	static {
		// This runs after both fields are assigned, so PORTAL_IGNITIONS is non-null here.
		onBootstrap(PORTAL_IGNITIONS);
	}

	public static MapCodec<? extends PortalIgnition> register(
			Registry<MapCodec<? extends PortalIgnition>> registry,
			Identifier location,
			MapCodec<? extends PortalIgnition> codec
	) {
		return Registry.register(registry, location, codec);
	}

	/**
	 * Loads the class, which creates and fills {@code PORTAL_IGNITIONS}.
	 */
	@ApiStatus.Internal
	public static void initialize() {
		// The first call loads the class, and the static block fills the registry. This call then
		// finds "use_item" and returns without registering again.
		onBootstrap(PORTAL_IGNITIONS);
	}

	private static MapCodec<? extends PortalIgnition> onBootstrap(Registry<MapCodec<? extends PortalIgnition>> registry) {
		// "use_item" is registered last, so its presence means the whole batch is already in. Any
		// new codec must be registered before it to keep this check valid.
		Identifier lastRegistered = LibWoverPortal.C.id("use_item");
		if (registry.containsKey(lastRegistered)) {
			// Returning the existing entry keeps the result the same as the final register call
			// below.
			return registry.get(lastRegistered).orElseThrow().value();
		}

		register(registry, LibWoverPortal.C.id("fire"), FireIgnition.CODEC);
		register(registry, LibWoverPortal.C.id("fluid"), FluidIgnition.CODEC);
		register(registry, LibWoverPortal.C.id("closed"), ClosedIgnition.CODEC);
		register(registry, LibWoverPortal.C.id("keystone"), KeystoneIgnition.CODEC);
		return register(registry, lastRegistered, UseItemIgnition.CODEC);
	}
}
