package de.seltavel.wover.sets.api.classify;

import de.seltavel.wover.block.api.BlockDefinition;
import de.seltavel.wover.block.api.BlockRegistry;
import de.seltavel.wover.block.api.classify.BlockKey;
import de.seltavel.wover.block.api.classify.Finish;
import de.seltavel.wover.block.api.classify.InputKey;
import de.seltavel.wover.block.api.classify.Kind;
import de.seltavel.wover.block.api.classify.KindTemplate;
import de.seltavel.wover.block.api.classify.MaterialInstance;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.block.api.classify.Role;
import de.seltavel.wover.block.api.classify.Structural;
import de.seltavel.wover.block.api.classify.Variant;
import de.seltavel.wover.block.impl.classify.OverrideAudit;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.item.api.ItemRegistry;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.item.api.classify.ItemDefinition;
import de.seltavel.wover.item.api.classify.ItemInput;
import de.seltavel.wover.item.api.classify.ItemKey;
import de.seltavel.wover.item.api.classify.ItemKind;
import de.seltavel.wover.item.api.classify.Vehicle;
import de.seltavel.wunderlib.tag.api.TagManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * A named group of blocks and items made from one material and registered
 * together. Every block and item name starts with the set's name.
 */
public final class BlockSet {
    private final MaterialInstance material;
    private final ModCore          core;
    private final BlockRegistry registry;
    private final ItemRegistry  itemRegistry;
    /**
     * Not final: named() may replace it until the first block or item is added, because every key
     * built in add and addItem already carries this prefix.
     */
    private       String           name;

    /**
     * Inputs and actions for one block of the set. The statement runs once,
     * when the set registers.
     */
    public static final class EntryConfig {
        /**
         * Insertion-ordered, so explicit inputs reach the definition in the order given. A second
         * value for the same key replaces the first.
         */
        private final Map<InputKey<?>, Object>   inputs     = new LinkedHashMap<>();
        /**
         * Holds only the kind and finish of the target. The target is looked up in register, so it
         * may be added to the set after this entry.
         */
        private final Map<InputKey<Block>, EntryId> inputsFrom = new LinkedHashMap<>();
        private final List<Consumer<BlockDefinition<?>>> actions = new ArrayList<>();
        /**
         * Runs at registration, not when kind() is called. It is null when none was given or once
         * it has run.
         */
        private @Nullable Consumer<EntryConfig> statement;

        private EntryConfig() {}

        /**
         * The statement is cleared before it runs, so a nested or repeated apply never runs it a
         * second time.
         */
        private void apply() {
            if (statement == null) return;
            var pending = statement;
            statement = null;
            pending.accept(this);
        }

        /**
         * A value given here stops register from linking or filling this input from the set.
         */
        public <V> EntryConfig input(InputKey<V> key, V value) {
            inputs.put(key, value);
            return this;
        }

        /** Feed this input from another block of the set. */
        public EntryConfig inputFrom(InputKey<Block> key, Kind kind, @Nullable Finish finish) {
            // A later call for the same key replaces the target. register throws if the set lacks
            // that kind and finish.
            inputsFrom.put(key, new EntryId(kind, finish));
            return this;
        }

        public EntryConfig configure(Consumer<BlockDefinition<?>> action) {
            actions.add(action);
            return this;
        }
    }

    /** A block of the set is identified by its kind and its finish. */
    private record EntryId(Kind kind, @Nullable Finish finish) {
        public @Nullable Finish finish() {
            return finish;
        }
    }

    /** Inputs and actions for one item of the set. */
    public static final class ItemEntryConfig {
        private final Map<ItemInput<?>, Object>        inputs  = new LinkedHashMap<>();
        private final List<Consumer<ItemDefinition<?>>> actions = new ArrayList<>();
        private @Nullable Consumer<ItemEntryConfig>     statement;

        private ItemEntryConfig() {}

        private void apply() {
            if (statement == null) return;
            var pending = statement;
            statement = null;
            pending.accept(this);
        }

        public <V> ItemEntryConfig input(ItemInput<V> key, V value) {
            inputs.put(key, value);
            return this;
        }

        public ItemEntryConfig configure(Consumer<ItemDefinition<?>> action) {
            actions.add(action);
            return this;
        }
    }

    /** A requested item. */
    private static final class ItemEntry {
        final ItemKind            kind;
        final ItemKey<Item>       key;
        final ItemEntryConfig     config;

