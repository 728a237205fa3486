// Stand-in for Minecraft (not served from Maven Central): takes the model of each item during data generation.
package net.minecraft.client.data.models;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.world.item.Item;

@FunctionalInterface
public interface ItemModelOutput {
    void accept(Item item, ItemModel.Unbaked model);
}
