/*
 * Wraps the item key a block set gives out for one item kind; the item lookups pass straight
 * through to that key. The kind is kept only to decide whether an entity type may be asked for.
 */
package de.seltavel.wover.sets.api.classify;

import de.seltavel.wover.item.api.classify.ItemKey;
import de.seltavel.wover.item.api.classify.ItemKind;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * The item a {@link BlockSet} added for an {@link ItemKind}.
 */
public final class ItemSetKey {
    private final ItemKey<Item> itemKey;
    private final ItemKind       kind;

    ItemSetKey(ItemKey<Item> itemKey, ItemKind kind) {
        this.itemKey = itemKey;
        this.kind    = kind;
    }

    public ItemKey<Item> itemKey() {
        return itemKey;
    }

    public Item item() {
        return itemKey.item();
    }

    public Optional<Item> optional() {
        return itemKey.optional();
    }

    public boolean isPresent() {
        return itemKey.isPresent();
    }

    /**
     * The entity type registered under the item's id, for kinds that have one.
     */
    public EntityType<?> entityType() {
        // Kinds without an entity type fail here, before any registry lookup.
        if (!kind.hasEntityType()) {
            throw new IllegalStateException(itemKey.id + " has no entity type");
        }
        // The entity type shares the item's id, so if nothing is registered under that id, this
        // throws rather than returning null.
        return BuiltInRegistries.ENTITY_TYPE.getOptional(itemKey.id)
                .orElseThrow(() -> new IllegalStateException(
                        "Entity type " + itemKey.id + " is not registered"));
    }

    @Override
    public String toString() {
        return "ItemSetKey[" + itemKey.id + "]";
    }
}
