/*
 * Turns an item model's declared shape into a factory lambda taking a key, the item and a model
 * generator, which writes that item's model definitions when run. A null shape defers to the
 * model's own factory object. The shape-based factories hold no state except the material supplier
 * captured for FLAT_ITEM_FROM, which is read only when the factory runs.
 */
package de.seltavel.wover.item.impl.client.model;

import de.seltavel.wover.item.api.model.ItemModel;
import de.seltavel.wover.item.api.model.ItemModelFactory;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Translates the declared {@link ItemModel.Shape} of an {@link ItemModel}
 * into vanilla model-definition generation: flat item models for
 * {@link ItemModel.Shape#FLAT_ITEM} and {@link ItemModel.Shape#BOAT},
 * {@link net.minecraft.client.data.models.model.ModelTemplates#FLAT_HANDHELD_ITEM}
 * for {@link ItemModel.Shape#HANDHELD}, a flat model textured from another
 * item for {@link ItemModel.Shape#FLAT_ITEM_FROM}, a broken/normal dispatch
 * for {@link ItemModel.Shape#ELYTRA}, and
 * {@link net.minecraft.client.data.models.ItemModelGenerators#generateSpear}
 * for {@link ItemModel.Shape#SPEAR}.
 */
@Environment(EnvType.CLIENT)
public final class WoverItemModelFactories {
    /**
     * Private so the class only holds the static of method.
     */
    private WoverItemModelFactories() {
    }

    /**
     * Definition factory for the given {@link ItemModel}'s declared {@link
     * ItemModel#shape()}, falling back to {@link ItemModel#factory()} when
     * the shape is {@code null}.
     */
    public static ItemModelFactory of(ItemModel model) {
        ItemModel.Shape shape = model.shape();
        // The factory object is cast directly, so a value that is not an ItemModelFactory fails
        // here with a ClassCastException.
        if (shape == null) return (ItemModelFactory) model.factory();
        // With no default branch, this switch expression compiles only while every Shape constant
        // has a case, so a new shape needs a case here.
        return switch (shape) {
            case FLAT_ITEM -> (key, item, generator) -> generator.generateFlatItem(
                    item,
                    net.minecraft.client.data.models.model.ModelTemplates.FLAT_ITEM
            );
            case HANDHELD -> (key, item, generator) -> generator.generateFlatItem(
                    item,
                    net.minecraft.client.data.models.model.ModelTemplates.FLAT_HANDHELD_ITEM
            );
            // model.arg() must be a Supplier of Item for this shape; get() is deferred until
            // generation, so the material item only needs to exist by then.
            case FLAT_ITEM_FROM -> {
                @SuppressWarnings("unchecked")
                java.util.function.Supplier<net.minecraft.world.item.Item> material = (java.util.function.Supplier<net.minecraft.world.item.Item>) model.arg();
                yield (key, item, generator) -> {
                    // The model file sits at this item's own model location, but its layer0
                    // texture comes from the material item; the model is written to modelOutput
                    // and the item is then pointed at it.
                    var modelId = net.minecraft.client.data.models.model.ModelTemplates.FLAT_ITEM.create(
                            net.minecraft.client.data.models.model.ModelLocationUtils.getModelLocation(item),
                            net.minecraft.client.data.models.model.TextureMapping.layer0(material.get()),
                            generator.modelOutput
                    );
                    generator.itemModelOutput.accept(
                            item,
                            net.minecraft.client.data.models.model.ItemModelUtils.plainModel(modelId)
                    );
                };
            }
            // Boats get exactly the same output as FLAT_ITEM.
            case BOAT -> (key, item, generator) -> generator.generateFlatItem(
                    item,
                    net.minecraft.client.data.models.model.ModelTemplates.FLAT_ITEM
            );
            // Two flat models are created, the item's own and one with the "_broken" suffix; the
            // Broken condition selects the broken model when true and the normal one otherwise.
            case ELYTRA -> (key, elytra, generator) -> {
                var normal = net.minecraft.client.data.models.model.ItemModelUtils.plainModel(
                        generator.createFlatItemModel(
                                elytra,
                                net.minecraft.client.data.models.model.ModelTemplates.FLAT_ITEM
                        )
                );
                var broken = net.minecraft.client.data.models.model.ItemModelUtils.plainModel(
                        generator.createFlatItemModel(
                                elytra,
                                "_broken",
                                net.minecraft.client.data.models.model.ModelTemplates.FLAT_ITEM
                        )
                );
                generator.generateBooleanDispatch(
                        elytra,
                        new net.minecraft.client.renderer.item.properties.conditional.Broken(),
                        broken,
                        normal
                );
            };
            // Spear output comes entirely from the vanilla generator.
            case SPEAR -> (key, item, generator) -> generator.generateSpear(item);
        };
    }
}
