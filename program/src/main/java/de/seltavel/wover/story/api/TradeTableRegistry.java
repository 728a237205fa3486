/*
 * Collects the public handles for the trade table datapack registry: the bootstrap event, the
 * registry key under LibWoverStory's "wover/trade_table" id, and a codec for references to single
 * tables. Key creation is handed to TradeTableRegistryImpl.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.TradeTableRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class TradeTableRegistry {
    public static final Event<OnBootstrapRegistry<TradeTable>> BOOTSTRAP_TRADE_TABLES = TradeTableRegistryImpl.BOOTSTRAP_TRADE_TABLES;
    public static final ResourceKey<Registry<TradeTable>> TRADE_TABLE_REGISTRY = DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/trade_table"));
    /**
     * Encodes a table reference as its identifier, so other datapack files can point at a
     * TradeTable by id.
     */
    public static final Codec<ResourceKey<TradeTable>> KEY_CODEC = ResourceKey.codec(TRADE_TABLE_REGISTRY);

    private TradeTableRegistry() {
    }

    public static ResourceKey<TradeTable> createKey(Identifier id) {
        return TradeTableRegistryImpl.createKey(id);
    }
}
