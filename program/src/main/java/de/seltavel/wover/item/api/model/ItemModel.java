package de.seltavel.wover.item.api.model;

import de.seltavel.wunderlib.core.api.ModCore;

import java.util.function.Supplier;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Describes the model of an item for data generation.
 * Instances only exist during client data generation; elsewhere the factories return {@code null}.
 * <p>
 * Traversed by {@link ItemModelBootstrap#bootstrapModels}.
 */
public final class ItemModel {
    public enum Shape {
        FLAT_ITEM,
        HANDHELD,
        FLAT_ITEM_FROM,
        ELYTRA, BOAT, SPEAR
    }

    /** {@code null} marks a supplied model. */
    @Nullable
    private final Shape shape;

    @Nullable
    private final Object arg;

    @Nullable
    private final Supplier<?> factory;

    private ItemModel(@Nullable Shape shape, @Nullable Object arg, @Nullable Supplier<?> factory) {
        this.shape = shape;
        this.arg = arg;
        this.factory = factory;
    }

    /**
     * A model built by the given supplier.
     *
     * @return The model during client data generation, {@code null} otherwise.
     */
    @Nullable
    public static ItemModel of(Supplier<?> factory) {
        return isDatagenClient() ? new ItemModel(null, null, factory) : null;
    }

    /** A model of a built-in shape; {@code null} outside client data generation. */
    @ApiStatus.Internal
    @Nullable
    public static ItemModel builtIn(Shape shape, @Nullable Object arg) {
        return isDatagenClient() ? new ItemModel(shape, arg, null) : null;
    }

    /** Models are only kept during client data generation. */
    private static boolean isDatagenClient() {
        return ModCore.isDatagen() && ModCore.isClient();
    }

    @Nullable
    public Shape shape() {return this.shape;}

    @Nullable
    public Object arg() {return this.arg;}

    public Object factory() {
        if (this.factory == null) throw new IllegalStateException("A built-in shape has no supplier: " + this.shape);
        return this.factory.get();
    }
}
