// Stand-in for Minecraft (not served from Maven Central): the texture each slot of a model gets.
package net.minecraft.client.data.models.model;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.resources.model.sprite.Material;

public class TextureMapping {
    private final Map<TextureSlot, Material> slots = new LinkedHashMap<>();

    public TextureMapping put(TextureSlot slot, Material material) {
        slots.put(slot, material);
        return this;
    }

    /** The item's own texture, item/<path>, as its first layer. */
    public static TextureMapping layer0(net.minecraft.world.item.Item item) {
        return layer0(net.minecraft.client.data.models.model.ModelLocationUtils.getModelLocation(item));
    }

    public static TextureMapping layer0(net.minecraft.resources.Identifier texture) {
        return new TextureMapping().put(TextureSlot.LAYER0, new Material(texture));
    }

    public Material get(TextureSlot slot) {
        return slots.get(slot);
    }
}
