/*
 * Gives one static entry point for NPC gift definitions: the bootstrap event taken from
 * NpcGiftRegistryImpl, the datapack registry key under "wover/npc_gift", and a codec for keys in
 * that registry.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.events.api.Event;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.story.impl.NpcGiftRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class NpcGiftRegistry {
    public static final Event<OnBootstrapRegistry<NpcGiftDefinition>> BOOTSTRAP_NPC_GIFTS =
            NpcGiftRegistryImpl.BOOTSTRAP_NPC_GIFTS;

    public static final ResourceKey<Registry<NpcGiftDefinition>> NPC_GIFT_REGISTRY = DatapackRegistryBuilder.createRegistryKey(
            LibWoverStory.C.id("wover/npc_gift"));
    public static final Codec<ResourceKey<NpcGiftDefinition>> KEY_CODEC = ResourceKey.codec(NPC_GIFT_REGISTRY);

    private NpcGiftRegistry() {
        // Utility class
    }

    /**
     * Delegates to NpcGiftRegistryImpl; NpcGiftKeys builds its handles from the key returned here.
     */
    public static ResourceKey<NpcGiftDefinition> createKey(Identifier id) {
        return NpcGiftRegistryImpl.createKey(id);
    }
}
