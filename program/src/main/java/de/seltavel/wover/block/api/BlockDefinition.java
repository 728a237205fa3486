/*
 * Collects a block's kind, material, inputs, overrides, roles, factories and load conditions
 * through chained calls, then turns them into registered blocks in one register() call. register()
 * first checks that the kind's roles are named. It then resolves, builds and registers the main
 * block and stores its definition. For a kind with a wall, it does the same for the wall sibling
 * from the same authored classification, with the role input set to WALL. Last comes the item,
 * unless it is suppressed. The chained methods only record state, except creativeTab, which files
 * the id at once. register() may run once and only while the definition context is open.
 */
package de.seltavel.wover.block.api;

import de.seltavel.wover.block.api.classify.BlockClassification;
import de.seltavel.wover.block.api.classify.BlockFactory;
import de.seltavel.wover.block.api.classify.BlockKey;
import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.Finish;
import de.seltavel.wover.block.api.classify.Flag;
import de.seltavel.wover.block.api.classify.InputKey;
import de.seltavel.wover.block.api.classify.Kind;
import de.seltavel.wover.block.api.classify.MaterialInstance;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.block.api.classify.Role;
import de.seltavel.wover.block.api.classify.RuntimeClassification;
import de.seltavel.wover.block.api.classify.RuntimeTraits;
import de.seltavel.wover.block.api.classify.ValueKey;
import de.seltavel.wover.block.api.classify.Variant;
import de.seltavel.wover.block.impl.classify.ClassifiedBlocks;
import de.seltavel.wover.block.impl.classify.OverrideAudit;
import de.seltavel.wover.block.impl.classify.RecordingDatagenContext;
import de.seltavel.wover.block.impl.classify.ResolvedBlock;
import de.seltavel.wover.block.impl.classify.Resolver;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.core.api.condition.DefinitionCondition;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.tabs.api.CreativeTabKey;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.Nullable;

/**
 * Defines one block: classifies it, then registers the block, its wall
 * sibling if the kind has one, and its item.
 *
 * <p>The main block is the one this definition is made with. A wall sibling
 * has no definition of its own: it is named with {@link #role(Role, BlockKey)}
 * and resolved from the same classification.
 */
public final class BlockDefinition<B extends Block> {
    /**
     * Builds the item of a defined block in place of the kind's default item.
     */
    public interface BlockItemFactory {
        /**
         * The item for the given block.
         *
         * @param wallBlock the wall sibling of the block, if any.
         */
        BlockItem create(Block block, @Nullable Block wallBlock, Item.Properties properties);

        /**
         * The factory's id: what it is registered and serialised under.
         */
        Identifier factoryId();
    }

    /**
     * Checked open both when the definition is made and again in register().
     */
    private final DefinitionContext definitionContext;
    private final BlockKey<B> key;
    /**
     * Still mutable until register() builds it; the chained methods write straight into it, so a
     * later input or override of the same key replaces the earlier one.
     */
    private final BlockClassification.Builder classification;
    /**
     * Sibling keys by role; role() refuses MAIN, and register() accepts only WALL and only for
     * kinds whose roles include it.
     */
    private final Map<Role, BlockKey<?>> roleKeys = new EnumMap<>(Role.class);
    /**
     * Null means the main block is built by the factory the resolver picks.
     */
    private @Nullable BlockFactory factory;
    /**
     * Null means the kind's default item is used.
     */
    private @Nullable BlockItemFactory itemFactory;
    private boolean noItem;
    private final List<DefinitionCondition> conditions = new ArrayList<>();

    /**
     * Guards register() against a second call on the same definition.
     */
    private boolean registered;

    public BlockDefinition(DefinitionContext ctx, BlockKey<B> key, Kind kind, MaterialInstance material) {
        // Definitions can only be started while the context is open.
        ctx.requireOpen();
        this.definitionContext = ctx;
        this.key = key;
        // The builder is created here and filled by the chained calls below.
        this.classification = BlockClassification.of(kind, material);
    }

