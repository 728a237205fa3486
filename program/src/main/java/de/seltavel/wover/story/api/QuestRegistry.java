package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.QuestRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class QuestRegistry {
    /**
     * Exposes the impl's bootstrap event, so callers can register quests through the api package.
     */
    public static final Event<OnBootstrapRegistry<QuestDefinition>> BOOTSTRAP_QUESTS = QuestRegistryImpl.BOOTSTRAP_QUESTS;
    /**
     * Quest definitions come from a datapack registry under LibWoverStory.C.id("wover/quest").
     * KEY_CODEC reads and writes keys into this registry.
     */
    public static final ResourceKey<Registry<QuestDefinition>> QUEST_REGISTRY = DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/quest"));
    public static final Codec<ResourceKey<QuestDefinition>> KEY_CODEC = ResourceKey.codec(QUEST_REGISTRY);

    private QuestRegistry() {
    }

    /**
     * Useful when you statically reference a quest, similar to how items are referenced
     * by their respective keys.
     * <p>
     * The actual quest definition is provided via a datapack.
     *
     * @param id The id of the quest.
     * @return The quest key
     */
    public static ResourceKey<QuestDefinition> createKey(Identifier id) {
        // Only builds a key; the definition behind it may be absent until datapacks load.
        return QuestRegistryImpl.createKey(id);
    }
}
