/*
 * Binds one quest registry key to registry lookups and to per-player quest actions. Holders and
 * definitions come from a bootstrap lookup, a registry access or a level's registries, while
 * start, advance and fail hand the key to Quests and status and stage read the player's stored
 * progress through Quests.progress.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.QuestBuilder;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestKey;
import de.seltavel.wover.story.api.QuestProgress;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.QuestStatus;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

/**
 * Resolves in both contexts: during bootstrap through the lookup, during
 * gameplay through the server registry.
 */
@ApiStatus.Internal
public record QuestKeyImpl(
        ResourceKey<QuestDefinition> key
) implements QuestKey {

    @Override
    public Holder<QuestDefinition> getHolder(BootstrapContext<?> ctx) {
        // Throws when the key is not present in the bootstrap lookup.
        return ctx.lookup(QuestRegistry.QUEST_REGISTRY).getOrThrow(key);
    }

    @Override
    public Holder<QuestDefinition> getHolder(RegistryAccess access) {
        // Throws when the registry lacks the key; get(Level) is the variant that does not throw.
        return access.lookupOrThrow(QuestRegistry.QUEST_REGISTRY).getOrThrow(key);
    }

    @Override
    public Optional<QuestDefinition> get(Level level) {
        // Yields empty instead of throwing when the quest is not registered.
        return level.registryAccess()
                .lookupOrThrow(QuestRegistry.QUEST_REGISTRY)
                .getOptional(key);
    }

    @Override
    public QuestBuilder bootstrap(BootstrapContext<QuestDefinition> ctx) {
        // The builder receives this key together with the context.
        return new QuestBuilder(ctx, this);
    }

    @Override
    public boolean start(ServerPlayer player) {
        return Quests.start(player, key);
    }

    @Override
    public boolean advance(ServerPlayer player, Optional<String> stage) {
        return Quests.advance(player, key, stage);
    }

    @Override
    public boolean fail(ServerPlayer player) {
        return Quests.fail(player, key);
    }

    @Override
    public Optional<QuestStatus> status(ServerPlayer player) {
        // Empty when the player has no stored progress for this quest.
        return Quests.progress(player, key).map(QuestProgress::status);
    }

    @Override
    public Optional<String> stage(ServerPlayer player) {
        // Empty both when there is no progress and when the progress holds no current stage.
        return Quests.progress(player, key).flatMap(QuestProgress::stage);
    }
}
