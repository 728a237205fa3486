// Stand-in for Minecraft (not served from Maven Central): what a trade asks for: an item, a count and the components the offered stack must have.
package net.minecraft.world.item.trading;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ItemCost(Holder<Item> item, int count, DataComponentExactPredicate components) {
    public ItemCost(Holder<Item> item, int count) {
        this(item, count, DataComponentExactPredicate.EMPTY);
    }

    public ItemStack itemStack() {
        return new ItemStack(item.value(), count);
    }
}
