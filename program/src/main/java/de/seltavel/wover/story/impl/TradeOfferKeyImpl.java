/*
 * Wraps a resource key in the trade offer registry and resolves it in three settings: a bootstrap
 * context, a registry access, or a level. Both holder lookups throw when the registry or the entry
 * is absent. get returns an empty Optional for a missing entry but still throws if the registry
 * itself is absent. bootstrap passes the context and this key to a new TradeOfferBuilder.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.TradeOfferBuilder;
import de.seltavel.wover.story.api.TradeOfferDefinition;
import de.seltavel.wover.story.api.TradeOfferKey;
import de.seltavel.wover.story.api.TradeOfferRegistry;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public record TradeOfferKeyImpl(ResourceKey<TradeOfferDefinition> key) implements TradeOfferKey {

    /**
     * Accepts a context of any registry type, because it looks up the trade offer registry by its
     * key rather than using the context's own registry.
     */
    @Override
    public Holder<TradeOfferDefinition> getHolder(BootstrapContext<?> ctx) {
        return ctx.lookup(TradeOfferRegistry.TRADE_OFFER_REGISTRY).getOrThrow(key);
    }

    @Override
    public Holder<TradeOfferDefinition> getHolder(RegistryAccess access) {
        return access.lookupOrThrow(TradeOfferRegistry.TRADE_OFFER_REGISTRY).getOrThrow(key);
    }

    @Override
    public Optional<TradeOfferDefinition> get(Level level) {
        return level.registryAccess()
                .lookupOrThrow(TradeOfferRegistry.TRADE_OFFER_REGISTRY)
                .getOptional(key);
    }

    @Override
    public TradeOfferBuilder bootstrap(BootstrapContext<TradeOfferDefinition> ctx) {
        return new TradeOfferBuilder(ctx, this);
    }
}
