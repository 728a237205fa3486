// Stand-in for Minecraft (not served from Maven Central): the player's own inventory screen with its 2x2 crafting grid.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;

public class InventoryMenu extends AbstractContainerMenu {
    private final Container craftSlots = new SimpleContainer(4);

    public InventoryMenu() {
        super(0);
    }

    public Container getCraftSlots() {
        return craftSlots;
    }
}
