/*
 * Registers a datapack registry of home beauty rule definitions, decoded with their codec, and
 * hands its bootstrap context to listeners of an event so they can add built-in entries. Keys for
 * that registry come from createKey.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.events.impl.EventImpl;
import de.seltavel.wover.story.api.HomeBeautyRuleDefinition;
import de.seltavel.wover.story.api.HomeBeautyRuleRegistry;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class HomeBeautyRuleRegistryImpl {
    public static final EventImpl<OnBootstrapRegistry<HomeBeautyRuleDefinition>> BOOTSTRAP_HOME_BEAUTY_RULES = new EventImpl<>(
            "BOOTSTRAP_HOME_BEAUTY_RULES"
    );

    /**
     * Passed to the registry builder as the bootstrap callback; forwards the context to each
     * listener through the event.
     */
    private static void onBootstrap(BootstrapContext<HomeBeautyRuleDefinition> ctx) {
        BOOTSTRAP_HOME_BEAUTY_RULES.emit(c -> c.bootstrap(ctx));
    }

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // Repeat calls return here, so the registry is registered only once.
        if (didInit) return;
        didInit = true;

        DatapackRegistryBuilder.register(
                HomeBeautyRuleRegistry.HOME_BEAUTY_RULE_REGISTRY,
                HomeBeautyRuleDefinition.CODEC,
                HomeBeautyRuleRegistryImpl::onBootstrap
        );
    }

    /**
     * Pairs the id with this registry's key, so the result looks entries up only in this registry.
     */
    public static ResourceKey<HomeBeautyRuleDefinition> createKey(Identifier id) {
        return ResourceKey.create(HomeBeautyRuleRegistry.HOME_BEAUTY_RULE_REGISTRY, id);
    }
}
