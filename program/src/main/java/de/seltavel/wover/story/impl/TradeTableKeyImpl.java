/*
 * Wraps a trade-table ResourceKey and resolves it against the trade-table registry in three
 * settings: a bootstrap context, a RegistryAccess, or a level's registries. Both holder lookups
 * use getOrThrow and throw when the key has no entry. get(Level) returns an empty Optional
 * instead. bootstrap hands this key to a new TradeTableBuilder bound to the context.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.TradeTable;
import de.seltavel.wover.story.api.TradeTableBuilder;
import de.seltavel.wover.story.api.TradeTableKey;
import de.seltavel.wover.story.api.TradeTableRegistry;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

/// An [TradeTableKey] for a trade table key.
///
/// @param key the key instance
@ApiStatus.Internal
public record TradeTableKeyImpl(ResourceKey<TradeTable> key) implements TradeTableKey {
    @Override
    public Holder<TradeTable> getHolder(BootstrapContext<?> ctx) {
        // Resolves the key while the datapack registries are being built.
        return ctx.lookup(TradeTableRegistry.TRADE_TABLE_REGISTRY).getOrThrow(key);
    }

    @Override
    public Holder<TradeTable> getHolder(RegistryAccess access) {
        return access.lookupOrThrow(TradeTableRegistry.TRADE_TABLE_REGISTRY).getOrThrow(key);
    }

    @Override
    public Optional<TradeTable> get(Level level) {
        // lookupOrThrow still throws if the level has no trade-table registry at all.
        return level.registryAccess()
                    .lookupOrThrow(TradeTableRegistry.TRADE_TABLE_REGISTRY)
                    .getOptional(key);
    }

    @Override
    public TradeTableBuilder bootstrap(BootstrapContext<TradeTable> ctx) {
        // Each call creates a fresh builder.
        return new TradeTableBuilder(ctx, this);
    }
}
