// Stand-in for the Fabric API (not served from Maven Central): the data generation run. The host calls run() after the
// "main" entry points: the "fabric-datagen" entry points build the data-pack registries in code, then each adds its
// providers, which write their files into the output folder.
package net.fabricmc.fabric.impl.datagen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.core.registries.BuiltInRegistries;

public final class FabricDataGenHelper {
    public static final String ENTRYPOINT_KEY = "fabric-datagen";

    private FabricDataGenHelper() {
    }

    /** Runs every data generator into the folder; returns the names of the providers that ran. */
    public static List<String> run(Path outputFolder) {
        List<EntrypointContainer<DataGeneratorEntrypoint>> entrypoints =
                FabricLoader.getInstance().getEntrypointContainers(ENTRYPOINT_KEY, DataGeneratorEntrypoint.class);
        RegistrySetBuilder registryBuilder = new RegistrySetBuilder();
        entrypoints.forEach(e -> e.getEntrypoint().buildRegistry(registryBuilder));
        CompletableFuture<HolderLookup.Provider> registries = CompletableFuture.completedFuture(
                registryBuilder.build(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)));
        List<String> ran = new ArrayList<>();
        for (EntrypointContainer<DataGeneratorEntrypoint> e : entrypoints) {
            FabricDataGenerator generator = new FabricDataGenerator(
                    e.getProvider().getMetadata().getId(), outputFolder, registries);
            e.getEntrypoint().onInitializeDataGenerator(generator);
            ran.addAll(generator.run());
        }
        return ran;
    }
}
