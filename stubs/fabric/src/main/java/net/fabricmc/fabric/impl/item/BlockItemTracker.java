// Stand-in for the Fabric API (not served from Maven Central): maps every block item registered, now or later, to its
// block, so that a block's item is found (Block.asItem) whatever way the item was registered.
package net.fabricmc.fabric.impl.item;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.registry.RegistryEntryAddedCallback;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

public final class BlockItemTracker implements ModInitializer {
    @Override
    public void onInitialize() {
        for (Item item : BuiltInRegistries.ITEM) track(item);
        RegistryEntryAddedCallback.event(BuiltInRegistries.ITEM).register((rawId, id, item) -> track(item));
    }

    private static void track(Item item) {
        if (item instanceof BlockItem blockItem) blockItem.registerBlocks(Item.BY_BLOCK, item);
    }
}
