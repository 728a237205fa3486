/*
 * Registers the trade-table datapack registry with its codec and exposes its bootstrap step as the
 * BOOTSTRAP_TRADE_TABLES event. initialize hands onBootstrap to DatapackRegistryBuilder as the
 * bootstrap callback. When that callback runs, the event is emitted and the bootstrap context is
 * passed to each listener's bootstrap. createKey builds keys typed to the same registry.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.events.impl.EventImpl;
import de.seltavel.wover.story.api.TradeTable;
import de.seltavel.wover.story.api.TradeTableRegistry;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class TradeTableRegistryImpl {
    public static final EventImpl<OnBootstrapRegistry<TradeTable>> BOOTSTRAP_TRADE_TABLES = new EventImpl<>("BOOTSTRAP_TRADE_TABLES");

    private static void onBootstrap(BootstrapContext<TradeTable> ctx) {
        // Listeners receive the same context and register their trade tables through it.
        BOOTSTRAP_TRADE_TABLES.emit(c -> c.bootstrap(ctx));
    }

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // A repeated call returns here, so the registry is registered only once.
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(
                TradeTableRegistry.TRADE_TABLE_REGISTRY,
                TradeTable.CODEC,
                TradeTableRegistryImpl::onBootstrap
        );
    }

    /// Build a typed [net.minecraft.resources.ResourceKey] for a trade
    /// table id.
    public static ResourceKey<TradeTable> createKey(Identifier id) {
        return ResourceKey.create(TradeTableRegistry.TRADE_TABLE_REGISTRY, id);
    }
}
