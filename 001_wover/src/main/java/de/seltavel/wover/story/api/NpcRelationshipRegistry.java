/*
 * Gives one static entry point for NPC relationship definitions: the bootstrap event taken from
 * NpcRelationshipRegistryImpl, the datapack registry key under "wover/npc_relationship", a codec
 * for keys in that registry, and a key factory that delegates to the same impl class.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.events.api.Event;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.story.impl.NpcRelationshipRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class NpcRelationshipRegistry {
    public static final Event<OnBootstrapRegistry<NpcRelationshipDefinition>> BOOTSTRAP_NPC_RELATIONSHIPS =
            NpcRelationshipRegistryImpl.BOOTSTRAP_NPC_RELATIONSHIPS;

    public static final ResourceKey<Registry<NpcRelationshipDefinition>> NPC_RELATIONSHIP_REGISTRY = DatapackRegistryBuilder.createRegistryKey(
            LibWoverStory.C.id("wover/npc_relationship"));
    /**
     * Static fields initialize top to bottom, so this codec depends on NPC_RELATIONSHIP_REGISTRY
     * being declared above it.
     */
    public static final Codec<ResourceKey<NpcRelationshipDefinition>> KEY_CODEC = ResourceKey.codec(NPC_RELATIONSHIP_REGISTRY);

    private NpcRelationshipRegistry() {
        // Utility class
    }

    public static ResourceKey<NpcRelationshipDefinition> createKey(Identifier id) {
        return NpcRelationshipRegistryImpl.createKey(id);
    }
}
