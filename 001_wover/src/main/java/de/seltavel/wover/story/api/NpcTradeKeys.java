package de.seltavel.wover.story.api;

import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.story.impl.NpcTradeKeyImpl;

import net.minecraft.resources.Identifier;

/**
 * Factories for {@link NpcTradeKey}s.
 */
public class NpcTradeKeys {
    /**
     * Static factories only.
     */
    private NpcTradeKeys() {
    }

    /**
     * The key of a trade rule with the registry id.
     */
    public static NpcTradeKey npcTrade(Identifier id) {
        // Each call wraps the key in a new NpcTradeKeyImpl.
        return new NpcTradeKeyImpl(NpcTradeRegistry.createKey(id));
    }

    /**
     * Convenience for {@link #npcTrade(Identifier)} with {@code modCore.id(path)}.
     */
    public static NpcTradeKey npcTrade(ModCore modCore, String path) {
        // The id comes from modCore.id(path).
        return npcTrade(modCore.id(path));
    }
}
