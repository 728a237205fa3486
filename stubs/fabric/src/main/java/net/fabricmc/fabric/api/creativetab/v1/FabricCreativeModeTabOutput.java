// Stand-in for the Fabric API (not served from Maven Central): the items of a creative tab while mods change them.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class FabricCreativeModeTabOutput {
    private final List<ItemStack> items;

    FabricCreativeModeTabOutput(List<ItemStack> items) {
        this.items = items;
    }

    /** Puts the stacks right after the first stack of the item, or at the end when the tab lacks it. */
    public void insertAfter(ItemLike after, ItemStack... stacks) {
        int index = items.size();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).is(after.asItem())) {
                index = i + 1;
                break;
            }
        }
        items.addAll(index, Arrays.asList(stacks));
    }
}
