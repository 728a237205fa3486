package de.seltavel.wunderlib.loader.api.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * An item that decides whether a change of its stack's components plays the re-equip animation
 * of the held item (on Fabric the {@code FabricItem} hook of the same name).
 */
public class ReequipAwareItem extends Item {
    public ReequipAwareItem(Properties properties) {
        super(properties);
    }

    /** Whether the held item animates when its stack changes from the old to the new one. */
    public boolean allowComponentsUpdateAnimation(ItemStack oldStack, ItemStack newStack) {
        return true;
    }
}