    /**
     * The builder throws IllegalArgumentException when the value is not an instance of the key's
     * type, and null counts as not an instance.
     */
    public <V> BlockDefinition<B> input(InputKey<V> input, V value) {
        classification.input(input, value);
        return this;
    }

    public <V> BlockDefinition<B> override(ValueKey<V> value, V v) {
        classification.override(value, v);
        return this;
    }

    /**
     * Wraps the two numbers into a Strength, e.g. (1.5f, 6.0f) is stored as Strength(1.5, 6.0).
     */
    public BlockDefinition<B> override(ValueKey<MaterialValues.Strength> value, float destroy, float explosion) {
        classification.override(value, destroy, explosion);
        return this;
    }

    /**
     * Adds a flag to the classification.
     */
    public BlockDefinition<B> flag(Flag flag) {
        classification.flag(flag);
        return this;
    }

    /**
     * Adds a custom trait to the classification.
     */
    public BlockDefinition<B> addTrait(BlockTrait trait) {
        classification.addTrait(trait);
        return this;
    }

    /**
     * States the variant this definition is of; it must belong to the
     * definition's kind.
     */
    public BlockDefinition<B> variant(Variant variant) {
        classification.variant(variant);
        return this;
    }

    /**
     * States the finish this definition builds.
     */
    public BlockDefinition<B> finish(Finish finish) {
        classification.finish(finish);
        return this;
    }

    /**
     * Names the key of a sibling block the kind defines, such as its wall.
     * The main role cannot be named.
     */
    public BlockDefinition<B> role(Role role, BlockKey<?> key) {
        if (role == Role.MAIN) {
            throw new IllegalArgumentException("The main block is the one this definition is made for");
        }
        // Naming the same role twice keeps the last key.
        roleKeys.put(role, key);
        return this;
    }

    /**
     * Builds the main block with this factory instead of the resolved one.
     */
    public BlockDefinition<B> factory(BlockFactory factory) {
        this.factory = factory;
        return this;
    }

    /**
     * Builds the main block's item with this factory instead of the kind's
     * default item.
     */
    public BlockDefinition<B> item(BlockItemFactory itemFactory) {
        // Clears noItem, so item() after noItem() brings the item back, while noItem() after
        // item() keeps the factory stored but registers no item.
        this.itemFactory = itemFactory;
        this.noItem = false;
        return this;
    }

    /**
     * Files the block under a creative tab.
     */
    public BlockDefinition<B> creativeTab(CreativeTabKey tab) {
        // Files the id immediately, before and apart from register().
        tab.add(key.id);
        return this;
    }

    /**
     * Declares the block without an item: no {@code BlockItem} is registered.
     */
    public BlockDefinition<B> noItem() {
        this.noItem = true;
        return this;
    }

    /**
     * Adds conditions that have to hold for this block to load.
     */
    public BlockDefinition<B> loadCondition(DefinitionCondition... conditions) {
        // List.of throws NullPointerException on a null condition or a null array.
        this.conditions.addAll(List.of(conditions));
        return this;
    }

