package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.TradeOfferRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Datapack registry for {@link TradeOfferDefinition} entries.
 */
public class TradeOfferRegistry {
    /**
     * Event fired while the offer registry is bootstrapped.
     */
    public static final Event<OnBootstrapRegistry<TradeOfferDefinition>> BOOTSTRAP_TRADE_OFFERS =
            TradeOfferRegistryImpl.BOOTSTRAP_TRADE_OFFERS;

    /**
     * Datapack registry key for trade offer definitions.
     */
    public static final ResourceKey<Registry<TradeOfferDefinition>> TRADE_OFFER_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/trade_offer"));

    /**
     * {@link ResourceKey} codec for trade offer references.
     */
    public static final Codec<ResourceKey<TradeOfferDefinition>> KEY_CODEC =
            ResourceKey.codec(TRADE_OFFER_REGISTRY);

    /**
     * Static members only, no instances.
     */
    private TradeOfferRegistry() {
    }

    /**
     * Creates the resource key for a trade offer with the given ID.
     *
     * @param id the unique identifier for the trade offer
     * @return the corresponding resource key for the trade offer
     */
    public static ResourceKey<TradeOfferDefinition> createKey(Identifier id) {
        // Delegates so that key creation for this registry stays in one place.
        return TradeOfferRegistryImpl.createKey(id);
    }
}
