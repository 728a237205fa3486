// Stand-in for Minecraft (not served from Maven Central): finds the model of an item stack; the stand-in keeps the stack itself.
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemStack;

public class ItemModelResolver {
    /** The stack as the frame shows it. */
    public ItemStack resolve(ItemStack stack) {
        return stack.copy();
    }
}
