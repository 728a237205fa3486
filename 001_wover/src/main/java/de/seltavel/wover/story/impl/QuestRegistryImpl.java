/*
 * Registers the quest datapack registry with its codec and a bootstrap hook. When the registry
 * bootstraps, the hook emits BOOTSTRAP_QUESTS so each listener can add quest definitions through
 * the shared context. createKey builds keys that address entries of that registry.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.events.impl.EventImpl;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestRegistry;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class QuestRegistryImpl {
    public static final EventImpl<OnBootstrapRegistry<QuestDefinition>> BOOTSTRAP_QUESTS = new EventImpl<>(
            "BOOTSTRAP_QUESTS"
    );

    /**
     * Hands the same bootstrap context to every listener registered on BOOTSTRAP_QUESTS.
     */
    private static void onBootstrap(final BootstrapContext<QuestDefinition> ctx) {
        BOOTSTRAP_QUESTS.emit(callback -> callback.bootstrap(ctx));
    }

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // Later calls return here, so the registry is registered at most once.
        if (didInit) return;
        didInit = true;

        DatapackRegistryBuilder.register(
                QuestRegistry.QUEST_REGISTRY,
                QuestDefinition.CODEC,
                QuestRegistryImpl::onBootstrap
        );
    }

    public static ResourceKey<QuestDefinition> createKey(Identifier id) {
        return ResourceKey.create(QuestRegistry.QUEST_REGISTRY, id);
    }
}
