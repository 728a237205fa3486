// Stand-in for Minecraft (not served from Maven Central): item model definitions.
package net.minecraft.client.data.models.model;

import com.google.gson.JsonObject;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.resources.Identifier;

public final class ItemModelUtils {
    private ItemModelUtils() {
    }

    /** The item shows the model as it is. */
    public static ItemModel.Unbaked plainModel(Identifier model) {
        return () -> {
            JsonObject json = new JsonObject();
            json.addProperty("type", "minecraft:model");
            json.addProperty("model", model.toString());
            return json;
        };
    }

    /** The item shows {@code onTrue} while the property holds, else {@code onFalse}. */
    public static ItemModel.Unbaked conditional(ConditionalItemModelProperty property, ItemModel.Unbaked onTrue, ItemModel.Unbaked onFalse) {
        return () -> {
            JsonObject json = new JsonObject();
            json.addProperty("type", "minecraft:condition");
            json.addProperty("property", property.type());
            json.add("on_true", onTrue.toJson());
            json.add("on_false", onFalse.toJson());
            return json;
        };
    }
}
