/*
 * Registers the datapack-backed screen registry once and forwards its bootstrap step to every
 * listener of BOOTSTRAP_SCREENS. It also builds keys scoped to that registry.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;
import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.ScreenRegistry;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class ScreenRegistryImpl {

    /**
     * Listeners added here receive the bootstrap context when the registry is bootstrapped through
     * onBootstrap.
     */
    public static final EventImpl<OnBootstrapRegistry<ScreenDefinition>> BOOTSTRAP_SCREENS =
            new EventImpl<>("BOOTSTRAP_SCREENS");

    private static void onBootstrap(BootstrapContext<ScreenDefinition> ctx) {
        // Every listener gets the same context, so all of them register entries into one registry.
        BOOTSTRAP_SCREENS.emit(c -> c.bootstrap(ctx));
    }

    /**
     * Set by initialize so that later calls do not register the registry a second time.
     */
    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        if (didInit) return;
        didInit = true;
        // Ties the registry key to the definition codec and to onBootstrap, which fires the event.
        DatapackRegistryBuilder.register(ScreenRegistry.SCREEN_REGISTRY, ScreenDefinition.CODEC, ScreenRegistryImpl::onBootstrap);
    }

    public static ResourceKey<ScreenDefinition> createKey(Identifier id) {
        return ResourceKey.create(ScreenRegistry.SCREEN_REGISTRY, id);
    }
}
