// Stand-in for the Fabric API (not served from Maven Central): the end of each server tick, fired by the stand-in server through
// net.minecraft.standin.Hooks.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.standin.Hooks;

public final class ServerTickEvents {
    public static final Event<EndTick> END_SERVER_TICK = new Event<>(all -> server -> all.forEach(l -> l.onEndTick(server)));

    static {
        Hooks.END_SERVER_TICK.add(server -> END_SERVER_TICK.invoker().onEndTick(server));
    }

    private ServerTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
