/*
 * Collects everything needed to refer to NPC companion definitions: a bootstrap event, the
 * datapack registry key under the library's "wover/npc_companion" id, a key codec and a key
 * factory. The event and createKey pass straight through to NpcCompanionRegistryImpl.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.events.api.Event;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.story.impl.NpcCompanionRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class NpcCompanionRegistry {
    public static final Event<OnBootstrapRegistry<NpcCompanionDefinition>> BOOTSTRAP_NPC_COMPANIONS =
            NpcCompanionRegistryImpl.BOOTSTRAP_NPC_COMPANIONS;

    public static final ResourceKey<Registry<NpcCompanionDefinition>> NPC_COMPANION_REGISTRY = DatapackRegistryBuilder.createRegistryKey(
            LibWoverStory.C.id("wover/npc_companion"));
    /**
     * Reads and writes a bare identifier as a key in NPC_COMPANION_REGISTRY, so this field must
     * stay declared after that one.
     */
    public static final Codec<ResourceKey<NpcCompanionDefinition>> KEY_CODEC = ResourceKey.codec(NPC_COMPANION_REGISTRY);

    private NpcCompanionRegistry() {
        // Utility class
    }

    public static ResourceKey<NpcCompanionDefinition> createKey(Identifier id) {
        return NpcCompanionRegistryImpl.createKey(id);
    }
}
