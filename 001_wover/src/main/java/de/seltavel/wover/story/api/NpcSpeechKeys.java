package de.seltavel.wover.story.api;

import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.story.impl.NpcSpeechKeyImpl;

import net.minecraft.resources.Identifier;

/**
 * Factories for {@link NpcSpeechKey}s.
 */
public class NpcSpeechKeys {
    /**
     * Static factories only.
     */
    private NpcSpeechKeys() {
    }

    /**
     * The key of a speech with the registry id.
     */
    public static NpcSpeechKey npcSpeech(Identifier id) {
        // Each call wraps the key in a new NpcSpeechKeyImpl.
        return new NpcSpeechKeyImpl(NpcSpeechRegistry.createKey(id));
    }

    /**
     * Convenience for {@link #npcSpeech(Identifier)} with {@code modCore.id(path)}.
     */
    public static NpcSpeechKey npcSpeech(ModCore modCore, String path) {
        // The id comes from modCore.id(path).
        return npcSpeech(modCore.id(path));
    }
}
