// Stand-in for Minecraft (not served from Maven Central): a model file made from a parent model with its texture slots filled.
package net.minecraft.client.data.models.model;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Builds a model JSON from the parent, if any, and the texture of each slot the template names,
 * skipping slots the mapping lacks, then hands it to the output under its id and returns that id;
 * createWithSuffix derives the id from the block's registry key.
 */
public class ModelTemplate {
    private final Optional<Identifier> parent;
    private final Optional<String> suffix;
    private final List<TextureSlot> slots;

    public ModelTemplate(Optional<Identifier> parent, Optional<String> suffix, TextureSlot... slots) {
        this.parent = parent;
        this.suffix = suffix;
        this.slots = List.of(slots);
    }

    /** Writes the block's model block/<name><suffix> and gives its id. */
    public Identifier createWithSuffix(Block block, String suffix, TextureMapping textures, BiConsumer<Identifier, JsonElement> output) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block).withPrefix("block/").withSuffix(suffix + this.suffix.orElse(""));
        return create(id, textures, output);
    }

    public Identifier create(Identifier id, TextureMapping textures, BiConsumer<Identifier, JsonElement> output) {
        JsonObject json = new JsonObject();
        parent.ifPresent(p -> json.addProperty("parent", p.toString()));
        JsonObject texturesJson = new JsonObject();
        for (TextureSlot slot : slots) {
            if (textures.get(slot) != null) texturesJson.addProperty(slot.id(), textures.get(slot).texture().toString());
        }
        json.add("textures", texturesJson);
        output.accept(id, json);
        return id;
    }
}
