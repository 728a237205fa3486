package de.seltavel.wover.datagen.api;

import de.seltavel.wover.datagen.api.provider.WoverDefinitionsProvider;
import de.seltavel.wover.datagen.api.provider.WoverRegistrationOrderProvider;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.minecraft.core.RegistrySetBuilder;

/**
 * The data generation entry point of a mod built on wover. Its pack gets every provider registered with
 * {@link #registerAutoProvider}, the mod's definitions and registration order, then the mod's own providers from
 * {@link #onInitializeProviders}.
 */
public abstract class WoverDataGenEntryPoint implements DataGeneratorEntrypoint {
    private static final List<Function<ModCore, ? extends WoverDataProvider<?>>> AUTO_PROVIDERS = new ArrayList<>();

    /** Registers a provider that the data generation of every wover mod runs for that mod. */
    public static synchronized void registerAutoProvider(Function<ModCore, ? extends WoverDataProvider<?>> factory) {
        AUTO_PROVIDERS.add(factory);
    }

    /** The mod whose data this entry point generates. */
    protected abstract ModCore modCore();

    /** Adds the mod's own providers to its pack. */
    protected void onInitializeProviders(PackBuilder globalPack) {
    }

    /** The registry providers' bootstraps join their registries before data generation builds them. */
    @Override
    public void buildRegistry(RegistrySetBuilder registryBuilder) {
        onInitializeProviders(new PackBuilder(modCore(), null));
    }

    @Override
    public void onInitializeDataGenerator(FabricDataGenerator generator) {
        PackBuilder pack = new PackBuilder(modCore(), generator.createPack());
        List<Function<ModCore, ? extends WoverDataProvider<?>>> auto;
        synchronized (WoverDataGenEntryPoint.class) {
            auto = List.copyOf(AUTO_PROVIDERS);
        }
        auto.forEach(pack::addProvider);
        pack.addProvider(WoverDefinitionsProvider::new);
        pack.addProvider(WoverRegistrationOrderProvider::new);
        onInitializeProviders(pack);
    }
}
