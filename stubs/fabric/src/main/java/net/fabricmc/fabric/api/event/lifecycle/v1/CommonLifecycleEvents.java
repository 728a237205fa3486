// Stand-in for the Fabric API (not served from Maven Central): tags were loaded and bound, fired by the stand-in server through
// net.minecraft.standin.Hooks.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.RegistryAccess;
import net.minecraft.standin.Hooks;

public final class CommonLifecycleEvents {
    public static final Event<TagsLoaded> TAGS_LOADED = new Event<>(all -> (registries, client) -> all.forEach(l -> l.onTagsLoaded(registries, client)));

    static {
        Hooks.TAGS_LOADED.add((registries, client) -> TAGS_LOADED.invoker().onTagsLoaded(registries, client));
    }

    private CommonLifecycleEvents() {
    }

    @FunctionalInterface
    public interface TagsLoaded {
        void onTagsLoaded(RegistryAccess registries, boolean client);
    }
}
