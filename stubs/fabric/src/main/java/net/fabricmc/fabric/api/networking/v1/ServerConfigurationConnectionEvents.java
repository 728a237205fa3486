// Stand-in for the Fabric API (not served from Maven Central): a joining player's configuration phase begins; listeners add their
// configuration tasks and receivers. Fired as the stand-in's configuration listener starts its phase.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationConnectionEvents {
    public static final Event<Configure> BEFORE_CONFIGURE = new Event<>(all -> (handler, server) -> all.forEach(l -> l.onSendConfiguration(handler, server)));

    static {
        ServerConfigurationPacketListenerImpl.CONFIGURATION_START.add((handler, server) -> BEFORE_CONFIGURE.invoker().onSendConfiguration(handler, server));
    }

    private ServerConfigurationConnectionEvents() {
    }

    @FunctionalInterface
    public interface Configure {
        void onSendConfiguration(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }
}
