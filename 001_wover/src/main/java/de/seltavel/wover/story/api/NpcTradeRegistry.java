/*
 * Exposes the static handles of the trade definition datapack registry: a bootstrap event, the
 * registry key under the library id wover/npc_trade, a key codec, and a key factory that forwards
 * to NpcTradeRegistryImpl.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.events.api.Event;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.story.impl.NpcTradeRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registry for {@link NpcTradeDefinition}s.
 */
public class NpcTradeRegistry {
    /**
     * Same object as NpcTradeRegistryImpl.BOOTSTRAP_NPC_TRADES, so listeners added through either
     * name end up on one event.
     */
    public static final Event<OnBootstrapRegistry<NpcTradeDefinition>> BOOTSTRAP_NPC_TRADES =
            NpcTradeRegistryImpl.BOOTSTRAP_NPC_TRADES;
    public static final ResourceKey<Registry<NpcTradeDefinition>> NPC_TRADE_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/npc_trade"));

    /**
     * Must stay below NPC_TRADE_REGISTRY: static fields initialize in text order, so moving it up
     * would pass null to ResourceKey.codec.
     */
    public static final Codec<ResourceKey<NpcTradeDefinition>> KEY_CODEC = ResourceKey.codec(NPC_TRADE_REGISTRY);

    /**
     * The key of a trade rule with the registry id.
     * Most callers should prefer {@link NpcTradeKeys NpcTradeKeys.npcTrade}.
     */
    public static ResourceKey<NpcTradeDefinition> createKey(Identifier id) {
        return NpcTradeRegistryImpl.createKey(id);
    }

    private NpcTradeRegistry() {
    }
}
