/*
 * Exposes the public handles for the NPC gift datapack registry. It re-exports the bootstrap event
 * held by the implementation class, defines the registry key under the library's namespace, and
 * offers a codec for gift keys. Key creation is passed through to the implementation, and the
 * class itself cannot be instantiated.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.NpcGiftRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registry API for {@link NpcGiftDefinition}s.
 * <p>
 * Datapack files live in {@code data/<namespace>/wover/npc_gift/...}.
 */
public class NpcGiftRegistry {
    public static final Event<OnBootstrapRegistry<NpcGiftDefinition>> BOOTSTRAP_NPC_GIFTS = NpcGiftRegistryImpl.BOOTSTRAP_NPC_GIFTS;
    public static final ResourceKey<Registry<NpcGiftDefinition>> NPC_GIFT_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/npc_gift"));
    /**
     * Reads and writes a gift key as a plain identifier. The registry part comes from
     * NPC_GIFT_REGISTRY, so a datapack reference only needs the gift's own id.
     */
    public static final Codec<ResourceKey<NpcGiftDefinition>> KEY_CODEC = ResourceKey.codec(NPC_GIFT_REGISTRY);


    private NpcGiftRegistry() {
    }

    /** Creates a gift key from a datapack file id, e.g. {@code mycreator/wover/npc_gift/gives_book}. */
    public static ResourceKey<NpcGiftDefinition> createKey(Identifier id) {
        return NpcGiftRegistryImpl.createKey(id);
    }
}
