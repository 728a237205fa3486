// Stand-in for Minecraft (not served from Maven Central): the data packs' recipes (data/<namespace>/recipe/<path>.json),
// read with Recipe.CODEC when the server loads its data; a lookup takes the first matching recipe in id order.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private static final FileToIdConverter FILES = FileToIdConverter.json("recipe");
    private List<RecipeHolder<?>> recipes = List.of();

    /** Reads every recipe file; one that does not decode is logged and left out, as the game does. */
    public void load(ResourceManager manager) {
        Map<Identifier, RecipeHolder<?>> byId = new TreeMap<>();
        FILES.listMatchingResources(manager).forEach((file, resource) -> {
            Identifier id = FILES.fileToId(file);
            try (Reader reader = resource.openAsReader()) {
                Recipe.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader))
                        .ifSuccess(recipe -> byId.put(id, new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe)))
                        .ifError(error -> LOGGER.error("Parsing error loading recipe {}: {}", id, error.message()));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Parsing error loading recipe {}", id, e);
            }
        });
        recipes = List.copyOf(byId.values());
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes;
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> holder : recipes) {
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) holder);
        }
        return Optional.empty();
    }
}
