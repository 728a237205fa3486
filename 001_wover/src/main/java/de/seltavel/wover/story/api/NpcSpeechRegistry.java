/*
 * Exposes the static handles of the speech definition datapack registry: a bootstrap event, the
 * registry key under the library id wover/npc_speech, a key codec, and a key factory that forwards
 * to NpcSpeechRegistryImpl.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.events.api.Event;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.story.impl.NpcSpeechRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Datapack registry for {@link NpcSpeechDefinition}s.
 */
public class NpcSpeechRegistry {
    /**
     * Same object as NpcSpeechRegistryImpl.BOOTSTRAP_NPC_SPEECH, so listeners added through either
     * name end up on one event.
     */
    public static final Event<OnBootstrapRegistry<NpcSpeechDefinition>> BOOTSTRAP_NPC_SPEECH = NpcSpeechRegistryImpl.BOOTSTRAP_NPC_SPEECH;

    /**
     * The registry.
     */
    public static final ResourceKey<Registry<NpcSpeechDefinition>> NPC_SPEECH_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/npc_speech"));

    /**
     * Must stay below NPC_SPEECH_REGISTRY: static fields initialize in text order, so moving it up
     * would pass null to ResourceKey.codec.
     */
    public static final Codec<ResourceKey<NpcSpeechDefinition>> KEY_CODEC = ResourceKey.codec(NPC_SPEECH_REGISTRY);

    /**
     * The key of a speech with the registry id.
     * Most callers should prefer {@link NpcSpeechKeys NpcSpeechKeys.npcSpeech}.
     */
    public static ResourceKey<NpcSpeechDefinition> createKey(Identifier id) {
        return NpcSpeechRegistryImpl.createKey(id);
    }

    private NpcSpeechRegistry() {
    }
}
