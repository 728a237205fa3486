// Stand-in for Minecraft (not served from Maven Central): item model data generation: model files through modelOutput, the
// item definitions through itemModelOutput.
package net.minecraft.client.data.models;

import java.util.function.BiConsumer;

import com.google.gson.JsonElement;

import net.minecraft.client.data.models.model.ItemModelUtils;
import net.minecraft.client.data.models.model.ModelLocationUtils;
import net.minecraft.client.data.models.model.ModelTemplate;
import net.minecraft.client.data.models.model.ModelTemplates;
import net.minecraft.client.data.models.model.TextureMapping;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public class ItemModelGenerators {
    public final ItemModelOutput itemModelOutput;
    public final BiConsumer<Identifier, JsonElement> modelOutput;

    public ItemModelGenerators(ItemModelOutput itemModelOutput, BiConsumer<Identifier, JsonElement> modelOutput) {
        this.itemModelOutput = itemModelOutput;
        this.modelOutput = modelOutput;
    }

    /** The item's own texture on the template: its model, then its definition. */
    public void generateFlatItem(Item item, ModelTemplate template) {
        itemModelOutput.accept(item, ItemModelUtils.plainModel(createFlatItemModel(item, template)));
    }

    public Identifier createFlatItemModel(Item item, ModelTemplate template) {
        return template.create(ModelLocationUtils.getModelLocation(item), TextureMapping.layer0(item), modelOutput);
    }

    /** A model item/<path><suffix> with the texture item/<path><suffix>. */
    public Identifier createFlatItemModel(Item item, String suffix, ModelTemplate template) {
        Identifier id = ModelLocationUtils.getModelLocation(item, suffix);
        return template.create(id, TextureMapping.layer0(id), modelOutput);
    }

    public void generateBooleanDispatch(Item item, ConditionalItemModelProperty property, ItemModel.Unbaked onTrue, ItemModel.Unbaked onFalse) {
        itemModelOutput.accept(item, ItemModelUtils.conditional(property, onTrue, onFalse));
    }

    /** A spear: its flat model in the hand's pose. */
    public void generateSpear(Item item) {
        itemModelOutput.accept(item, ItemModelUtils.plainModel(createFlatItemModel(item, ModelTemplates.FLAT_HANDHELD_ITEM)));
    }
}
