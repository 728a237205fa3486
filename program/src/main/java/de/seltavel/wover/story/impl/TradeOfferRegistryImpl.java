/*
 * Registers the datapack registry of trade offer definitions with its codec, once, and forwards
 * that registry's bootstrap to the listeners of BOOTSTRAP_TRADE_OFFERS so they can add built-in
 * entries. createKey builds keys in the same registry.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.TradeOfferDefinition;
import de.seltavel.wover.story.api.TradeOfferRegistry;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class TradeOfferRegistryImpl {
    /**
     * Listeners receive the bootstrap context through their bootstrap method when onBootstrap
     * runs.
     */
    public static final EventImpl<OnBootstrapRegistry<TradeOfferDefinition>> BOOTSTRAP_TRADE_OFFERS =
            new EventImpl<>("BOOTSTRAP_TRADE_OFFERS");

    private static void onBootstrap(BootstrapContext<TradeOfferDefinition> ctx) {
        BOOTSTRAP_TRADE_OFFERS.emit(c -> c.bootstrap(ctx));
    }

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // Repeated calls return here, so the registry is handed to DatapackRegistryBuilder only
        // once.
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(
                TradeOfferRegistry.TRADE_OFFER_REGISTRY,
                TradeOfferDefinition.CODEC,
                TradeOfferRegistryImpl::onBootstrap
        );
    }

    public static ResourceKey<TradeOfferDefinition> createKey(Identifier identifier) {
        return ResourceKey.create(TradeOfferRegistry.TRADE_OFFER_REGISTRY, identifier);
    }
}
