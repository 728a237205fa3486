// Stand-in for the Fabric API (not served from Maven Central): a player moved to another level, fired by the stand-in's players
// through net.minecraft.standin.Hooks.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.standin.Hooks;

public final class ServerEntityLevelChangeEvents {
    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_LEVEL = new Event<>(all -> (player, origin, destination) ->
            all.forEach(l -> l.afterChangeLevel(player, origin, destination)));

    static {
        Hooks.PLAYER_CHANGE_LEVEL.add((player, origin, destination) -> AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(player, origin, destination));
    }

    private ServerEntityLevelChangeEvents() {
    }

    @FunctionalInterface
    public interface AfterPlayerChange {
        void afterChangeLevel(ServerPlayer player, ServerLevel origin, ServerLevel destination);
    }
}