        ItemEntry(ItemKind kind, ItemKey<Item> key, ItemEntryConfig config) {
            this.kind   = kind;
            this.key    = key;
            this.config = config;
        }
    }

    /** A requested block, until {@link #register} has wired its parts together. */
    private static final class Entry {
        final EntryId                   id;
        /**
         * This is the finish named in the block's name. It is null for a template's own finish,
         * even though id.finish holds that finish.
         */
        final @Nullable Finish          scopeFinish;
        /**
         * The template's name part. Null means the kind derives it from the material and finish.
         */
        final @Nullable String          slot;
        final @Nullable Variant         variant;
        final BlockKey<Block>            key;
        /**
         * Only WALL is put here, and only for kinds that have that role.
         */
        final Map<Role, BlockKey<?>> roleKeys  = new EnumMap<>(Role.class);
        final EntryConfig                config;
        boolean                          registered;

        Entry(EntryId id, @Nullable Finish scopeFinish, @Nullable String slot,
              @Nullable Variant variant, BlockKey<Block> key,
              EntryConfig config) {
            this.id          = id;
            this.scopeFinish = scopeFinish;
            this.slot        = slot;
            this.variant     = variant;
            this.key         = key;
            this.config      = config;
        }
    }

    /**
     * {@code target} feeds {@code input}. A deferred link is passed as a
     * supplier and does not order registration.
     */
    private record Link(InputKey<?> input, Entry target, boolean deferred) {
    }

    /**
     * Insertion order decides the order of entries that do not depend on each other. Adding the
     * same kind and finish again replaces the earlier entry but keeps its position.
     */
    private final Map<EntryId, Entry>               entries        = new LinkedHashMap<>();
    /**
     * One item per kind; adding a kind again replaces the earlier item.
     */
    private final Map<ItemKind, ItemEntry>          itemEntries    = new LinkedHashMap<>();
    private final List<BiConsumer<Kind, BlockDefinition<?>>> eachActions = new ArrayList<>();
    private       @Nullable EntryId                         source;
    /**
     * Stays in force for every later add until finish or noFinish changes it.
     */
    private       @Nullable Finish                          scope;
    private       boolean                                   registered;
    private final List<OverrideAudit.IncompleteSet> incompleteTemplates = new ArrayList<>();

    private BlockSet(ModCore core, MaterialInstance material) {
        this.core      = core;
        this.material  = material;
        this.registry  = BlockRegistry.forMod(core);
        this.itemRegistry = ItemRegistry.forMod(core);
        this.name      = material.id.getPath();
    }

    /** A set registered under the mod the material belongs to; throws if it belongs to none. */
    public static BlockSet of(MaterialInstance material) {
        ModCore core = material.core.orElseThrow(() -> new IllegalArgumentException(
                material.id + " belongs to no mod; use of(ModCore, MaterialInstance)"));
        return new BlockSet(core, material);
    }

    /** A set registered under {@code core}. */
    public static BlockSet of(ModCore core, MaterialInstance material) {
        return new BlockSet(core, material);
    }

    /**
     * Sets the prefix of every block and item name. Only allowed before
     * anything is added.
     */
    public BlockSet named(String name) {
        // Keys are built with the current name when an entry is added. Renaming afterwards would
        // leave those keys on the old prefix.
        if (!entries.isEmpty() || !itemEntries.isEmpty()) {
            throw new IllegalStateException("name the set " + material.id
                    + " before adding its blocks");
        }
        this.name = name;
        return this;
    }

    /** Adds {@code kind} and makes it the set's source. */
    public BlockSet source(Kind kind) {
        add(kind, null, null, null, new EntryConfig());
        source = new EntryId(kind, scope);
        return this;
    }

    public BlockSet kinds(Kind... kinds) {
        for (Kind kind : kinds) add(kind, null, null, null, new EntryConfig());
        return this;
    }

    /** Adds {@code kind}; {@code config} runs when the set registers. */
    public BlockSet kind(Kind kind, Consumer<EntryConfig> config) {
        EntryConfig entryConfig = new EntryConfig();
        entryConfig.statement = config;
        add(kind, null, null, null, entryConfig);
        return this;
    }

    /** Adds every block kind of the template except {@code excluded}. */
    public BlockSet kindsFromTemplate(KindTemplate template, Kind... excluded) {
        return kindsFromTemplate(template, List.of(), excluded);
    }

