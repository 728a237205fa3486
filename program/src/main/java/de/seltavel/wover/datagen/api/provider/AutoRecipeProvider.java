/*
 * Collects one mod's recipes in memory on each data run and then writes each one as JSON in the
 * recipe folder of the data pack. Blocks are walked first: each registered block whose
 * classification trait supplies a recipe adds it. Items follow, each adding the recipe of its
 * ItemRecipeFactory output. Both go through one context that rejects a repeated id. Saves start
 * only after every recipe is collected, and the returned future completes once all saves have
 * finished. The registries future is never used.
 */
package de.seltavel.wover.datagen.api.provider;

import com.google.gson.JsonObject;

import de.seltavel.wover.block.api.BlockRegistry;
import de.seltavel.wover.block.impl.classify.ClassifiedBlocks;
import de.seltavel.wover.block.impl.classify.ClassifiedRecipeSource;
import de.seltavel.wover.datagen.api.WoverAutoProvider;
import de.seltavel.wover.datagen.api.WoverDataProvider;
import de.seltavel.wover.item.api.ItemRegistry;
import de.seltavel.wover.item.impl.ItemOutputs;
import de.seltavel.wover.recipe.api.ItemRecipeFactory;
import de.seltavel.wover.recipe.api.RecipeBuilder;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the recipes of a mod into {@code data/<namespace>/recipe/<path>.json}: those of its blocks that carry a
 * {@link ClassifiedRecipeSource} (the recipe trait of their kind) and those of its items that were given an
 * {@link ItemRecipeFactory} output. Two recipes under one id make the run fail.
 */
public class AutoRecipeProvider implements WoverDataProvider<DataProvider>, WoverAutoProvider {
    protected final ModCore modCore;

    public AutoRecipeProvider(ModCore modCore) {
        this.modCore = modCore;
    }

    @Override
    public DataProvider getProvider(FabricPackOutput output, CompletableFuture<HolderLookup.Provider> registriesFuture) {
        // Built once for each getProvider call and shared by every run; paths.json maps an id such
        // as ns:oak_slab to data/ns/recipe/oak_slab.json.
        PackOutput.PathProvider paths = output.createPathProvider(PackOutput.Target.DATA_PACK, "recipe");
        return new DataProvider() {
            @Override
            public @NotNull CompletableFuture<?> run(@NotNull CachedOutput writer) {
                // A fresh map on each run, so a rerun never sees earlier recipes; insertion order
                // means block recipes are saved before item recipes.
                Map<Identifier, JsonObject> recipes = new LinkedHashMap<>();
                // putIfAbsent returns the earlier recipe when the id is taken, and the throw ends
                // run before any file is saved, because saving starts only after both registries
                // have been walked.
                RecipeBuilder.Context context = (id, recipe) -> {
                    if (recipes.putIfAbsent(id, recipe) != null) {
                        throw new IllegalStateException("Two recipes of " + modCore.namespace + " have the id " + id);
                    }
                };
                // flatMap is needed because a block may carry the trait while its recipe() is
                // empty; such a block adds nothing.
                BlockRegistry.forMod(modCore).allEntries().forEach(b -> ClassifiedBlocks
                        .findTrait(b.getValue(), ClassifiedRecipeSource.class)
                        .flatMap(ClassifiedRecipeSource::recipe)
                        .ifPresent(recipe -> recipe.buildRecipe(b.getKey(), b.getValue(), context)));
                ItemRegistry.forMod(modCore).allEntries().forEach(i -> ItemOutputs
                        .get(i.getValue(), ItemRecipeFactory.class)
                        .ifPresent(recipe -> recipe.buildRecipe(i.getKey(), i.getValue(), context)));
                // With no recipes, allOf receives an empty array and the future completes at once.
                return CompletableFuture.allOf(recipes.entrySet().stream()
                        .map(r -> DataProvider.saveStable(writer, r.getValue(), paths.json(r.getKey())))
                        .toArray(CompletableFuture[]::new));
            }

            @Override
            public @NotNull String getName() {
                // The namespace in the name sets this mod's recipe step apart from those of other
                // mods in the data generator's output.
                return "Wover Recipes (" + modCore.namespace + ")";
            }
        };
    }
}
