package de.seltavel.wover.recipe.api;

import java.util.function.Supplier;

/** A material that is known only when the recipe is built. */
record MSupplier(Supplier<RecipeMaterial> material) implements RecipeMaterial {
    RecipeMaterial resolve() {
        return material.get();
    }

    @Override
    public void consume(Consumer consumer) {
        resolve().consume(consumer);
    }

    @Override
    public boolean isValid() {
        return resolve().isValid();
    }
}