    /**
     * As {@link #kindsFromTemplate(KindTemplate, Kind...)}, also adding the
     * template's items except {@code excludedItems}. What is left out is
     * recorded as an incomplete set.
     */
    public BlockSet kindsFromTemplate(KindTemplate template, List<ItemKind> excludedItems, Kind... excluded) {
        // Set.of throws IllegalArgumentException if a kind is listed twice in excluded.
        Set<Kind> out = Set.of(excluded);
        List<Identifier> left = new ArrayList<>();
        for (var entry : template.entries()) {
            if (out.contains(entry.kind())) {
                // Each left-out id is recorded once, in template order, with blocks before items.
                if (!left.contains(entry.kind().id)) left.add(entry.kind().id);
            }
            else add(entry.kind(), entry.finish(), entry.slot(), entry.variant(), new EntryConfig());
        }
        for (var entry : template.itemEntries()) {
            if (excludedItems.contains(entry.kind())) {
                if (!left.contains(entry.kind().id)) left.add(entry.kind().id);
            }
            else addItem(entry.kind(), entry.slot(), new ItemEntryConfig());
        }
        if (!left.isEmpty()) {
            // Recorded under the set's current name. register passes it to the audit only in a
            // file-backed datagen run.
            incompleteTemplates.add(new OverrideAudit.IncompleteSet(
                    core.namespace, name, template.id, List.copyOf(left)));
        }
        return this;
    }

    /** Adds items, each named after its kind's slot. */
    public BlockSet itemKinds(ItemKind... kinds) {
        // A kind with an empty slot name gets the set's name alone.
        for (ItemKind kind : kinds) addItem(kind, kind.slotName(), new ItemEntryConfig());
        return this;
    }

    /** Adds an item; {@code config} runs when the set registers. */
    public BlockSet itemKind(ItemKind kind, Consumer<ItemEntryConfig> config) {
        ItemEntryConfig entryConfig = new ItemEntryConfig();
        entryConfig.statement = config;
        addItem(kind, kind.slotName(), entryConfig);
        return this;
    }

    /** Blocks added after this get {@code finish}, and its name part in their names. */
    public BlockSet finish(Finish finish) {
        scope = finish;
        return this;
    }

    /** Undo {@link #finish}: what follows is unnamed again. */
    public BlockSet noFinish() {
        scope = null;
        return this;
    }

    /** Apply to every block of this set, before its own requests. */
    public BlockSet configureEach(BiConsumer<Kind, BlockDefinition<?>> action) {
        eachActions.add(action);
        return this;
    }

    private void add(Kind kind, @Nullable Finish templateFinish, @Nullable String slot,
                     @Nullable Variant variant, EntryConfig config) {
        if (registered) throw new IllegalStateException(name + " is registered already");
        // A template entry's finish is fixed. It may be added under a matching scope, but then the
        // scope does not appear in the name.
        if (templateFinish != null && scope != null && templateFinish != scope) {
            throw new IllegalArgumentException(kind.id + " always has the finish "
                    + templateFinish.id + " and cannot be added in the scope of " + scope.id);
        }
        // A template's own finish is not part of the name; a scope finish is.
        Finish finish = templateFinish != null ? templateFinish : scope;
        // Example: set "oak", scope with namePart "mossy" and slot "stairs" gives
        // "oak_mossy_stairs". The same stairs with a template finish give "oak_stairs".
        @Nullable Finish named = templateFinish != null ? null : scope;
        StringBuilder blockName = new StringBuilder(this.name);
        if (named != null) blockName.append('_').append(named.namePart);
        String part = slot != null ? slot : kind.slotName(material, finish);
        // An empty part adds nothing, so such a block is named after the set, plus the scope's
        // name part if any.
        if (!part.isEmpty()) blockName.append('_').append(part);
        BlockKey<Block> key = registry.key(blockName.toString(), Block.class);
        Entry entry = new Entry(new EntryId(kind, finish), named, slot, variant, key, config);
        // The wall key is derived from the block's full name, so it shares the set and finish
        // prefix.
        if (kind.roles().contains(Role.WALL)) {
            entry.roleKeys.put(Role.WALL,
                    registry.key(kind.roleName(Role.WALL, blockName.toString()), Block.class));
        }
        // Only identical kind and finish pairs collide here. Different pairs that produce the same
        // name are caught in register.
        entries.put(entry.id, entry);
    }

