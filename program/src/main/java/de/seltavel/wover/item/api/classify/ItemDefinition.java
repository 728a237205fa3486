package de.seltavel.wover.item.api.classify;

import com.google.common.collect.ImmutableList;

import de.seltavel.wover.core.api.condition.DefinitionCondition;
import de.seltavel.wover.item.api.ItemRegistry;
import de.seltavel.wover.item.api.model.ItemModel;
import de.seltavel.wover.item.impl.ItemOutputs;
import de.seltavel.wover.item.impl.classify.ClassifiedItems;
import de.seltavel.wover.tabs.api.CreativeTabKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.jetbrains.annotations.Nullable;

/**
 * A single item being defined: a {@link ItemKind classification}, a set of
 * {@link ItemInput config inputs}, and a {@link #getProperties()} sink mutated through
 * regular chained <i>Properties</i> verbs.
 */
public final class ItemDefinition<I extends Item> {
    public final ItemRegistry registry;
    public final ResourceKey<Item> itemKey;
    private final DefinitionContext definitionContext;
    private final Item.Properties properties;
    /**
     * Keeps insertion order; a second value for the same input replaces the first.
     */
    private final Map<ItemInput<?>, Object> inputs = new LinkedHashMap<>();
    private final List<DefinitionCondition> conditions = new ArrayList<>();
    private final ItemContext context = new ItemContext(this);
    /// Typed outputs, keyed by output class (see {@link #output}).
    private final Map<Class<?>, Object> outputs = new LinkedHashMap<>();

    @Nullable
    private List<TagKey<Item>> tags;
    @Nullable
    private ImmutableList.Builder<ItemAttributeModifiers.Entry> attributes;
    /// The typed key carrying the item's real type; the built item is checked against it.
    private final ItemKey<I> key;
    private final ItemKind kind;

    public ItemDefinition(DefinitionContext ctx, ItemKey<I> key, ItemKind kind) {
        // Fails at once, so no definition can be started from a context that is already shut.
        ctx.requireOpen();
        this.definitionContext = ctx;
        this.registry = key.registry;
        this.itemKey = ResourceKey.create(BuiltInRegistries.ITEM.key(), key.id);
        // Vanilla needs the id on the properties before an Item is constructed from them.
        this.properties = new Item.Properties().setId(this.itemKey);
        this.key = key;
        this.kind = kind;
    }

    /// Supply a value for {@code input}. The input must be one {@link #kind} declares -
    /// programmer error otherwise; a missing required value is caught at
    /// {@link #build()} time.
    public <V> ItemDefinition<I> input(ItemInput<V> input, V value) {
        // Only inputs the kind declares are accepted.
        if (!this.kind.inputs().contains(input)) {
            throw new IllegalArgumentException(kind.id + " has no input " + input.id);
        }
        this.inputs.put(input, value);
        return this;
    }

    /// Add load conditions (see {@link DefinitionCondition}); conditions from several
    /// calls are combined.
    public ItemDefinition<I> loadCondition(DefinitionCondition... conditions) {
        this.conditions.addAll(List.of(conditions));
        return this;
    }

    public ItemKind kind() {
        return kind;
    }

    /**
     * Put this item in the given {@link CreativeTabKey} tab.
     */
    public ItemDefinition<I> creativeTab(CreativeTabKey tab) {
        // The tab gets the id immediately, whether or not the item is ever built.
        tab.add(key.id);
        return this;
    }

    /**
     * Record a typed output keyed by {@code type} - see {@link ItemContext#output}. Keyed by
     * type so several outputs coexist on one definition. A {@code null} value records nothing.
     */
    public <T> ItemDefinition<I> output(Class<T> type, @Nullable T value) {
        // A later value of the same type replaces the earlier one.
        if (value != null) this.outputs.put(type, value);
        return this;
    }

    /**
     * Set this item's {@link ItemModel} output - shorthand for {@link #output}
     * with the model's own type.
     */
    public ItemDefinition<I> model(@Nullable ItemModel model) {
        return output(ItemModel.class, model);
    }

    /**
     * Tag this item in the given item tags; {@code null} entries are skipped.
     */
    @SafeVarargs
    public final ItemDefinition<I> addTags(TagKey<Item>... itemTags) {
        if (tags == null) {
            tags = new ArrayList<>(itemTags.length);
        }
        for (TagKey<Item> tag : itemTags) {
            if (tag != null) tags.add(tag);
        }
        return this;
    }

