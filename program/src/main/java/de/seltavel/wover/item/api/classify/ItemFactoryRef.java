package de.seltavel.wover.item.api.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * A factory referenced by its registry id. It builds nothing itself; {@link #create}
 * resolves the registered creator when it runs, so data files can name factories by id.
 */
public final class ItemFactoryRef implements ItemCreator<Item> {
    /**
     * Placeholder until ItemFactories loads and installs its lookup; volatile so the installed
     * function is seen on every thread.
     */
    private static volatile Function<Identifier, ItemCreator<?>> resolver = id -> {
        throw new IllegalStateException("No item factory registry is installed, cannot resolve factory " + id);
    };

    /**
     * Decoding never fails on an unknown id, because the id is resolved only in create; encoding
     * accepts any creator with a factoryId.
     */
    public static final Codec<ItemCreator> CODEC = Identifier.CODEC.flatXmap(
            id -> DataResult.success(new ItemFactoryRef(id)),
            ref -> ref.factoryId() != null ? DataResult.success(ref.factoryId()) : DataResult.error(() -> "This item factory is a plain lambda and has no id; register it as an item factory")
    );
    private final Identifier id;

    public ItemFactoryRef(Identifier id) {
        this.id = id;
    }

    /** Install the function used to resolve factory ids. */
    public static void resolveWith(Function<Identifier, ItemCreator<?>> lookup) {
        resolver = lookup;
    }

    @Override
    public Item create(Item.Properties properties, ItemContext ctx) {
        // Resolved on every call and not cached, so the resolver installed most recently is the
        // one used.
        return resolver.apply(id).create(properties, ctx);
    }

    @Override
    public Identifier factoryId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Equality by id only, so two refs to the same factory are equal.
        return o instanceof ItemFactoryRef r && id.equals(r.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "factory " + id;
    }
}