    /** The entry for that kind and finish, or null. */
    private Entry find(Kind kind, @Nullable Finish finish) {
        return entries.get(new EntryId(kind, finish));
    }

    private void addItem(ItemKind kind, String slot, ItemEntryConfig config) {
        if (registered) throw new IllegalStateException(name + " is registered already");
        // Example: set "oak", slot "boat" gives "oak_boat"; an empty slot gives "oak".
        String itemName = slot.isEmpty() ? this.name : this.name + "_" + slot;
        itemEntries.put(kind, new ItemEntry(kind, itemRegistry.key(itemName, Item.class), config));
    }

    /** The item this set added for that kind. */
    public ItemSetKey key(ItemKind kind) {
        ItemEntry entry = itemEntries.get(kind);
        if (entry == null) throw new IllegalArgumentException(name + " has no " + kind.id);
        return new ItemSetKey(entry.key, kind);
    }

    /** Whether this set offers {@code kind} at all. */
    public boolean has(ItemKind kind) {
        return itemEntries.containsKey(kind);
    }

    /** The block this set added for that kind without a finish. */
    public SetKey<Block> key(Kind kind) {
        // The cast picks the finish overload rather than the Class overload.
        return key(kind, (Finish) null);
    }

    /** The block this set added for that kind and finish. */
    public SetKey<Block> key(Kind kind, @Nullable Finish finish) {
        Entry entry = find(kind, finish);
        if (entry == null) throw new IllegalArgumentException(name + " has no " + kind.id
                + (finish == null ? "" : " with the finish " + finish.id));
        return new SetKey<>(entry.key, entry.roleKeys);
    }

    /** The block this set added for that kind without a finish, keyed as {@code type}. */
    public <B extends Block> SetKey<B> key(Kind kind, Class<B> type) {
        Entry entry = find(kind, null);
        if (entry == null) throw new IllegalArgumentException(name + " has no " + kind.id);
        // A second key for the same path, typed as requested. The role keys are shared with the
        // untyped key.
        return new SetKey<>(registry.key(entry.key.id.getPath(), type), entry.roleKeys);
    }

    /** Whether this set has that kind without a finish. */
    public boolean has(Kind kind) {
        return find(kind, null) != null;
    }

    /** The item tag of this set's logs; only wood sets have one. */
    private @Nullable TagKey logsItemTag() {
        // Named "<set>_logs" in the mod's namespace, e.g. "oak_logs" for the set "oak".
        return isWood() ? TagManager.ITEMS.makeTag(core, this.name + "_logs") : null;
    }

    private @Nullable TagKey logsBlockTag() {
        return isWood() ? TagManager.BLOCKS.makeTag(core, this.name + "_logs") : null;
    }

    /** The templates this set left kinds out of, for the audit. */
    List<OverrideAudit.IncompleteSet> incompleteTemplates() {
        return List.copyOf(incompleteTemplates);
    }

    private boolean isWood() {
        return material.get(MaterialValues.FAMILY) == MaterialValues.Family.WOOD;
    }

    public BlockSet register(DefinitionContext ctx) {
        ctx.requireOpen();
        if (registered) throw new IllegalStateException(name + " is registered already");
        // Set before the statements run, so a statement that adds blocks or items throws instead
        // of slipping past the name check.
        registered = true;
        // Only a file-backed datagen run records incomplete templates.
        if (ModCore.isDatagen() && ctx.isFileBacked()) {
            for (var incomplete : incompleteTemplates) {
                OverrideAudit.shared().addIncompleteSet(incomplete);
            }
        }
        // Run the deferred per-entry statements.
        entries.values().forEach(entry -> entry.config.apply());
        itemEntries.values().forEach(entry -> entry.config.apply());
        // Every block and item name must be unique.
        Set<String> names = new HashSet<>();
        for (var entry : entries.values()) {
            if (!names.add(entry.key.id.getPath())) {
                throw new IllegalStateException(name + " names two blocks "
                        + entry.key.id.getPath());
            }
        }
        for (var entry : itemEntries.values()) {
            if (!names.add(entry.key.id.getPath())) {
                throw new IllegalStateException(name + " names two entries "
                        + entry.key.id.getPath());
            }
        }

        // Resolve every entry's inputs before defining anything.
        Map<Entry, List<Link>> links = new LinkedHashMap<>();
        // Every link is resolved first, so a missing inputFrom target throws before any block is
        // registered.
        for (Entry entry : entries.values()) links.put(entry, wire(entry));

        // Below first, so everything is defined once what it is made of is.
        List<Entry> order = new ArrayList<>();
        Set<Entry> done = new HashSet<>();
        Set<Entry> visiting = new HashSet<>();
        for (Entry entry : entries.values()) visit(entry, links, order, done, visiting);
        for (Entry entry : order) define(ctx, entry, links.get(entry));
        // Items last, once every block is defined.
        for (ItemEntry entry : itemEntries.values()) defineItem(ctx, entry);
        return this;
    }

