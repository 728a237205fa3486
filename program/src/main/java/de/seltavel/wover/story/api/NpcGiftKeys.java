package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.NpcGiftKeyImpl;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.resources.Identifier;

/**
 * Static factories for gift keys; the class has no instances.
 */
public class NpcGiftKeys {
    private NpcGiftKeys() {}

    /**
     * Creates a new {@link NpcGiftKey} from a {@link Identifier}.
     *
     * @param id id of the NPC Gift
     * @return NpcGift
     */
    @SuppressWarnings("unused")
    public static NpcGiftKey npcGift(Identifier id) {
        // The key comes from the gift registry, so it refers to an entry of that registry.
        return new NpcGiftKeyImpl(NpcGiftRegistry.createKey(id));
    }

    /**
     * Creates a new {@link NpcGiftKey} from a {@link ModCore} and a path String.
     *
     * @param modCore modCore
     * @param path    path to append to the namespace
     * @return NpcGift
     */
    @SuppressWarnings("unused")
    public static NpcGiftKey npcGift(ModCore modCore, String path) {
        // The namespace comes from the mod core, and path is the part after the colon.
        return npcGift(modCore.id(path));
    }
}
