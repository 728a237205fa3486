/*
 * Registers the quest registry as a datapack registry decoded with QuestDefinition.CODEC, whose
 * bootstrap step emits BOOTSTRAP_QUESTS so its listeners can add quests to the given context;
 * createKey builds keys in that same registry.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class QuestRegistryImpl {
    public static final EventImpl<OnBootstrapRegistry<QuestDefinition>> BOOTSTRAP_QUESTS = new EventImpl<>(
            "BOOTSTRAP_QUESTS"
    );

    /**
     * Passed to the registry builder as the bootstrap callback; each listener of the event
     * receives the same context.
     */
    private static void onBootstrap(BootstrapContext<QuestDefinition> ctx) {
        BOOTSTRAP_QUESTS.emit(c -> c.bootstrap(ctx));
    }

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // Later calls return here, so the registry is handed to DatapackRegistryBuilder at most
        // once.
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(QuestRegistry.QUEST_REGISTRY, QuestDefinition.CODEC,
                QuestRegistryImpl::onBootstrap);
    }


    public static ResourceKey<QuestDefinition> createKey(Identifier identifier) {
        return ResourceKey.create(QuestRegistry.QUEST_REGISTRY, identifier);
    }
}
