/*
 * Keeps a table from item instance to a map of output type and value, filled by record and read by
 * get; both synchronize on the class, so threads share one consistent table.
 */
package de.seltavel.wover.item.impl;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.Item;

import org.jetbrains.annotations.ApiStatus;

/**
 * Outputs recorded per item instance, keyed by their type.
 */
@ApiStatus.Internal
public final class ItemOutputs {
    /**
     * Identity keys: get only finds outputs when given the very Item instance passed to record,
     * not merely an equal one.
     */
    private static final Map<Item, Map<Class<?>, Object>> OUTPUTS = new IdentityHashMap<>();

    private ItemOutputs() {
    }

    public static synchronized void record(Item item, Map<Class<?>, Object> outputs) {
        // An empty map records nothing and leaves earlier outputs in place, while a non-empty one
        // replaces them wholesale; copying keeps later changes to the caller's map out of the
        // table.
        if (!outputs.isEmpty()) OUTPUTS.put(item, new HashMap<>(outputs));
    }

    public static synchronized <T> Optional<T> get(Item item, Class<T> type) {
        var outputs = OUTPUTS.get(item);
        // A missing type key yields null and so an empty Optional; a stored value of another class
        // makes the cast throw ClassCastException.
        return outputs == null ? Optional.empty() : Optional.ofNullable(type.cast(outputs.get(type)));
    }
}
