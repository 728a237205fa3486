// Stand-in for Minecraft (not served from Maven Central): an open container screen on the server: its id and the stack on the cursor.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final java.util.List<Slot> slots = new java.util.ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    public ItemStack getCarried() {
        return carried;
    }
}
