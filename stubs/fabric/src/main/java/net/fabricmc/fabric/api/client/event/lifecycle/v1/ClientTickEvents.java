// Stand-in for the Fabric API (not served from Maven Central): the end of each client tick, fired by the stand-in client through
// net.minecraft.standin.ClientHooks.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.standin.ClientHooks;

public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(all -> client -> all.forEach(l -> l.onEndTick(client)));

    static {
        ClientHooks.END_CLIENT_TICK.add(client -> END_CLIENT_TICK.invoker().onEndTick(client));
    }

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
