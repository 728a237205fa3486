package de.seltavel.wover.item.api.classify;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * Creates an item's {@link Item} from its resolved properties and context.
 */
@FunctionalInterface
public interface ItemCreator<I extends Item> {
    /**
     * Create the item from its resolved vanilla {@link Item.Properties}, pulling the inputs it
     * needs from {@code ctx}.
     */
    I create(Item.Properties properties, ItemContext ctx);

    /**
     * The registry id of this factory (from {@link ItemFactories#register} or an
     * {@link ItemFactoryRef}) - {@code null} for a plain lambda/class.
     */
    @Nullable
    default Identifier factoryId() {
        // Null makes ItemFactoryRef.CODEC refuse to encode this creator; only registered factories
        // and refs return an id.
        return null;
    }
}
