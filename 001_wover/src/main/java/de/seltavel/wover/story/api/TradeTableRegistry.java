/*
 * Holds the trade table registry's key, the event it is bootstrapped through and a codec for table
 * keys, and creates table keys by delegating to the implementation class.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.events.api.Event;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.story.impl.TradeTableRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A datapack registry of {@link TradeTable}s, created through {@link DatapackRegistryBuilder}.
 *
 * <p>See {@link TradeTableKeys} for more details
 */
public class TradeTableRegistry {
    public static final Event<OnBootstrapRegistry<TradeTable>> BOOTSTRAP_TRADE_TABLES = TradeTableRegistryImpl.BOOTSTRAP_TRADE_TABLES;
    public static final ResourceKey<Registry<TradeTable>> TRADE_TABLE_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/trade_table"));

    /**
     * Reads and writes a trade table key as its identifier, bound to the trade table registry.
     */
    public static final Codec<ResourceKey<TradeTable>> KEY_CODEC = ResourceKey.codec(TRADE_TABLE_REGISTRY);

    private TradeTableRegistry() {
    }

    /**
     * TradeTableKeys.table wraps the key returned here in a TradeTableKeyImpl.
     */
    public static ResourceKey<TradeTable> createKey(Identifier id) {
        return TradeTableRegistryImpl.createKey(id);
    }
}
