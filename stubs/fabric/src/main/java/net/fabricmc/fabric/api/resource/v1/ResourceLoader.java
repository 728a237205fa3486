// Stand-in for the Fabric API (not served from Maven Central): the reload listeners that mods add, by pack type. Those of the
// client's resources are handed to the stand-in client (net.minecraft.standin.ClientHooks.RESOURCE_RELOAD), which runs them when
// it loads its resources.
package net.fabricmc.fabric.api.resource.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new LinkedHashMap<>();

    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, t -> new ResourceLoader());
    }

    public synchronized void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) throw new IllegalStateException("Reload listener " + id + " is already registered");
        if (this == LOADERS.get(PackType.CLIENT_RESOURCES)) net.minecraft.standin.ClientHooks.RESOURCE_RELOAD.add(listener);
    }
}
