// Stand-in for the Fabric API (not served from Maven Central): an entry was added to a registry, fired by the stand-in
// registries through net.minecraft.standin.Hooks.
package net.fabricmc.fabric.api.event.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.standin.Hooks;

/**
 * Only a registry whose event was requested gets an entry in BY_REGISTRY, so entries added before
 * that first event call reach no listener; rawId comes from the registry's getId.
 */
@FunctionalInterface
public interface RegistryEntryAddedCallback<T> {
    void onEntryAdded(int rawId, Identifier id, T object);

    /** The event of one registry. */
    @SuppressWarnings("unchecked")
    static <T> Event<RegistryEntryAddedCallback<T>> event(Registry<T> registry) {
        return (Event<RegistryEntryAddedCallback<T>>) (Event<?>) Events.BY_REGISTRY.computeIfAbsent(registry, r -> new Event<RegistryEntryAddedCallback<Object>>(
                all -> (rawId, id, object) -> all.forEach(l -> l.onEntryAdded(rawId, id, object))));
    }

    final class Events {
        static final Map<Registry<?>, Event<RegistryEntryAddedCallback<Object>>> BY_REGISTRY = new ConcurrentHashMap<>();

        static {
            Hooks.REGISTRY_ENTRY_ADDED.add((registry, holder) -> {
                Event<RegistryEntryAddedCallback<Object>> event = BY_REGISTRY.get(registry);
                if (event != null) {
                    Registry<Object> r = (Registry<Object>) registry;
                    event.invoker().onEntryAdded(r.getId(holder.value()), holder.key().identifier(), holder.value());
                }
            });
        }

        private Events() {
        }
    }
}
