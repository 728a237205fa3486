package de.seltavel.wover.portal.api;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverPortal;
import de.seltavel.wover.events.api.Event;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.portal.impl.PortalRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * The datapack registry of {@link PortalDefinition}s.
 *
 * <p>Built-in entries are bootstrapped from the event {@link #BOOTSTRAP_PORTALS}.
 */
public class PortalRegistry {
    /**
     * The same event instance as PortalRegistryImpl.BOOTSTRAP_PORTALS, so a listener added through
     * either field sees the same bootstrap of built-in portals.
     */
    public static final Event<OnBootstrapRegistry<PortalDefinition>> BOOTSTRAP_PORTALS = PortalRegistryImpl.BOOTSTRAP_PORTALS;

    /**
     * All portals in the game.
     */
    public static final ResourceKey<Registry<PortalDefinition>> PORTAL_REGISTRY = DatapackRegistryBuilder.createRegistryKey(
            LibWoverPortal.C.id("wover/portal"));


    /**
     * Holds only constants and static helpers and is never instantiated.
     */
    private PortalRegistry() {
    }

    /**
     * The registry key for the portal which is called by the given {@code Identifier}
     *
     * @param id The id of the entry that should be resolved
     * @return The matching registry key
     */
    public static ResourceKey<PortalDefinition> createKey(Identifier id) {
        // The key always lives in PORTAL_REGISTRY, whatever namespace the id has.
        return PortalRegistryImpl.createKey(id);
    }
}
