package de.seltavel.wover.item.api.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.data.models.ItemModelGenerators;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/**
 * Model generation for one {@link ItemModel}, used by {@link ItemModelBootstrap#bootstrapModels}.
 */
@Environment(EnvType.CLIENT)
@FunctionalInterface
public interface ItemModelFactory {
    void provideItemModels(ResourceKey<Item> itemKey, Item item, ItemModelGenerators generator);
}
