package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.events.api.Event;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.story.impl.QuestRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only static members live here. The instance constructor is private.
 */
public class QuestRegistry {
    /**
     * Bootstrap quests with this Event, a way to register Quests from the code of your mod.
     */
    public static final Event<OnBootstrapRegistry<QuestDefinition>> BOOTSTRAP_QUESTS = QuestRegistryImpl.BOOTSTRAP_QUESTS;

    /** The datapack registry of quests ({@code wover/quest}). */
    public static final ResourceKey<Registry<QuestDefinition>> QUEST_REGISTRY = DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/quest"));
    /**
     * Encodes only the identifier of a quest key in the quest registry.
     */
    public static final Codec<ResourceKey<QuestDefinition>> KEY_CODEC = ResourceKey.codec(QUEST_REGISTRY);

    private QuestRegistry() {
    }

    /**
     * Delegates to the impl, so keys made here and keys made through QuestKeys match.
     */
    public static ResourceKey<QuestDefinition> createKey(Identifier id) {
        return QuestRegistryImpl.createKey(id);
    }
}
