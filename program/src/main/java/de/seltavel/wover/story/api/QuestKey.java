package de.seltavel.wover.story.api;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * A handle to one quest, built around its registry key.
 */
public interface QuestKey {
    ResourceKey<QuestDefinition> key();

    Holder<QuestDefinition> getHolder(BootstrapContext<?> ctx);

    Holder<QuestDefinition> getHolder(RegistryAccess registries);

    Optional<QuestDefinition> get(final Level level);

    QuestBuilder bootstrap(BootstrapContext<QuestDefinition> ctx);

    /** Starts the quest for the player. */
    boolean start(ServerPlayer player);

    /** Advances the quest without naming a target stage. */
    default boolean advance(ServerPlayer player) {
        // Passes no target stage, so the implementation picks where the quest moves next.
        return advance(player, Optional.empty());
    }

    /** Advances the quest, optionally to the given {@code stage}. */
    boolean advance(ServerPlayer player, Optional<String> stage);

    /** Marks the quest as failed for the player. */
    boolean fail(ServerPlayer player);

    /** The status of the player in the quest, if any. */
    Optional<QuestStatus> status(ServerPlayer player);

    /** The current stage of the player in the quest. */
    Optional<String> stage(ServerPlayer player);

}
