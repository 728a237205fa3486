/*
 * A material of one or more items, handed to the consumer's item overload as one array. Equality
 * and hashing compare the array contents instead of the array reference.
 */
package de.seltavel.wover.recipe.api;

import java.util.Arrays;

import net.minecraft.world.level.ItemLike;

/** One or more items, any of which is accepted. */
record MItemLike(ItemLike... items) implements RecipeMaterial {
    @Override
    public void consume(Consumer consumer) {
        consumer.apply(items);
    }

    @Override
    public boolean isValid() {
        // An empty array names nothing, and RecipeBuilder rejects it.
        return items.length > 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MItemLike other && Arrays.equals(items, other.items);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(items);
    }
}
