/*
 * A material of one or more item stacks, handed to the consumer's stack overload as one array.
 * Equality and hashing compare the array contents instead of the array reference.
 */
package de.seltavel.wover.recipe.api;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** One or more item stacks, any of which is accepted. */
record MItemStack(ItemStack... stacks) implements RecipeMaterial {
    @Override
    public void consume(Consumer consumer) {
        consumer.apply(stacks);
    }

    @Override
    public boolean isValid() {
        // An empty array names nothing, and RecipeBuilder rejects it.
        return stacks.length > 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MItemStack other && Arrays.equals(stacks, other.stacks);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(stacks);
    }
}
