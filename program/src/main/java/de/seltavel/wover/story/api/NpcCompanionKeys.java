package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.NpcCompanionKeyImpl;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.resources.Identifier;

/**
 * Static factories for companion keys; the class has no instances.
 */
public class NpcCompanionKeys {
    private NpcCompanionKeys() {}

    /**
     * Creates a new {@link NpcCompanionKey} from a {@link Identifier}.
     *
     * @param id id of the NPC Companion
     * @return NpcCompanion
     */
    @SuppressWarnings("unused")
    public static NpcCompanionKey npcCompanion(Identifier id) {
        // The key comes from the companion registry, so it belongs to that datapack registry.
        return new NpcCompanionKeyImpl(NpcCompanionRegistry.createKey(id));
    }

    /**
     * Creates a new {@link NpcCompanionKey} from a {@link ModCore} and a path String.
     *
     * @param modCore modCore
     * @param path    path to append to the namespace
     * @return NpcCompanion
     */
    @SuppressWarnings("unused")
    public static NpcCompanionKey npcCompanion(ModCore modCore, String path) {
        // The namespace comes from the mod core, and path is the part after the colon.
        return npcCompanion(modCore.id(path));
    }
}
