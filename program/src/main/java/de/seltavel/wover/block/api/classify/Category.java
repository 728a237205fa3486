package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.impl.classify.IdRegistry;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

/**
 * A category (hopper, torch, plant, tree, ...). It groups similar blocks across
 * materials and carries the category defaults of a {@link ValueMap} as well as
 * default block properties.
 */
public final class Category {

    /**
     * Keyed by id. Nothing is added until Builder.register is called.
     */
    private static final IdRegistry<Category> REGISTRY = new IdRegistry<>(
            "category",
            category -> category.id
    );

    /**
     * Writes a category as its registered id.
     */
    public static final Codec<Category> CODEC = REGISTRY.byNameCodec();

    public final Identifier id;

    private final ValueMap valueDefaults;
    private final Consumer<PropertySink> properties;

    private Category(Identifier id, ValueMap valueDefaults, Consumer<PropertySink> properties) {
        this.id = id;
        this.valueDefaults = valueDefaults;
        this.properties = properties;
    }

    /**
     * Returns a builder only; the category exists in the registry after Builder.register().
     */
    public static Builder register(ModCore mod, String path) {
        return new Builder(mod.id(path));
    }

    public static Optional<Category> get(Identifier id) {
        return REGISTRY.get(id);
    }

    public static Collection<Category> all() {
        return REGISTRY.all();
    }

    public ValueMap valueDefaults() {
        return valueDefaults;
    }

    /**
     * Applies the category defaults onto block properties.
     */
    public void applyDefaults(PropertySink p) {
        this.properties.accept(p);
    }

    @Override
    public String toString() {
        return "Category[" + id + "]";
    }

    public static final class Builder extends ValueMapBuilder<Builder> {
        private final Identifier id;
        private final ValueMap values = new ValueMap();
        /**
         * Without defaults(...) the category sets no block properties.
         */
        private Consumer<PropertySink> properties = p -> {
        };

        private Builder(Identifier id) {
            this.id = id;
        }

        @Override
        protected ValueMap values() {
            return values;
        }

        @Override
        protected Builder self() {
            return this;
        }

        /**
         * Default block properties for every block of this category.
         */
        public Builder defaults(Consumer<PropertySink> properties) {
            // Replaces an earlier consumer instead of chaining onto it.
            this.properties = properties;
            return this;
        }

        public Category register() {
            // The values are copied, so later changes to the builder's values do not reach the
            // registered category. The properties consumer is stored as is.
            return REGISTRY.register(new Category(
                    this.id,
                    this.values.copy(),
                    this.properties
            ));
        }
    }
}
