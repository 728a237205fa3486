package de.seltavel.wover.item.api.classify;

import de.seltavel.wover.item.api.ItemRegistry;
import de.seltavel.wover.item.api.model.ItemModel;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * What an {@link ItemCreator} can see and do while building: the item's resolved inputs,
 * its properties, and the tags, attributes and outputs it contributes to its definition.
 */
public final class ItemContext {
    private final ItemDefinition<?> definition;

    @Nullable
    private EntityType<?> entityType;
    @Nullable
    private Item item;

    ItemContext(ItemDefinition<?> definition) {
        this.definition = definition;
    }

    public Identifier id() {
        return definition.itemKey.identifier();
    }

    public ItemRegistry registry() {
        return definition.registry;
    }

    public ItemKind kind() {
        return definition.kind();
    }

    /**
     * Falls back to the input's default and throws MissingItemInputException when there is neither
     * a value nor a default.
     */
    public <V> V input(ItemInput<V> input) {
        return definition.input(input);
    }

    /**
     * Empty only for an optional input with no value and no default; a missing required input
     * still throws.
     */
    public <V> Optional<V> optional(ItemInput<V> input) {
        return definition.optionalInput(input);
    }

    public Item.Properties properties() {
        return definition.getProperties();
    }

    @SafeVarargs
    public final void addTags(TagKey<Item>... tags) {
        definition.addTags(tags);
    }

    /**
     * Entries added after ItemDefinition.build has turned them into the attributes component are
     * not applied to the item, for example entries added from create.
     */
    void addAttribute(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        definition.addAttribute(attribute, modifier, slot);
    }

    /** Set the {@link ItemModel} output recorded at the definition. */
    public void model(@Nullable ItemModel model) {
        definition.model(model);
    }

    /** Record a typed output keyed by {@code type} at the definition. */
    public <T> void output(Class<T> type, @Nullable T value) {
        definition.output(type, value);
    }

    /** The entity type set by a creator, else {@code null}. */
    @Nullable
    public EntityType<?> entityType() {
        return entityType;
    }

    public void entityType(EntityType<?> entityType) {
        this.entityType = entityType;
    }

    /** The item once it was built; {@code null} before that. */
    public Supplier<Item> item() {
        // The supplier reads the field when called, so it can be handed out before the item exists
        // and returns it once buildAndRegister has set it.
        return () -> item;
    }

    void item(Item item) {
        this.item = item;
    }
}
