// Stand-in for the Fabric API (not served from Maven Central): a player joined or left, fired by the stand-in's levels through
// net.minecraft.standin.Hooks.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.standin.Hooks;

/**
 * Only JOIN and DISCONNECT exist in this stub, while Fabric API's class also has INIT, which fires
 * before JOIN.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(all -> (handler, sender, server) -> all.forEach(l -> l.onPlayReady(handler, sender, server)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(all -> (handler, server) -> all.forEach(l -> l.onPlayDisconnect(handler, server)));

    static {
        Hooks.PLAYER_JOIN.add((player, server) -> JOIN.invoker().onPlayReady(player.connection,
                payload -> ServerPlayNetworking.send(player, payload), server));
        Hooks.PLAYER_LEAVE.add((player, server) -> DISCONNECT.invoker().onPlayDisconnect(player.connection, server));
    }

    private ServerPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
