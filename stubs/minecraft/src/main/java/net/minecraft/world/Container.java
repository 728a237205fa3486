// Stand-in for Minecraft (not served from Maven Central): a fixed number of item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container extends Iterable<ItemStack> {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default void setChanged() {
    }

    /** The stacks of the slots, in slot order. */
    @Override
    default java.util.Iterator<ItemStack> iterator() {
        return java.util.stream.IntStream.range(0, getContainerSize()).mapToObj(this::getItem).iterator();
    }

    default void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }
}
