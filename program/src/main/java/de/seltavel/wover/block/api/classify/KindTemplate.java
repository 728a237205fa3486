package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.block.impl.classify.IdRegistry;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.item.api.classify.ItemKind;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * A registered, named set of block slots and item slots.
 */
public final class KindTemplate {
    /**
     * Templates are stored under their own id, which is built from the owning core and the path
     * given to register.
     */
    private static final IdRegistry<KindTemplate> REGISTRY =
            new IdRegistry<>("kind template", t -> t.id);

    public final Identifier id;
    private final List<Entry> entries;
    private final List<ItemEntry> itemEntries;

    private KindTemplate(Identifier id, List<Entry> entries, List<ItemEntry> itemEntries) {
        this.id = id;
        // List.copyOf keeps the caller's order, rejects null elements and detaches the template
        // from later changes to the caller's lists.
        this.entries = List.copyOf(entries);
        this.itemEntries = List.copyOf(itemEntries);
    }

    /**
     * One block slot. At most one of {@code variant} or {@code finish}
     * is set by the factory methods.
     */
    public record Entry(String slot,
                        Kind kind,
                        @Nullable Variant variant,
                        @Nullable Finish finish) {
        public static Entry of(String slot, Kind kind) {
            return new Entry(slot, kind, null, null);
        }

        public static Entry of(String slot, Kind kind, Finish finish) {
            return new Entry(slot, kind, null, finish);
        }

        public static Entry of(String slot, Variant variant) {
            // The kind is taken from the variant, so an entry's kind and variant always agree.
            return new Entry(slot, variant.kind, variant, null);
        }

        @Nullable
        public Variant variant() { return variant; }

        @Nullable
        public Finish finish() { return finish; }
    }

    /** One item slot, named after the item kind's slot name. */
    public record ItemEntry(String slot, ItemKind kind) {
        public static ItemEntry of(ItemKind kind) {
            return new ItemEntry(kind.slotName(), kind);
        }
    }

    /**
     * Registers a template from bare kinds; each slot name defaults to
     * the kind's id path segment after the last {@code /}.
     */
    public static KindTemplate register(ModCore core, String path, Kind... kinds) {
        return register(core, path, Arrays.stream(kinds)
                .map(k -> {
                    // The slot is the text after the last slash, e.g. "ore/cluster" gives
                    // "cluster". With no slash, lastIndexOf returns -1, so the whole path is kept.
                    String p = k.id.getPath();
                    return Entry.of(p.substring(p.lastIndexOf('/') + 1), k);
                })
                .toArray(Entry[]::new));
    }

    /** Registers a template from explicit entries (finish / variant metadata). */
    public static KindTemplate register(ModCore core, String path, Entry... entries) {
        // List.of rejects a null entry, and templates built this way have no item slots.
        return REGISTRY.register(new KindTemplate(core.id(path), List.of(entries), List.of()));
    }

    /** Registers a template from explicit physical and item entries. */
    public static KindTemplate register(ModCore core, String path,
                                        List<Entry> entries, List<ItemEntry> itemEntries) {
        return REGISTRY.register(new KindTemplate(core.id(path), entries, itemEntries));
    }

    public static Optional<KindTemplate> get(Identifier id) {
        return REGISTRY.get(id);
    }

    public static Collection<KindTemplate> all() {
        return REGISTRY.all();
    }

    public List<Entry> entries() {
        return entries;
    }

    /** Static item slots (boat, chest boat, …). */
    public List<ItemEntry> itemEntries() {
        return itemEntries;
    }

    /** All entries except the named slots — for leaner templates. */
    public List<Entry> without(String... slots) {
        // Slot names that match no entry are ignored, and a null name fails in List.of. The result
        // is an unmodifiable list, not a registered template.
        List<String> out = List.of(slots);
        return entries.stream().filter(e -> !out.contains(e.slot())).toList();
    }

    @Override
    public String toString() {
        return "KindTemplate[" + id + "]";
    }
}
