/*
 * Publishes the handles that code and datapacks use to reach NPC relationship definitions. It
 * re-exports the bootstrap event from the implementation, defines a registry key named
 * wover/npc_relationship under the library's namespace, and provides a codec for keys in that
 * registry. Keys are built by the implementation's createKey, and the private constructor keeps
 * the class static-only.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.NpcRelationshipRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registry API for {@link NpcRelationshipDefinition}s.
 * <p>
 * Datapack files live in {@code data/<namespace>/wover/npc_relationship/...}.
 */
public class NpcRelationshipRegistry {
    public static final Event<OnBootstrapRegistry<NpcRelationshipDefinition>> BOOTSTRAP_NPC_RELATIONSHIPS = NpcRelationshipRegistryImpl.BOOTSTRAP_NPC_RELATIONSHIPS;
    public static final ResourceKey<Registry<NpcRelationshipDefinition>> NPC_RELATIONSHIP_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/npc_relationship"));
    /**
     * Encodes a relationship key as just its identifier, because the codec is bound to
     * NPC_RELATIONSHIP_REGISTRY.
     */
    public static final Codec<ResourceKey<NpcRelationshipDefinition>> KEY_CODEC = ResourceKey.codec(NPC_RELATIONSHIP_REGISTRY);


    private NpcRelationshipRegistry() {
    }

    /** Creates a relationship key from a datapack file id, e.g. {@code mycreator/wover/npc_relationship/alice_bob}. */
    public static ResourceKey<NpcRelationshipDefinition> createKey(Identifier id) {
        // Delegates so that keys made here match the ones the implementation uses for lookups.
        return NpcRelationshipRegistryImpl.createKey(id);
    }
}
