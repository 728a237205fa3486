package de.seltavel.wover.tabs.api;

import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.resources.Identifier;

/**
 * The stable identity of one WOVER creative tab.
 *
 * <p>A {@code CreativeTabKey} carries no Minecraft runtime state of its own;
 * it only records the tab's id, icon, title and the items that should appear
 * on it.</p>
 *
 * <p>Keys are interned per {@code id} (see {@link #create}), so calling
 * {@code create} twice with the same identifier returns the very same key
 * instance instead of creating a duplicate.</p>
 */
public final class CreativeTabKey {
    /**
     * LinkedHashMap keeps creation order for all(). It is guarded by the class lock, so every
     * access goes through a static synchronized method.
     */
    private static final java.util.Map<Identifier, CreativeTabKey> KEYS =
            new java.util.LinkedHashMap<>();

    /**
     * Identifier of the tab (typically {@code <namespace>:<name>}).
     */
    public final Identifier id;
    /**
     * Icon shown on the creative tab button.
     */
    public final Identifier icon;
    /**
     * Title of the tab (a translation key when created via {@link #defaultTitle}).
     */
    public final String title;

    /**
     * Guarded by the instance lock; every accessor is synchronized on this key.
     */
    private final java.util.List<Identifier> members = new java.util.ArrayList<>();
    private boolean everyItemOfNamespace;

    private CreativeTabKey(Identifier id, Identifier icon, String title) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }

    /**
     * Returns the key for a tab with the given {@code path} owned by {@code
     * core}, creating and interning it if needed. The returned key is shared
     * process-wide: a second call with the same {@code id} returns the very
     * same instance regardless of which {@link ModCore} calls it.
     *
     * @param core     mod that owns the tab
     * @param path     sub path of the tab identifier
     * @param iconItem icon of the tab
     */
    public static synchronized CreativeTabKey create(ModCore core, String path, Identifier iconItem) {
        // The title is derived from the same id, so "mymod" with path "tools/main" gives
        // "itemGroup.mymod.tools.main".
        return create(core.id(path), iconItem, defaultTitle(core.id(path)));
    }

    /**
     * Returns the key for a tab id, creating and interning it if needed. The
     * returned key is shared process-wide: a second call with the same {@code
     * id} returns the very same instance, keeping the {@code icon}/{@code title}
     * of the first call.
     */
    public static synchronized CreativeTabKey create(Identifier id, Identifier iconItem, String title) {
        CreativeTabKey existing = KEYS.get(id);
        // Later calls do not update the icon or title; the first registration wins.
        if (existing != null) return existing;
        CreativeTabKey created = new CreativeTabKey(id, iconItem, title);
        KEYS.put(id, created);
        return created;
    }

    /**
     * The default title translation key, {@code itemGroup.<namespace>.<path>},
     * with slashes in the path replaced by dots.
     */
    public static String defaultTitle(Identifier id) {
        // Only '/' is rewritten, so "a:b/c" becomes "itemGroup.a.b.c".
        return "itemGroup." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /**
     * Attaches an item to this tab. Idempotent - adding the same item twice
     * keeps a single entry.
     */
    public synchronized void add(Identifier itemId) {
        // Duplicate check is a linear scan of the list, keeping insertion order intact.
        if (!members.contains(itemId)) members.add(itemId);
    }

    /**
     * Marks the tab to show every item of {@code <namespace>} instead of a
     * curated list.
     */
    public synchronized CreativeTabKey everyItemOfNamespace() {
        this.everyItemOfNamespace = true;
        return this;
    }

    /**
     * Whether {@link #everyItemOfNamespace()} was called on this key.
     */
    public synchronized boolean showsEveryItemOfNamespace() {
        return everyItemOfNamespace;
    }

    /**
     * The curated members, in insertion order.
     */
    public synchronized java.util.List<Identifier> members() {
        // Returns an immutable snapshot so callers can iterate without holding the lock or
        // changing the list.
        return java.util.List.copyOf(members);
    }

    /**
     * All keys created so far, in creation order.
     */
    public static synchronized java.util.Collection<CreativeTabKey> all() {
        // Copied under the lock so later create calls do not affect a collection already handed
        // out.
        return java.util.Collections.unmodifiableCollection(new java.util.ArrayList<>(KEYS.values()));
    }

    public static synchronized java.util.Optional<CreativeTabKey> byId(Identifier id) {
        return java.util.Optional.ofNullable(KEYS.get(id));
    }
}
