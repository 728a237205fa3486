/*
 * Walks the registry entries of a mod, keeps those the filter accepts, and for each item with an
 * ItemModel recorded in ItemOutputs asks the factory obtained for that model to write its models
 * into the generator. Outputs must be recorded before bootstrapping runs; an item without a
 * recorded model is skipped without notice. A factory that throws is logged and the remaining
 * items are still processed.
 */
package de.seltavel.wover.item.api.model;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.entrypoint.LibWoverItem;
import de.seltavel.wover.item.api.ItemRegistry;
import de.seltavel.wover.item.impl.ItemOutputs;
import de.seltavel.wover.item.impl.client.model.WoverItemModelFactories;

import java.util.function.BiPredicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.data.models.ItemModelGenerators;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/**
 * Generates the recorded {@link ItemModel item models} of a mod through their {@link ItemModelFactory factories}.
 */
@Environment(EnvType.CLIENT)
public final class ItemModelBootstrap {
    private ItemModelBootstrap() {}

    public static void bootstrapModels(
            ModCore modCore,
            ItemModelGenerators generator
    ) {
        // The filter accepts every entry, so every item of the mod with a recorded model is
        // considered.
        bootstrapModels(modCore, generator, (k, i) -> true);
    }

    /** Produces the model of every item of the mod that passes {@code filter} and has a recorded {@link ItemModel}; failures are logged. */
    public static void bootstrapModels(
            ModCore modCore,
            ItemModelGenerators generator,
            BiPredicate<ResourceKey<Item>, Item> filter
    ) {
        // The filter sees both the registry key and the item instance. Only entries it accepts are
        // looked up in ItemOutputs.
        ItemRegistry.forMod(modCore)
                    .allEntries()
                    .filter(e -> filter.test(e.getKey(), e.getValue()))
                    .forEach(e -> ItemOutputs.get(e.getValue(), ItemModel.class)
                                             .ifPresent(model -> {
                                                 // The try sits inside the per-item lambda, so one
                                                 // failing factory costs only that item's model and
                                                 // the stream goes on. Only Exception is caught, so
                                                 // an Error still ends the whole run.
                                                 try {
                                                     WoverItemModelFactories.of(model)
                                                                            .provideItemModels(
                                                                                    e.getKey(),
                                                                                    e.getValue(),
                                                                                    generator
                                                                            );
                                                 } catch (Exception ex) {
                                                     LibWoverItem.C.LOG.error(
                                                             "Failed to build model for item: " + e.getKey(),
                                                             ex
                                                     );
                                                 }
                                             }));
    }

    /** Whether an {@link ItemModel} was recorded for the item. */
    public static boolean hasModel(Item item) {
        // Lookups are by item identity, so this holds only for the same instance the model was
        // recorded against.
        return ItemOutputs.get(item, ItemModel.class).isPresent();
    }
}
