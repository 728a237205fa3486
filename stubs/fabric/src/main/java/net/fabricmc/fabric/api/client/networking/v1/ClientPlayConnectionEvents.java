// Stand-in for the Fabric API (not served from Maven Central): the client joined or left a world, fired by the stand-in client
// through net.minecraft.standin.ClientHooks.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.standin.ClientHooks;

/**
 * This stub has only the JOIN and DISCONNECT events, unlike the Fabric API class, which also has
 * an INIT event that fires before the client joins.
 */
public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(all -> (handler, sender, client) -> all.forEach(l -> l.onPlayReady(handler, sender, client)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(all -> (handler, client) -> all.forEach(l -> l.onPlayDisconnect(handler, client)));

    static {
        ClientHooks.JOIN.add((handler, client) -> JOIN.invoker().onPlayReady(handler, handler::send, client));
        ClientHooks.DISCONNECT.add((handler, client) -> DISCONNECT.invoker().onPlayDisconnect(handler, client));
    }

    private ClientPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ClientPacketListener handler, PacketSender sender, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}
