/*
 * Saves one JSON object for the mod whose `items` array holds the identifier of each entry
 * `ItemRegistry.forMod` returns, in the order they are iterated. The file goes to the path
 * `RegistrationOrder.path` gives for the namespace, and the registries future is not used.
 */
package de.seltavel.wover.datagen.api.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.WoverDataProvider;
import de.seltavel.wover.item.api.ItemRegistry;
import de.seltavel.wover.item.impl.classify.RegistrationOrder;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the order in which the items of a mod were registered. See {@link RegistrationOrder}.
 */
public class WoverRegistrationOrderProvider implements WoverDataProvider<DataProvider> {
    protected final ModCore modCore;

    public WoverRegistrationOrderProvider(ModCore modCore) {
        this.modCore = modCore;
    }

    @Override
    public DataProvider getProvider(
            FabricPackOutput output,
            CompletableFuture<HolderLookup.Provider> registriesFuture
    ) {
        // A new anonymous provider is returned per call; it reads `modCore` and `output` when run.
        return new DataProvider() {
            @Override
            public @NotNull CompletableFuture<?> run(@NotNull CachedOutput writer) {
                final JsonArray items = new JsonArray();
                // The array order is the iteration order of `allEntries`, which is what the
                // written file records.
                ItemRegistry.forMod(modCore).allEntries().forEach(e -> {
                    items.add(e.getKey().identifier().toString());
                });

                final JsonObject root = new JsonObject();
                root.add("items", items);

                return DataProvider.saveStable(
                        writer,
                        root,
                        output.getOutputFolder().resolve(RegistrationOrder.path(modCore.namespace))
                );
            }

            @Override
            public @NotNull String getName() {
                // Includes the namespace so each mod's provider has its own name.
                return "Wover Registration Order (" + modCore.namespace + ")";
            }
        };
    }
}
