/*
 * Registers a datapack-backed registry of trade offer definitions and lets listeners fill it
 * during bootstrap through an event. initialize() hands the registry key, the codec and
 * onBootstrap to DatapackRegistryBuilder. When the builder runs that callback, every listener of
 * BOOTSTRAP_TRADE_OFFERS gets the same bootstrap context. createKey builds keys in this registry
 * for callers.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.events.impl.EventImpl;
import de.seltavel.wover.story.api.TradeOfferDefinition;
import de.seltavel.wover.story.api.TradeOfferRegistry;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class TradeOfferRegistryImpl {

    public static final EventImpl<OnBootstrapRegistry<TradeOfferDefinition>> BOOTSTRAP_TRADE_OFFERS = new EventImpl<>("BOOTSTRAP_TRADE_OFFERS");

    private static void onBootstrap(BootstrapContext<TradeOfferDefinition> ctx) {
        BOOTSTRAP_TRADE_OFFERS.emit(c -> c.bootstrap(ctx));
    }


    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // Later calls return at once, so the registry and its bootstrap callback are handed to the
        // builder at most once.
        if (didInit) return;
        didInit = true;

        DatapackRegistryBuilder.register(
                TradeOfferRegistry.TRADE_OFFER_REGISTRY,
                TradeOfferDefinition.CODEC,
                TradeOfferRegistryImpl::onBootstrap
        );
    }

    public static ResourceKey<TradeOfferDefinition> createKey(Identifier id) {
        return ResourceKey.create(TradeOfferRegistry.TRADE_OFFER_REGISTRY, id);
    }
}
