/*
 * Collects the parts of a recipe through chained setters and writes them into a JsonObject in
 * build. The static factories fix the recipe type and category, and stonecutting and smelting add
 * their single ingredient right away. build picks the output shape from what was set: a pattern
 * with its key, a shapeless ingredient list, or one ingredient. Every material is checked and then
 * encoded through RecipeMaterial.CODEC.
 */
package de.seltavel.wover.recipe.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

/**
 * Builds the JSON of a crafting, stonecutting or smelting recipe from {@link RecipeMaterial}s.
 */
public final class RecipeBuilder {
    /** Takes the recipes of one data generation run, each under its id. */
    public interface Context {
        void recipe(Identifier id, JsonObject recipe);
    }

    private final String type;
    private final String category;
    private final List<String> pattern = new java.util.ArrayList<>();
    /**
     * LinkedHashMap keeps the symbols in the order they were defined; defining the same symbol
     * twice keeps the last material.
     */
    private final Map<Character, RecipeMaterial> key = new LinkedHashMap<>();
    private final List<RecipeMaterial> ingredients = new java.util.ArrayList<>();
    /**
     * An empty group, like an empty category, is left out of the JSON.
     */
    private String group = "";

    private RecipeBuilder(String type, String category) {
        this.type = type;
        this.category = category;
    }

    public static RecipeBuilder shaped(String category) {
        return new RecipeBuilder("minecraft:crafting_shaped", category);
    }

    public static RecipeBuilder shapeless(String category) {
        return new RecipeBuilder("minecraft:crafting_shapeless", category);
    }

    /** One ingredient turned into the result by a stonecutter. */
    public static RecipeBuilder stonecutting(RecipeMaterial ingredient) {
        return new RecipeBuilder("minecraft:stonecutting", "").requires(ingredient);
    }

    /** One ingredient smelted into the result. */
    public static RecipeBuilder smelting(String category, RecipeMaterial ingredient) {
        return new RecipeBuilder("minecraft:smelting", category).requires(ingredient);
    }

    public RecipeBuilder pattern(String... rows) {
        pattern.addAll(List.of(rows));
        return this;
    }

    public RecipeBuilder define(char symbol, RecipeMaterial material) {
        key.put(symbol, material);
        return this;
    }

    public RecipeBuilder requires(RecipeMaterial material) {
        ingredients.add(material);
        return this;
    }

    public RecipeBuilder group(String group) {
        this.group = group;
        return this;
    }

    /** The recipe giving {@code count} of {@code result}. */
    public JsonObject build(ItemLike result, int count) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        if (!category.isEmpty()) json.addProperty("category", category);
        if (!group.isEmpty()) json.addProperty("group", group);
        // Any pattern makes the output shaped, whatever the type, and ingredients added with
        // requires are then not written.
        if (!pattern.isEmpty()) {
            JsonArray rows = new JsonArray();
            pattern.forEach(rows::add);
            json.add("pattern", rows);
            JsonObject keys = new JsonObject();
            key.forEach((symbol, material) -> keys.add(String.valueOf(symbol), ingredient(material)));
            json.add("key", keys);
        } else if (type.equals("minecraft:crafting_shapeless")) {
            JsonArray list = new JsonArray();
            ingredients.forEach(material -> list.add(ingredient(material)));
            json.add("ingredients", list);
        } else {
            // Stonecutting and smelting write only their first ingredient; with none added,
            // getFirst throws NoSuchElementException.
            json.add("ingredient", ingredient(ingredients.getFirst()));
        }
        if (type.equals("minecraft:smelting")) {
            // Every smelting recipe gets the same values: 0.1 experience and 200 ticks of cooking.
            json.addProperty("experience", 0.1);
            json.addProperty("cookingtime", 200);
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", BuiltInRegistries.ITEM.getKey(result.asItem()).toString());
        // A count of 1 is omitted. For example, build(item, 4) writes the id and count 4, while
        // build(item, 1) writes only the id.
        if (count != 1) out.addProperty("count", count);
        json.add("result", out);
        return json;
    }

    private static JsonElement ingredient(RecipeMaterial material) {
        // An empty material stops the build here, with the material in the message, before any
        // encoding.
        if (!material.isValid()) throw new IllegalStateException("A recipe ingredient names nothing: " + material);
        // Encoding errors also become IllegalStateException, so any bad material fails the whole
        // build.
        return RecipeMaterial.CODEC.encodeStart(JsonOps.INSTANCE, material).getOrThrow(IllegalStateException::new);
    }
}
