/*
 * Collects the static handles for NPC trade definitions loaded from datapacks. It holds the
 * bootstrap event taken from the implementation, the wover/npc_trade registry key built under the
 * library's namespace, and a codec for trade keys. Its createKey is a thin pass-through, and the
 * hidden constructor blocks instantiation.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.NpcTradeRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registry API for {@link NpcTradeDefinition}s.
 * <p>
 * Datapack files live in {@code data/<namespace>/wover/npc_trade/...}.
 */
public class NpcTradeRegistry {
    public static final Event<OnBootstrapRegistry<NpcTradeDefinition>> BOOTSTRAP_NPC_TRADES = NpcTradeRegistryImpl.BOOTSTRAP_NPC_TRADES;
    public static final ResourceKey<Registry<NpcTradeDefinition>> NPC_TRADE_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/npc_trade"));
    /**
     * Lets other codecs store a trade reference as an identifier, tied to NPC_TRADE_REGISTRY.
     */
    public static final Codec<ResourceKey<NpcTradeDefinition>> KEY_CODEC = ResourceKey.codec(NPC_TRADE_REGISTRY);


    private NpcTradeRegistry() {
    }

    /** Creates a trade key from a datapack file id, e.g. {@code mycreator/wover/npc_trade/millers_deal}. */
    public static ResourceKey<NpcTradeDefinition> createKey(Identifier id) {
        // Forwards to the implementation so every trade key comes from one place.
        return NpcTradeRegistryImpl.createKey(id);
    }
}
