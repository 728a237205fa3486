/*
 * Public entry point to the ignition-codec registry. It re-exposes the registry key and registry
 * held by the implementation class and forwards registration to it. Codecs registered here are the
 * ones PortalIgnition.CODEC can resolve from a "type" name.
 */
package de.seltavel.wover.portal.api.ignition;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.portal.impl.ignition.PortalIgnitionRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class PortalIgnitionRegistry {

    public static final ResourceKey<Registry<MapCodec<? extends PortalIgnition>>> PORTAL_IGNITION_REGISTRY =
            PortalIgnitionRegistryImpl.PORTAL_IGNITION_REGISTRY;

    public static final Registry<MapCodec<? extends PortalIgnition>> PORTAL_IGNITIONS =
            PortalIgnitionRegistryImpl.PORTAL_IGNITIONS;

    public static MapCodec<? extends PortalIgnition> register(Identifier location, MapCodec<? extends PortalIgnition> codec) {
        return PortalIgnitionRegistryImpl.register(PORTAL_IGNITIONS, location, codec);
    }

    /**
     * Private constructor: the class only carries static members.
     */
    private PortalIgnitionRegistry() {}
}