    /**
     * Returns the main block cast to the key's type. Throws IllegalStateException on a second
     * call, on roles that don't fit the kind, on a built block of the wrong class, or on an item
     * factory for a kind without items.
     */
    public B register() {
        definitionContext.requireOpen();
        if (registered) {
            throw new IllegalStateException(key.id + " was already registered");
        }
        // Set before any of the checks below, so a call that throws still counts as the one
        // registration.
        registered = true;

        BlockClassification authored = classification.build();
        Kind kind = authored.kind;
        BlockRegistry registry = key.registry;

        // A kind with a wall role needs the wall's key named; other kinds take no roles.
        BlockKey<?> sibling = null;
        if (kind.roles().contains(Role.WALL)) {
            sibling = roleKeys.get(Role.WALL);
            if (sibling == null) {
                throw new IllegalStateException(kind.id + " also defines a wall block; name it for " + key.id
                        + " with role(Role.WALL, key)");
            }
        } else if (!roleKeys.isEmpty()) {
            // E.g. naming role(WALL, k) for a kind whose roles lack WALL throws here, listing
            // [WALL].
            throw new IllegalStateException(kind.id + " has no role " + roleKeys.keySet());
        }
        BlockClassification mainClassification = authored;

        // Only a kind that declares a wall-block input gets a supplier of its wall; a value the
        // author already set for that input is kept.
        if (sibling != null && kind.wallBlockInput().isPresent()) {
            @SuppressWarnings("unchecked") InputKey<Supplier> wallInput = (InputKey<Supplier>) kind.wallBlockInput()
                    .get();
            if (!authored.inputs.containsKey(wallInput)) {
                // Supplied lazily: the wall is registered after the main block.
                BlockKey<?> lazyWall = sibling;
                // BlockKey.block() caches the wall on its first successful lookup, so later calls
                // of this supplier only read a field.
                Supplier<Block> wallBlock = lazyWall::block;
                // Only this copy carries the supplier; authored stays without it, and authored is
                // what gets stored and reused for the wall.
                mainClassification = authored.toBuilder().input(wallInput, wallBlock).build();
            }
        }

        ResolvedBlock resolved = Resolver.resolve(key.id, mainClassification, factory);
        // No extra properties for the main block; a custom factory, when set, takes precedence
        // over the resolved one.
        Block main = create(resolved, factory, props -> {});
        // Checked before registration, so a block of the wrong class never reaches the registry;
        // e.g. a key for a Block subclass whose factory builds a plain Block throws here.
        if (!key.type.isInstance(main)) {
            throw new IllegalStateException(key.id + " is a " + main.getClass().getName() + ", but its key says "
                    + key.type.getName());
        }
        // Traits and tags are recorded only during data generation for a file-backed context.
        boolean record = ModCore.isDatagen() && definitionContext.isFileBacked();
        // Optional means the combined conditions differ from always(); because it requires record,
        // nothing is marked optional outside data generation.
        boolean optional = record && !DefinitionCondition.allOf(conditions.toArray(DefinitionCondition[]::new))
                .equals(DefinitionCondition.always());
        // Non-null only when recording; handed on to the item so its recorded item tags are used.
        RecordingDatagenContext datagen = register(registry, key, main, resolved, authored, record);
        if (optional) {
            registry.markOptionalTags(main);
        }
        // The stored definition keeps the roles' ids rather than their keys.
        java.util.Map<Role, Identifier> roleIds = new EnumMap<>(Role.class);
        roleKeys.forEach((role, k) -> roleIds.put(role, k.id));
        ClassifiedBlocks.storeDefinition(main,
                new ClassifiedBlocks.Definition(
                        factory,
                        itemFactory,
                        noItem,
                        roleIds,
                        DefinitionCondition.allOf(conditions.toArray(DefinitionCondition[]::new)),
                        null, definitionContext.isFileBacked()));
        if (record) {
            // Overrides are added to the audit only while recording.
            OverrideAudit.shared().addAll(resolved.overrides());
        }

        Block wall = null;
        if (sibling != null) {
            // The kind must expose a role input. The wall is resolved from authored with that
            // input set to WALL, without the wall supplier the main block got.
            @SuppressWarnings("unchecked") InputKey<Role> roleInput = (InputKey<Role>) kind.roleInput()
                    .orElseThrow(() -> new IllegalStateException(
                            kind.id + " defines a wall block but names no role input"));
            BlockClassification wallClassification = authored.toBuilder().input(roleInput, Role.WALL).build();
            // No custom factory reaches the wall: it is always built by its resolved factory.
            ResolvedBlock wallResolved = Resolver.resolve(sibling.id, wallClassification);
            // The wall takes the main block's loot table and description id, so it drops and is
            // named like the main block.
            wall = create(wallResolved, null, props -> props
                    .overrideLootTable(main.getLootTable())
                    .overrideDescription(main.getDescriptionId()));
            // Its recording context is discarded, since the wall gets no item of its own.
            register(registry, sibling, wall, wallResolved, wallClassification, record);
            if (optional) {
                registry.markOptionalTags(wall);
            }
            // The wall has no item of its own and points back to the main block's id.
            ClassifiedBlocks.storeDefinition(wall, new ClassifiedBlocks.Definition(
                    null, null, true, java.util.Map.of(), DefinitionCondition.always(), key.id,
                    definitionContext.isFileBacked()));
        }

        // An item factory on a kind without items is rejected even when noItem() was also called.
        if (!kind.hasItem() && itemFactory != null) {
            throw new IllegalStateException(key.id + " states an item, but blocks of " + kind.id + " have none");
        }
        // Both must hold: noItem() suppresses the item, and a kind without items never gets one.
        if (!noItem && kind.hasItem()) {
            registerItem(registry, kind, main, wall, resolved, datagen, optional);
        }

        // Cannot fail, as isInstance was checked above.
        return key.type.cast(main);
    }