    private void visit(Entry entry, Map<Entry, List<Link>> links,
                       List<Entry> order, Set<Entry> done, Set<Entry> visiting) {
        if (done.contains(entry)) return;
        // visiting holds the current path. Meeting an entry already on it means a cycle of
        // non-deferred links. Deferred links are never followed, so cycles through a supplier are
        // allowed.
        if (!visiting.add(entry)) {
            throw new IllegalStateException(name + ": " + entry.key.id + " refers to itself "
                    + "through " + visiting);
        }
        for (Link link : links.get(entry)) {
            if (!link.deferred) visit(link.target, links, order, done, visiting);
        }
        visiting.remove(entry);
        done.add(entry);
        order.add(entry);
    }

    private List<Link> wire(Entry entry) {
        List<Link> links = new ArrayList<>();
        Kind kind           = entry.id.kind();
        Finish finish       = entry.id.finish();
        // Explicit links first: the caller named the entry.
        for (InputKey<Block> key : entry.config.inputsFrom.keySet()) {
            links.add(new Link(key, requireEntry(entry, entry.config.inputsFrom.get(key)), false));
        }
        for (InputKey<?> input : kind.inputs()) {
            // Tag inputs are filled later, in define. Inputs of other types are left to the
            // caller.
            if (input.type != Block.class && input.type != Supplier.class) continue;
            if (entry.config.inputs.containsKey(input) || entry.config.inputsFrom.containsKey(input)) continue;
            String path = input.id.getPath();
            // Matches on the last path segment, e.g. "stairs/base" gives "base". A path without
            // '/' is used whole, because lastIndexOf returns -1.
            String leaf = path.substring(path.lastIndexOf('/') + 1);
            if (input.type == Supplier.class) {
                // Supplier inputs are deferred and do not order registration;
                // only a log is filled in.
                if (leaf.equals("log")) {
                    Entry log = find(Structural.PILLAR, finish);
                    if (log != null) links.add(new Link(input, log, true));
                }
                continue;
            }
            @SuppressWarnings("unchecked")
            InputKey<Block> key = (InputKey<Block>) input;
            Entry target = switch (leaf) {
                // The cube of the entry's scope finish, otherwise the set's source.
                case "base"        -> baseFor(entry);
                // Always the unfinished slab, whatever this entry's finish is.
                case "slab"        -> find(Structural.SLAB, null);
                // Only wood sets link a fence.
                case "fence"       -> isWood() ? find(Structural.FENCE, null) : null;
                // Bark and log follow this entry's finish; stripped_log is always the stripped
                // pillar.
                case "bark"        -> find(Structural.BARK, finish);
                case "log"         -> find(Structural.PILLAR, finish);
                case "stripped_log"-> find(Structural.PILLAR, Finish.STRIPPED);
                // Only an unfinished block strips to its stripped counterpart.
                case "strips_to"   -> finish == null ? find(kind, Finish.STRIPPED) : null;
                // Only finished blocks are linked to the source.
                case "source"      -> finish == null ? null : sourceEntry();
                default            -> null;
            };
            // A block is never linked to itself, e.g. a pillar's own log input. visit would
            // otherwise report it as a cycle.
            if (target != null && target != entry) links.add(new Link(key, target, false));
        }
        return links;
    }

    private Entry requireEntry(Entry from, EntryId id) {
        Entry target = entries.get(id);
        if (target == null) {
            throw new IllegalStateException(from.key.id + " refers to " + id.kind().id
                    + (id.finish() == null ? "" : " with " + id.finish().id)
                    + ", which " + name + " does not have");
        }
        return target;
    }

    private @Nullable Entry sourceEntry() {
        // Null if source() was never called or its entry is missing.
        return source == null ? null : entries.get(source);
    }

