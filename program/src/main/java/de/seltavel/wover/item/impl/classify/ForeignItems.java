package de.seltavel.wover.item.impl.classify;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.item.api.classify.ItemKey;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.ApiStatus;

/**
 * Resolves item keys to registered items, registering a placeholder during a datagen run for items whose mod is not loaded. Every placeholder is recorded.
 */
@ApiStatus.Internal
public final class ForeignItems {
    /**
     * This set only grows and holds the ids of registered placeholders.
     */
    private static final Set<Identifier> PLACEHOLDERS = new HashSet<>();

    private ForeignItems() {
    }

    /**
     * Resolves an item key.
     *
     * @param key the item key
     * @return the item, a freshly registered placeholder when the mod is not running and a datagen is in progress
     * @throws IllegalStateException when the item cannot be resolved and this is not a datagen run
     */
    public static synchronized Item resolve(ItemKey<? extends Item> key) {
        // A registered item always wins. Because a placeholder is registered too, a later resolve
        // of the same id returns it from here, so each id gets at most one placeholder.
        Optional<Item> existing = BuiltInRegistries.ITEM.getOptional(key.id);
        if (existing.isPresent()) return existing.get();

        // Outside datagen, an unknown key is a hard failure.
        if (!ModCore.isDatagen()) {
            throw new IllegalStateException("The item " + key.id + " is not registered: it belongs to a mod that is not loaded");
        }

        //A plain placeholder item, no block behind it
        Item placeholder = new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key.id)));
        Registry.register(BuiltInRegistries.ITEM, key.id, placeholder);
        PLACEHOLDERS.add(key.id);

        return placeholder;
    }

    /**
     * @param id an item id
     * @return whether a placeholder was registered for this id
     */
    public static synchronized boolean isPlaceholder(Identifier id) {
        return PLACEHOLDERS.contains(id);
    }
}
