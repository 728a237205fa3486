/*
 * Declares two shared item inputs, an optional custom factory and an optional compost tier, plus
 * two helpers that item kinds call. create uses the factory when one is set and otherwise builds a
 * plain Item from the given properties. resolveCompost does nothing without a tier; with one it
 * adds both the compostable tag and the compostable data component.
 */
package de.seltavel.wover.item.api.classify;

import de.seltavel.wover.block.api.trait.CompostTier;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.tag.api.predefined.CommonItemTags;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;

public final class ItemInputs {
    /**
     * Optional escape hatch. When absent the kind's default item is built.
     */
    public static final ItemInput<ItemCreator> FACTORY = ItemInput.optional(LibWoverSets.C, "factory",
                                                                            ItemCreator.class, ItemFactoryRef.CODEC
    );

    /** Optional; adds {@code CommonItemTags.COMPOSTABLE} plus the {@code DataComponents.COMPOSTABLE} component. */
    public static final ItemInput<CompostTier> COMPOSTABLE = ItemInput.optional(
            LibWoverSets.C,
            "compostable", CompostTier.class, WoverCodecs.enumOf(CompostTier.class)
    );

    private ItemInputs() {}

    static Item create(Item.Properties properties, ItemContext ctx) {
        // The factory receives the same properties object and context as the default path, so it
        // can read any other input of the item.
        return ctx.optional(FACTORY).map(f -> f.create(properties, ctx)).orElseGet(() -> new Item(properties));
    }

    static void resolveCompost(ItemContext ctx) {
        // The tag and the component are added together, so an item never gets only one of them
        // from this method.
        ctx.optional(COMPOSTABLE).ifPresent(tier -> {
            ctx.addTags(CommonItemTags.COMPOSTABLE);
            // The component is derived from the chosen tier and written onto the context's
            // properties.
            ctx.properties().component(DataComponents.COMPOSTABLE, tier.asCompostableComponent());
        });
    }

}
