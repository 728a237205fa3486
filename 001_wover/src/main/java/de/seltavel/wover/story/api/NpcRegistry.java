/*
 * Public access to the NPC definition registry. The bootstrap event and the key factory come from
 * NpcRegistryImpl. The registry key and the codec for NPC keys are built here.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.events.api.Event;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.story.impl.NpcRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class NpcRegistry {
    /** Event used to bootstrap the NPC definitions. */
    public static final Event<OnBootstrapRegistry<NpcDefinition>> BOOTSTRAP_NPCS = NpcRegistryImpl.BOOTSTRAP_NPCS;

    public static final ResourceKey<Registry<NpcDefinition>> NPC_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/npc"));
    /**
     * Reads and writes keys within NPC_REGISTRY; the relationship and trade criterion codecs use
     * it for their "npc" field.
     */
    public static final Codec<ResourceKey<NpcDefinition>> KEY_CODEC = ResourceKey.codec(NPC_REGISTRY);

    /**
     * Creates a registry key for the NPC with the given identifier.
     */
    public static ResourceKey<NpcDefinition> createKey(Identifier id) {
        return NpcRegistryImpl.createKey(id);
    }

    /**
     * All members are static, so the class cannot be instantiated.
     */
    private NpcRegistry() {
    }
}
