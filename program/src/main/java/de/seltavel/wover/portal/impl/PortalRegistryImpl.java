package de.seltavel.wover.portal.impl;

import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.PortalRegistry;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class PortalRegistryImpl {
    /**
     * Listeners register portal definitions here. Each one receives the same bootstrap context.
     */
    public static final EventImpl<OnBootstrapRegistry<PortalDefinition>> BOOTSTRAP_PORTALS = new EventImpl<>(
            "BOOTSTRAP_PORTALS"
    );

    private static boolean didInit = false;

    private static void onBootstrap(BootstrapContext<PortalDefinition> ctx) {
        BOOTSTRAP_PORTALS.emit(c -> c.bootstrap(ctx));
    }

    /**
     * Registers the portal registry with the datapack builder once; both the main and the
     * datapack registry entrypoint call this.
     */
    @ApiStatus.Internal
    public static synchronized void initialize() {
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(PortalRegistry.PORTAL_REGISTRY, PortalDefinition.CODEC, PortalRegistryImpl::onBootstrap);
    }

    public static ResourceKey<PortalDefinition> createKey(Identifier id) {
        return ResourceKey.create(PortalRegistry.PORTAL_REGISTRY, id);
    }
}