    /**
     * Applies extra to the resolved properties before building, so per-block tweaks reach the
     * factory; a non-null custom factory replaces the resolved one.
     */
    private static Block create(ResolvedBlock resolved, @Nullable BlockFactory custom, Consumer<BlockBehaviour.Properties> extra) {
        BlockBehaviour.Properties properties = resolved.properties();
        extra.accept(properties);
        return (custom != null ? custom : resolved.factory()).create(properties, resolved.factoryContext());
    }

    /**
     * Registers one block, with recorded block tags only when recording, and in every run stores
     * its authored and runtime classification; returns the recording context, or null when not
     * recording.
     */
    private static @Nullable RecordingDatagenContext register(
            BlockRegistry registry,
            BlockKey<?> blockKey,
            Block block,
            ResolvedBlock resolved,
            BlockClassification classification,
            boolean record) {
        RecordingDatagenContext context = null;
        TagKey<Block>[] tags = null;
        if (record) {
            context = new RecordingDatagenContext();
            final RecordingDatagenContext recording = context;
            // Every datagen trait writes into the same recording context, which gathers both block
            // and item tags.
            resolved.datagenTraits().forEach(trait -> trait.datagen(recording));
            if (!context.blockTags.isEmpty()) {
                // Stays null, not an empty array, when no block tag was recorded.
                tags = (TagKey<Block>[]) context.blockTags.toArray(TagKey[]::new);
            }
            // The resolved form is stored only while recording; the authored one, below, is stored
            // in every run.
            ClassifiedBlocks.store(block, resolved);
        }

        registry.register(ResourceKey.create(Registries.BLOCK, blockKey.id), block, tags);
        ClassifiedBlocks.storeAuthored(block, classification);
        // The runtime classification combines the authored data with the resolved kind flags.
        RuntimeTraits.classify(block, RuntimeClassification.of(classification, resolved.kindFlags()));
        // Runtime traits are attached only when there are any.
        if (!resolved.runtimeTraits().isEmpty()) {
            RuntimeTraits.attach(block, resolved.runtimeTraits());
        }
        return context;
    }

    private void registerItem(
            BlockRegistry registry,
            Kind kind,
            Block main,
            @Nullable Block wall,
            ResolvedBlock resolved,
            @Nullable RecordingDatagenContext datagen,
            boolean optional) {
        // The item key is derived by the registry from the block's id.
        ResourceKey<Item> itemKey = registry.blockItemKey(ResourceKey.create(Registries.BLOCK, key.id));
        // The id is set on the properties before any item is built from them, and the item takes
        // its name from the block's description prefix.
        Item.Properties properties = new Item.Properties()
                .setId(itemKey)
                .useBlockDescriptionPrefix();
        // Traits adjust the item properties before either factory sees them.
        resolved.datagenTraits().forEach(trait -> trait.item(properties));

        // Both paths receive the wall, which is null for a kind without one.
        BlockItem item = itemFactory != null
                ? itemFactory.create(main, wall, properties)
                : kind.createItem(main, wall, properties);
        // Item tags exist only when data generation recorded some; otherwise null is passed.
        @SuppressWarnings("unchecked")
        TagKey<Item>[] tags = datagen != null && !datagen.itemTags.isEmpty()
                ? datagen.itemTags.toArray(TagKey[]::new)
                : null;
        registry.registerBlockItem(definitionContext, itemKey, item, tags);
        if (optional) {
            registry.itemRegistry().markOptionalTags(item);
        }
    }
}
