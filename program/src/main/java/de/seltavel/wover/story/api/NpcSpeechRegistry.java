/*
 * Gives the public entry points for the NPC speech datapack registry. It holds the bootstrap event
 * re-exported from the implementation, the registry key wover/npc_speech scoped to the library's
 * namespace, and a key codec. It also has a createKey that forwards to the implementation. No
 * instances are made, so every member is reached statically.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.NpcSpeechRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registry API for {@link NpcSpeechDefinition}s.
 * <p>
 * Datapack files live in {@code data/<namespace>/wover/npc_speech/...}.
 */
public class NpcSpeechRegistry {
    public static final Event<OnBootstrapRegistry<NpcSpeechDefinition>> BOOTSTRAP_NPC_SPEECH = NpcSpeechRegistryImpl.BOOTSTRAP_NPC_SPEECH;
    public static final ResourceKey<Registry<NpcSpeechDefinition>> NPC_SPEECH_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/npc_speech"));
    /**
     * A speech reference in data is a bare identifier, and this codec resolves it against
     * NPC_SPEECH_REGISTRY.
     */
    public static final Codec<ResourceKey<NpcSpeechDefinition>> KEY_CODEC = ResourceKey.codec(NPC_SPEECH_REGISTRY);


    private NpcSpeechRegistry() {
    }

    /** Creates a speech key from a datapack file id, e.g. {@code mycreator/wover/npc_speech/miller/grumpy}. */
    public static ResourceKey<NpcSpeechDefinition> createKey(Identifier id) {
        // Key construction stays in the implementation class, and this method only passes the id
        // through.
        return NpcSpeechRegistryImpl.createKey(id);
    }
}
