package de.seltavel.wover.portal.api;

import de.seltavel.wover.portal.impl.PortalKeyImpl;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.resources.Identifier;

/**
 * Constructs a {@link PortalKey}, e.g. during bootstrapping:
 *
 * <pre>{@code
 * public static void bootstrap(BootstrapContext<PortalDefinition> ctx) {
 *      new PortalBuilder(ctx, PortalKeys.portal(ExampleMod.MOD_CORE, "tide_gate"))
 *              .frame(ExampleBlocks.STORMPLATE_BLOCK)
 *              .portalBlock(ExampleBlocks.TIDE_PORTAL_BLOCK)
 *              .keystone(ExampleBlocks.STORMA_BLOCK)
 *              .to(ExampleDimensions.TIDEFLATS)
 *              .register();
 * }
 * }</pre>
 */
public class PortalKeys {
    /**
     * Holder of static factories only.
     */
    private PortalKeys() {
    }

    public static PortalKey portal(Identifier id) {
        // The identifier becomes a registry key of PortalRegistry before being wrapped.
        return new PortalKeyImpl(PortalRegistry.createKey(id));
    }

    public static PortalKey portal(ModCore modCore, String path) {
        // Delegates to the identifier overload, so both overloads build keys the same way.
        return portal(modCore.id(path));
    }
}
