package de.seltavel.wover.item.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.item.impl.classify.IdRegistry;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * A named item category, looked up by id through {@link #CODEC}. A mod registers a
 * category with {@link #register(ModCore, String)}.
 */
public final class ItemCategory {
    private static final IdRegistry<ItemCategory> REGISTRY = new IdRegistry<>("item category", c -> c.id);

    public static final Codec<ItemCategory> CODEC = REGISTRY.byNameCodec();

    public final Identifier id;

    private ItemCategory(Identifier id) {
        this.id = id;
    }


    /** Register {@code path} for a mod. */
    public static ItemCategory register(ModCore core, String path) {
        // The id is core.id(path), and CODEC decodes only ids registered this way.
        return REGISTRY.register(new ItemCategory(core.id(path)));
    }

    public static Optional<ItemCategory> get(Identifier id) {
        return REGISTRY.get(id);
    }

    public static Collection<ItemCategory> all() {
        return REGISTRY.all();
    }

    @Override
    public String toString() {
        return "ItemCategory[" + id + "]";
    }
}
