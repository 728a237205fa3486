package de.seltavel.wover.portal.api;

import net.minecraft.resources.ResourceKey;

/**
 * A handle for one portal definition, made by {@link PortalKeys}.
 */
public interface PortalKey {
    /**
     * The registry key of the definition in {@link PortalRegistry#PORTAL_REGISTRY}.
     */
    ResourceKey<PortalDefinition> key();
}
