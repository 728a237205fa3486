// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): a stack of items (ItemStack).
package net.minecraft;

import net.minecraft.world.item.ItemStack;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(ItemStack.EMPTY);
    private final ItemStack stack;

    private class_1799(ItemStack stack) {
        this.stack = stack;
    }

    public class_1799(class_1792 item) {
        this(new ItemStack(item.unwrap()));
    }

    public static class_1799 of(ItemStack stack) {
        return new class_1799(stack);
    }

    public ItemStack unwrap() {
        return stack;
    }

    /** isEmpty */
    public boolean method_7960() {
        return stack.isEmpty();
    }

    /** getItem */
    public class_1792 method_7909() {
        return class_1792.of(stack.getItem());
    }
}
