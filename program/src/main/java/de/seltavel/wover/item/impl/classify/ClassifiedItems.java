package de.seltavel.wover.item.impl.classify;

import de.seltavel.wover.core.api.condition.DefinitionCondition;
import de.seltavel.wover.item.api.classify.ItemInput;
import de.seltavel.wover.item.api.classify.ItemKind;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.ApiStatus;

/**
 * Every item definition registered on the {@code ItemKind}/{@code ItemInput} layer, indexed by the item instance.
 */
@ApiStatus.Internal
public final class ClassifiedItems {
    /**
     * One registered item with its definition.
     *
     * @param id         the item id
     * @param item       the registered item instance
     * @param kind       the kind the item was built from
     * @param inputs     the stored inputs, each an {@code ItemInput} mapped to its value
     * @param condition  the condition of the definition
     * @param fileBacked whether the definition was loaded from a definition file rather than written in code
     */
    public record Entry(
            Identifier id,
            Item item,
            ItemKind kind,
            Map<ItemInput<?>, Object> inputs,
            DefinitionCondition condition,
            boolean fileBacked
    ) {}

    /**
     * ENTRIES keeps registration order for all(). BY_ITEM is keyed by identity, so a lookup
     * matches only the exact registered Item instance.
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static final Map<Item, Entry> BY_ITEM = new IdentityHashMap<>();

    private ClassifiedItems() {
    }

    /**
     * Records an entry.
     *
     * @param entry the entry
     */
    public static synchronized void record(Entry entry) {
        ENTRIES.add(entry);
        // Recording the same item twice keeps both entries in ENTRIES, while BY_ITEM holds only
        // the later one.
        BY_ITEM.put(entry.item(), entry);
    }

    /**
     * Looks up the entry of an item, if it is one of the classified items.
     *
     * @param item the item
     * @return the entry, empty for items not built on the classification layer
     */
    public static synchronized Optional<Entry> of(Item item) {
        return Optional.ofNullable(BY_ITEM.get(item));
    }

    /**
     * @return a snapshot of every recorded entry, in registration order
     */
    public static synchronized List<Entry> all() {
        // This is an unmodifiable copy, so entries recorded later never appear in a list already
        // returned.
        return List.copyOf(ENTRIES);
    }
}
