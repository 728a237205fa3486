// Stand-in for Minecraft (not served from Maven Central): the models a block state picks from (one, or a list to pick randomly).
package net.minecraft.client.data.models;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import net.minecraft.client.renderer.block.dispatch.Variant;

public record MultiVariant(List<Variant> variants) {
    public JsonElement toJson() {
        if (variants.size() == 1) return variants.getFirst().toJson();
        JsonArray json = new JsonArray();
        for (Variant variant : variants) json.add(variant.toJson());
        return json;
    }
}
