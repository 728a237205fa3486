package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.TradeTable;
import de.seltavel.wover.story.api.TradeTableRegistry;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * Registers the datapack registry of trade tables with its codec, once, and passes the registry's
 * bootstrap on to the listeners of BOOTSTRAP_TRADE_TABLES, which add built-in tables through the
 * context. createKey builds keys in that registry.
 */
public class TradeTableRegistryImpl {
    public static final EventImpl<OnBootstrapRegistry<TradeTable>> BOOTSTRAP_TRADE_TABLES =
            new EventImpl<>("BOOTSTRAP_TRADE_TABLES");

    private static void onBootstrap(BootstrapContext<TradeTable> ctx) {
        BOOTSTRAP_TRADE_TABLES.emit(c -> c.bootstrap(ctx));
    }

    /**
     * Set by the first initialize call; every later call sees it and skips registration.
     */
    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(
                TradeTableRegistry.TRADE_TABLE_REGISTRY,
                TradeTable.CODEC,
                TradeTableRegistryImpl::onBootstrap
        );
    }

    /**
     * Only builds a key in the trade table registry; it does not check that an entry with that id
     * exists.
     */
    public static ResourceKey<TradeTable> createKey(Identifier identifier) {
        return ResourceKey.create(TradeTableRegistry.TRADE_TABLE_REGISTRY, identifier);
    }
}
