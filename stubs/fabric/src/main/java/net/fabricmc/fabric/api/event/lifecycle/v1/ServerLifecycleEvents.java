// Stand-in for the Fabric API (not served from Maven Central): server start, stop and data-pack reload, fired by the stand-in
// server through net.minecraft.standin.Hooks.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.standin.Hooks;

public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = new Event<>(all -> server -> all.forEach(l -> l.onServerStarting(server)));
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(all -> server -> all.forEach(l -> l.onServerStarted(server)));
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(all -> server -> all.forEach(l -> l.onServerStopping(server)));
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(all -> server -> all.forEach(l -> l.onServerStopped(server)));
    public static final Event<EndDataPackReload> END_DATA_PACK_RELOAD = new Event<>(all -> (server, resources, success) ->
            all.forEach(l -> l.endDataPackReload(server, resources, success)));

    static {
        Hooks.SERVER_STARTING.add(server -> SERVER_STARTING.invoker().onServerStarting(server));
        Hooks.SERVER_STARTED.add(server -> SERVER_STARTED.invoker().onServerStarted(server));
        Hooks.SERVER_STOPPING.add(server -> SERVER_STOPPING.invoker().onServerStopping(server));
        Hooks.SERVER_STOPPED.add(server -> SERVER_STOPPED.invoker().onServerStopped(server));
        Hooks.END_DATA_PACK_RELOAD.add((server, resources, success) -> END_DATA_PACK_RELOAD.invoker().endDataPackReload(server, resources, success));
    }

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndDataPackReload {
        /**
         * Fabric's callback takes a CloseableResourceManager here; this stub takes the wider
         * ResourceManager, so a listener written against it may compile where Fabric's would not.
         */
        void endDataPackReload(MinecraftServer server, ResourceManager resources, boolean success);
    }
}
