// Stand-in for Minecraft (not served from Maven Central): finds the model of an item stack; the stand-in keeps the stack itself,
// and its items have no models, so no tint layer of theirs is tinted.
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemStack;

public class ItemModelResolver {
    /** The stack as the frame shows it. */
    public ItemStack resolve(ItemStack stack) {
        return stack.copy();
    }

    /** The colour of a tint layer of the stack's model, as its tint sources give it; -1 where the layer has no tint. */
    public int tintColor(ItemStack stack, int tintIndex) {
        return -1;
    }
}
