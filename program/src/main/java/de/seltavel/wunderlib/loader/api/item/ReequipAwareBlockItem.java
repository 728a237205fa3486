package de.seltavel.wunderlib.loader.api.item;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * The block item form of {@link ReequipAwareItem}.
 */
public class ReequipAwareBlockItem extends BlockItem {
    public ReequipAwareBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** Whether the held item animates when its stack changes from the old to the new one. */
    public boolean allowComponentsUpdateAnimation(ItemStack oldStack, ItemStack newStack) {
        return true;
    }
}