    private @Nullable Entry baseFor(Entry entry) {
        if (entry.scopeFinish != null) {
            Entry cube = find(Structural.CUBE, entry.scopeFinish);
            // The scope's own cube falls back to the source instead of linking to itself.
            if (cube != null && cube != entry) return cube;
        }
        return sourceEntry();
    }

    private void define(DefinitionContext ctx, Entry entry, List<Link> links) {
        Kind kind = entry.id.kind();
        BlockDefinition<Block> definition = entry.key.defineAs(ctx, kind, material);
        if (entry.id.finish() != null) definition.finish(entry.id.finish());
        if (entry.variant != null) definition.variant(entry.variant);

        // Linked inputs first, then the explicit ones.
        for (Link link : links) {
            if (link.deferred) {
                BlockKey<Block> target = link.target.key;
                // Deferred targets are not ordered before this entry, so the block is only read
                // when the supplier is called.
                definition.input((InputKey<Object>) link.input, (Supplier<Block>) target::block);
            }
            else definition.input((InputKey<Object>) link.input, link.target.key.block());
        }
        // Explicit values come after the links. wire already skipped linking any key given here.
        entry.config.inputs.forEach((key, value) -> definition.input((InputKey<Object>) key, value));
        // Wood sets fill the log tag inputs with their own tags unless given explicitly.
        if (isWood()) {
            for (InputKey<?> input : kind.inputs()) {
                // Explicit tag values are kept. Only inputs ending in the two log-tag paths are
                // filled.
                if (input.type != TagKey.class || entry.config.inputs.containsKey(input)) continue;
                String path = input.id.getPath();
                if (path.endsWith("/logs_block_tag")) {
                    definition.input((InputKey<Object>) input, logsBlockTag());
                }
                if (path.endsWith("/logs_item_tag")) {
                    definition.input((InputKey<Object>) input, logsItemTag());
                }
            }
        }

        for (var role : entry.roleKeys.entrySet()) definition.role(role.getKey(), role.getValue());
        // Set-wide actions run before the entry's own, so the entry's actions see their effect.
        eachActions.forEach(action -> action.accept(kind, definition));
        entry.config.actions.forEach(action -> action.accept(definition));
        // Registers only once all inputs, roles and actions have been applied.
        definition.register();
        entry.registered = true;
    }

    /** Defines an item, filling its planks and boat inputs from the set. */
    private void defineItem(DefinitionContext ctx, ItemEntry entry) {
        ItemDefinition<Item> definition = entry.key.defineAs(ctx, entry.kind);
        for (ItemInput<?> input : entry.kind.inputs()) {
            // Explicit values are applied below instead.
            if (entry.config.inputs.containsKey(input)) continue;
            String path = input.id.getPath();
            String  leaf = path.substring(path.lastIndexOf('/') + 1);
            switch (leaf) {
                // The set's unfinished cube.
                case "planks" -> {
                    Entry cube = find(Structural.CUBE, null);
                    if (cube == null) {
                        throw new IllegalStateException(entry.key.id + " is made of planks, "
                                + "which " + name + " does not have");
                    }
                    // A supplier, so the cube's block is read only when the item needs it.
                    Supplier<Block> planks = cube.key::block;
                    definition.input((ItemInput<Object>) input, planks);
                }
                // A chest raft is made of the raft, anything else of the boat.
                case "boat" -> {
                    // Example: a CHEST_RAFT takes the set's RAFT; any other kind with a "boat"
                    // input takes the BOAT.
                    ItemKind boatKind = entry.kind == Vehicle.CHEST_RAFT
                            ? Vehicle.RAFT : Vehicle.BOAT;
                    ItemEntry boat = itemEntries.get(boatKind);
                    if (boat == null) {
                        throw new IllegalStateException(entry.key.id + " is made of a "
                                + boatKind.id + ", which " + name + " does not have");
                    }
                    Supplier<Item> boatItem = boat.key::item;
                    definition.input((ItemInput<Object>) input, boatItem);
                }
            }
        }
        entry.config.inputs.forEach((key, value) -> definition.input((ItemInput<Object>) key, value));
        entry.config.actions.forEach(action -> action.accept(definition));
        definition.buildAndRegister();
    }

    /** The item of the unfinished block of that kind. */
    public Item item(Kind kind) {
        // Throws IllegalArgumentException without that unfinished kind, and IllegalStateException
        // if no item has the block's id.
        return key(kind).item();
    }
}
