package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.impl.spawn.NpcSpawner;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/// Decides what happens when a player asks for an NPC to spawn.
///
/// The answer is a [Handler]:
///   * [#RULES] - [NpcSpawner#request] decides; this is the default,
///   * [#LOGGING] - nothing happens except a debug log line,
///   * or any [Handler] installed through [#setHandler].
@ApiStatus.Internal
public final class NpcSpawnRequests {
    private NpcSpawnRequests() {
    }

    /// Does whatever the requested spawn should do. Returns whether
    /// anything happened.
    @FunctionalInterface
    public interface Handler {
        boolean request(ServerPlayer player, ResourceKey<NpcDefinition> npc);
    }


    public static final Handler LOGGING = (player, npc) -> {
        LibWoverStory.C.LOG.debug(
                "{} asks for {} to spawn, nothing handles that yet",
                player.getPlainTextName(), npc.identifier()
        );
        // Reports that nothing happened.
        return false;
    };
    public static final Handler RULES = NpcSpawner::request;

    /**
     * Volatile, so a handler set on one thread is seen by requests on others.
     */
    private static volatile Handler handler = RULES;

    /// Swap the answer, `null` restores [#RULES].
    public static void setHandler(@Nullable Handler next) {
        handler = next != null ? next : RULES;
    }

    public static boolean request(ServerPlayer player, ResourceKey<NpcDefinition> npc) {
        // The field is read once, so a concurrent swap cannot split a single request.
        return handler.request(player, npc);
    }
}
