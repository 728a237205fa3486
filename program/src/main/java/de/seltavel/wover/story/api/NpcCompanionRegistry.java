/*
 * Declares the datapack registry of NPC companion definitions: its registry key, a codec for keys
 * into it, and the bootstrap event. The event and key creation are taken from
 * NpcCompanionRegistryImpl.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.NpcCompanionRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * The datapack registry of NPC companion definitions; builtin entries are added through
 * [BOOTSTRAP_NPC_COMPANIONS].
 */
public class NpcCompanionRegistry {
    public static final Event<OnBootstrapRegistry<NpcCompanionDefinition>> BOOTSTRAP_NPC_COMPANIONS = NpcCompanionRegistryImpl.BOOTSTRAP_NPC_COMPANIONS;

    /**
     * The registry id is the library's own namespace with the path "wover/npc_companion".
     */
    public static final ResourceKey<Registry<NpcCompanionDefinition>> NPC_COMPANION_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/npc_companion"));

    /**
     * Encodes a key as an identifier and decodes it back into this registry.
     */
    public static final Codec<ResourceKey<NpcCompanionDefinition>> KEY_CODEC = ResourceKey.codec(
            NPC_COMPANION_REGISTRY
    );

    private NpcCompanionRegistry() {
    }

    public static ResourceKey<NpcCompanionDefinition> createKey(Identifier id) {
        return NpcCompanionRegistryImpl.createKey(id);
    }
}
