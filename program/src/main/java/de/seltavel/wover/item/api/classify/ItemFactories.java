package de.seltavel.wover.item.api.classify;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.item.impl.classify.IdRegistry;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Registry of named item factories. A mod registers a factory once and data files can
 * then name it by id (see {@link ItemFactoryRef}).
 */
public final class ItemFactories {
    /**
     * Keyed by factoryId, so only creators that carry an id, such as Registered, can be stored.
     */
    private static final IdRegistry<ItemCreator<?>> REGISTRY = new IdRegistry<>(
            "item factory",
            ItemCreator::factoryId
    );

    static {
        // Let ItemFactoryRef resolve factory ids through this registry.
        ItemFactoryRef.resolveWith(id -> get(id).orElseThrow(() -> new IllegalStateException(
                "Unknown item factory " + id)));
    }

    private ItemFactories() {
    }

    /** A factory stamped with its registry id. */
    private record Registered<I extends Item>(
            Identifier id,
            ItemCreator<I> delegate
    ) implements ItemCreator<I> {
        @Override
        public I create(Item.Properties properties, ItemContext ctx) {
            // The wrapper only adds the id; building is left to the wrapped creator.
            return delegate.create(properties, ctx);
        }

        @Override
        public Identifier factoryId() {
            return id;
        }

        @Override
        public String toString() {
            return "factory " + id;
        }
    }

    /** Register {@code creator} under {@code path} within {@code core} and return the
     * registered factory, which carries its id. */
    public static <I extends Item> ItemCreator<I> register(ModCore core, String path, ItemCreator<I> creator) {
        // The returned wrapper, not the creator passed in, carries the id; callers need it
        // wherever the factory must encode.
        var registered = new Registered<>(core.id(path), creator);
        REGISTRY.register(registered);
        return registered;
    }

    /**
     * Missing ids give empty here, while the resolver installed for ItemFactoryRef throws on them.
     */
    public static Optional<ItemCreator<?>> get(Identifier id) {
        return REGISTRY.get(id);
    }

    public static Collection<ItemCreator<?>> all() {
        return REGISTRY.all();
    }

    /** Forces this class to load, which installs the resolver for {@link ItemFactoryRef}. */
    public static void ensureLoaded() {
    }
}
