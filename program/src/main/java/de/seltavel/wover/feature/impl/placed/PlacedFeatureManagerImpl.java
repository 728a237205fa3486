/*
 * Links the placed feature registry's bootstrap to an event. initialize adds one bootstrap to
 * DatapackRegistryBuilder. When the registries are built, that bootstrap emits
 * BOOTSTRAP_PLACED_FEATURES, and each listener registers its placed features into the same
 * context.
 */
package de.seltavel.wover.feature.impl.placed;

import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.jetbrains.annotations.ApiStatus;

/**
 * Hands the bootstrap of the placed feature registry to the listeners of
 * {@link #BOOTSTRAP_PLACED_FEATURES}; the data packs fill the registry.
 */
public class PlacedFeatureManagerImpl {
    public static final EventImpl<OnBootstrapRegistry<PlacedFeature>> BOOTSTRAP_PLACED_FEATURES = new EventImpl<>(
            "BOOTSTRAP_PLACED_FEATURES");

    /**
     * Guards against adding the bootstrap twice; it is a plain static flag with no
     * synchronization.
     */
    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.addBootstrap(Registries.PLACED_FEATURE, PlacedFeatureManagerImpl::onBootstrap);
    }

    private static void onBootstrap(BootstrapContext<PlacedFeature> context) {
        // Every listener receives the same context, so all of them register into one registry
        // build.
        BOOTSTRAP_PLACED_FEATURES.emit(c -> c.bootstrap(context));
    }
}
