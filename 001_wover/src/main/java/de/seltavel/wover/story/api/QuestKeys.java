/*
 * Static factories that wrap a quest registry key, made from an identifier or from a path inside a
 * mod's namespace, in a QuestKeyImpl.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.story.impl.QuestKeyImpl;

import net.minecraft.resources.Identifier;

public class QuestKeys {
    private QuestKeys() {
    }

    public static QuestKey quest(Identifier id) {
        return new QuestKeyImpl(QuestRegistry.createKey(id));
    }

    public static QuestKey quest(ModCore modCore, String path) {
        return quest(modCore.id(path));
    }
}
