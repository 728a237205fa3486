/*
 * Sets up the home-beauty rule registry: initialize hands its key, codec and a bootstrap callback
 * to DatapackRegistryBuilder, and that callback relays the BootstrapContext to whoever listens on
 * BOOTSTRAP_HOME_BEAUTY_RULES. createKey builds typed keys in the same registry.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.HomeBeautyRuleDefinition;
import de.seltavel.wover.story.api.HomeBeautyRuleRegistry;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/** Static registration of the home-beauty rules. */
public class HomeBeautyRuleRegistryImpl {
    public static final EventImpl<OnBootstrapRegistry<HomeBeautyRuleDefinition>> BOOTSTRAP_HOME_BEAUTY_RULES = new EventImpl<>("BOOTSTRAP_HOME_BEAUTY_RULES");

    private static void onBootstrap(BootstrapContext<HomeBeautyRuleDefinition> ctx) {
        // Each listener receives the same context and adds its own rules through c.bootstrap(ctx).
        BOOTSTRAP_HOME_BEAUTY_RULES.emit((c) -> c.bootstrap(ctx));
    }

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // Later calls return here, so the registry is handed to DatapackRegistryBuilder only on
        // the first call.
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(HomeBeautyRuleRegistry.HOME_BEAUTY_RULE_REGISTRY, HomeBeautyRuleDefinition.CODEC, HomeBeautyRuleRegistryImpl::onBootstrap);
    }

    public static ResourceKey<HomeBeautyRuleDefinition> createKey(Identifier id) {
        return ResourceKey.create(HomeBeautyRuleRegistry.HOME_BEAUTY_RULE_REGISTRY, id);
    }
}
