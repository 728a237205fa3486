package de.seltavel.wover.datagen.api;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/**
 * Writes the entries of one datapack registry that lie in a mod's namespace.
 * <p>
 * The subclass's {@link #bootstrap} joins the registry's bootstraps when data generation builds the
 * registries; the entries of the mod's namespace are then validated ({@link #validateContent}) and
 * written as {@code data/<namespace>/<registry path>/<path>.json}, encoded with the codec the
 * registry is loaded with.
 */
public abstract class WoverRegistryContentProvider<T> implements WoverDataProvider<DataProvider> {
    protected final ModCore modCore;
    protected final String title;
    protected final ResourceKey<Registry<T>> registryKey;

    protected WoverRegistryContentProvider(ModCore modCore, String title, ResourceKey<Registry<T>> registryKey) {
        this.modCore = modCore;
        this.title = title;
        this.registryKey = registryKey;
    }

    /** Registers this provider's entries. */
    protected abstract void bootstrap(BootstrapContext<T> context);

    /**
     * Checks the written entries against the built registries before anything is written; throws
     * to fail the data run. Checks nothing by default.
     */
    protected void validateContent(HolderLookup.Provider registries, List<ResourceKey<T>> content) {
    }

    /** Joins {@link #bootstrap} to the registry's bootstraps. */
    void addBootstrap() {
        DatapackRegistryBuilder.addBootstrap(registryKey, this::bootstrap);
    }

    @Override
    public DataProvider getProvider(FabricPackOutput output, CompletableFuture<HolderLookup.Provider> registriesFuture) {
        return new DataProvider() {
            @Override
            public CompletableFuture<?> run(CachedOutput cache) {
                return registriesFuture.thenCompose(registries -> write(output, cache, registries));
            }

            @Override
            public String getName() {
                return title;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private CompletableFuture<?> write(PackOutput output, CachedOutput cache, HolderLookup.Provider registries) {
        HolderLookup.RegistryLookup<T> lookup = registries.lookupOrThrow(registryKey);
        List<ResourceKey<T>> content = lookup.listElements()
                .map(Holder.Reference::key)
                .filter(key -> key.identifier().getNamespace().equals(modCore.namespace))
                .toList();
        validateContent(registries, content);
        Codec<T> codec = (Codec<T>) RegistryDataLoader.registries().stream()
                .filter(data -> data.key().equals(registryKey))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(registryKey.identifier() + " is no datapack registry"))
                .elementCodec();
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        PackOutput.PathProvider paths = output.createPathProvider(PackOutput.Target.DATA_PACK,
                Registries.elementsDirPath(registryKey));
        List<CompletableFuture<?>> writes = new ArrayList<>();
        for (ResourceKey<T> key : content) {
            JsonElement json = codec.encodeStart(ops, lookup.getOrThrow(key).value())
                    .getOrThrow(error -> new IllegalStateException(key.identifier() + ": " + error));
            writes.add(DataProvider.saveStable(cache, json, paths.json(key.identifier())));
        }
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }
}
