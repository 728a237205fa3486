// Stand-in for the Fabric API (not served from Maven Central): a player respawned, fired by the stand-in's players through
// net.minecraft.standin.Hooks.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.standin.Hooks;

public final class ServerPlayerEvents {
    public static final Event<AfterRespawn> AFTER_RESPAWN = new Event<>(all -> (oldPlayer, newPlayer, alive) ->
            all.forEach(l -> l.afterRespawn(oldPlayer, newPlayer, alive)));

    static {
        Hooks.PLAYER_RESPAWN.add((oldPlayer, newPlayer, alive) -> AFTER_RESPAWN.invoker().afterRespawn(oldPlayer, newPlayer, alive));
    }

    private ServerPlayerEvents() {
    }

    @FunctionalInterface
    public interface AfterRespawn {
        void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }
}