    public final ItemDefinition<I> addTags(Collection<TagKey<Item>> itemTags) {
        // A null or empty collection changes nothing.
        if (itemTags == null || itemTags.isEmpty()) return this;
        if (tags == null) {
            tags = new ArrayList<>();
        }
        tags.addAll(itemTags);
        return this;
    }

    public ItemDefinition<I> addAttribute(Holder<Attribute> holder, AttributeModifier attributeModifier, EquipmentSlotGroup equipmentSlotGroup) {
        if (attributes == null) {
            attributes = ImmutableList.builder();
        }
        attributes.add(new ItemAttributeModifiers.Entry(
                holder,
                attributeModifier,
                equipmentSlotGroup
        ));
        return this;
    }

    public TagKey<Item>[] tags() {
        // Never null: an empty array when no tag was added, and a fresh array on each call.
        return tags == null ? new TagKey[0] : tags.toArray(TagKey[]::new);
    }

    /// The properties the item is built from.
    public Item.Properties getProperties() {
        return this.properties;
    }

    <V> V input(ItemInput<V> input) {
        // containsKey rather than a null check, so a stored value always wins over the default.
        if (this.inputs.containsKey(input)) {
            return (V) this.inputs.get(input);
        }
        return input.defaultValue.orElseThrow(() -> new MissingItemInputException(key.id, kind, input));
    }

    <V> Optional<V> optionalInput(ItemInput<V> input) {
        if (this.inputs.containsKey(input)) {
            return Optional.ofNullable((V) this.inputs.get(input));
        }
        // A required input without a value throws here too, so a kind cannot quietly skip it by
        // asking for an Optional.
        if (input.isRequired()) {
            throw new MissingItemInputException(key.id, kind, input);
        }
        return input.defaultValue;
    }

    /// Build the item: the common inputs are applied to the properties, then the kind
    /// creates the item. The returned item is NOT yet registered - use
    /// {@link #buildAndRegister()}.
    public I build() {
        definitionContext.requireOpen();
        // Required inputs are checked before any kind hook runs, so the error names the missing
        // input instead of failing partway through creation.
        for (ItemInput<?> input : this.kind.inputs()) {
            if (input.isRequired() && !this.inputs.containsKey(input)) {
                throw new MissingItemInputException(key.id, kind, input);
            }
        }
        // Let the kind prepare and resolve before the common inputs and the creator run.
        kind.prepare(context);
        kind.resolve(context);
        // Runs after prepare and resolve, so common inputs that are present override properties
        // the kind set there.
        CommonItemInputs.apply(context);
        // Entries collected so far become one component; entries added after this point are not
        // part of the item.
        if (this.attributes != null) {
            this.properties.attributes(new ItemAttributeModifiers(this.attributes.build()));
        }

        Item item = this.kind.create(this.properties, context);
        // Creators are not type-checked, so a wrong item class is caught here, before the
        // unchecked cast.
        if (!this.key.type.isInstance(item)) {
            throw new IllegalStateException(key.id + " is a " + item.getClass().getName()
                    + ", but its key says " + this.key.type.getName());
        }
        return (I) item;
    }

    private boolean isUnconditional() {
        return DefinitionCondition.allOf(this.conditions.toArray(DefinitionCondition[]::new)).equals(DefinitionCondition.always());
    }

    /// Build the item and register it in {@link #registry}. Tags and outputs are only
    /// recorded for file-backed builds (see {@link DefinitionContext#isFileBacked}).
    public I buildAndRegister() {
        I item = build();
        // Set before created, so kind hooks and earlier item() suppliers see the built item.
        this.context.item(item);
        this.kind.created(item, context);
        // Builds that are not file-backed still register the item and record the entry, but pass
        // no tags and record no outputs.
        boolean record = definitionContext.isFileBacked();
        ClassifiedItems.record(new ClassifiedItems.Entry(
                key.id,
                item,
                kind,
                Collections.unmodifiableMap(new LinkedHashMap<>(this.inputs)),
                DefinitionCondition.allOf(this.conditions.toArray(DefinitionCondition[]::new)),
                record));
        // Null, not an empty array, when tags are not recorded or none were added.
        TagKey<Item>[] recordTags = record && this.tags != null ? tags() : null;
        registry.register(definitionContext, itemKey, item, recordTags);
        if (record) {
            ItemOutputs.record(item, this.outputs);
        }
        // A conditionally loaded item must not be required by its tags.
        if (record && !isUnconditional()) {
            registry.markOptionalTags(item);
        }
        return item;
    }
}
