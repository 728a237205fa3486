// Stand-in for the Fabric API (not served from Maven Central): an event with listener phases.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/**
 * Listeners register in phases (the default phase unless named); {@link #invoker()} calls them
 * phase by phase, each phase in registration order. Phases are ordered by
 * {@link #addPhaseOrdering}, otherwise by first use.
 */
public final class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    private final Function<List<T>, T> combine;
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
    private volatile T invoker;

    /** An event whose invoker is {@code combine} applied to the listeners in order. */
    public Event(Function<List<T>, T> combine) {
        this.combine = combine;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        rebuild();
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(Identifier phase, T listener) {
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /** Makes the listeners of {@code first} run before those of {@code second}. */
    public synchronized void addPhaseOrdering(Identifier first, Identifier second) {
        List<T> before = phases.computeIfAbsent(first, p -> new ArrayList<>());
        List<T> after = phases.computeIfAbsent(second, p -> new ArrayList<>());
        List<Identifier> order = new ArrayList<>(phases.keySet());
        if (order.indexOf(first) < order.indexOf(second)) return;
        order.remove(first);
        order.add(order.indexOf(second), first);
        Map<Identifier, List<T>> copy = new LinkedHashMap<>(phases);
        phases.clear();
        for (Identifier id : order) phases.put(id, copy.get(id));
        rebuild();
    }

    private void rebuild() {
        List<T> all = new ArrayList<>();
        for (List<T> listeners : phases.values()) all.addAll(listeners);
        invoker = combine.apply(List.copyOf(all));
    }
}
