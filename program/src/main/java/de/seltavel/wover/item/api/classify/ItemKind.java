package de.seltavel.wover.item.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.item.impl.classify.IdRegistry;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * What sort of thing an item is. Every kind registers itself on creation and declares the data it needs as
 * {@link #inputs()}.
 */
public abstract class ItemKind {

    private static final IdRegistry<ItemKind> REGISTRY = new IdRegistry<>("item kind", k -> k.id);

    public static final Codec<ItemKind> CODEC = REGISTRY.byNameCodec();

    public final Identifier id;

    public final ItemCategory category;

    /** The kind's own inputs, followed by {@link CommonItemInputs#ALL}. */
    private final List<ItemInput<?>> inputs;

    protected ItemKind(ModCore modCore, String id, ItemCategory category, List<ItemInput<?>> inputs) {
        this.id = modCore.id(id);
        this.category = category;
        for (var input : inputs) {
            if (CommonItemInputs.ALL.contains(input)) {
                throw new IllegalArgumentException(this.id + " declares " + input.id + ", which every item Kind has");
            }
        }
        this.inputs = Stream.concat(inputs.stream(), CommonItemInputs.ALL.stream()).toList();
        REGISTRY.register(this);
    }

    public static Optional<ItemKind> get(Identifier id) {
        return REGISTRY.get(id);
    }

    public static Collection<ItemKind> all() {
        return REGISTRY.all();
    }

    /** The data this kind works from: its own inputs, followed by the {@link CommonItemInputs} every kind has. */
    public List<ItemInput<?>> inputs() {
        return this.inputs;
    }

    /** Whether items of this kind carry an entity type; {@code false} by default. */
    public boolean hasEntityType() {
        return false;
    }

    /** The last segment of the kind's path. */
    public String slotName() {
        String path = this.id.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Hook to prepare the context; does nothing by default. */
    public void prepare(ItemContext ctx) {
    }

    public abstract void resolve(ItemContext ctx);

    /** Instantiates the item from the given properties and context. */
    public abstract Item create(Item.Properties properties, ItemContext ctx);

    /** Hook called with the created item; does nothing by default. */
    public void created(Item item, ItemContext ctx) {
    }

    @Override
    public String toString() {
        return "ItemKind[" + this.id + "]";
    }
}
