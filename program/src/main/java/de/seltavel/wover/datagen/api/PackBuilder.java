package de.seltavel.wover.datagen.api;

import de.seltavel.wunderlib.core.api.ModCore;

import java.util.function.Function;

import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

/**
 * One data pack of a mod's data generation: the providers added to it run into the mod's output.
 * Without a pack it only joins the registry providers' bootstraps to their registries, before data
 * generation builds them.
 */
public final class PackBuilder {
    private final ModCore modCore;
    private final FabricDataGenerator.Pack pack;

    PackBuilder(ModCore modCore, FabricDataGenerator.Pack pack) {
        this.modCore = modCore;
        this.pack = pack;
    }

    public ModCore modCore() {
        return modCore;
    }

    /** Adds the provider built for this pack's mod. */
    public void addProvider(Function<ModCore, ? extends WoverDataProvider<?>> factory) {
        if (pack == null) return;
        WoverDataProvider<?> provider = factory.apply(modCore);
        pack.addProvider(provider::getProvider);
    }

    /** Adds a provider of data-pack registry content built for this pack's mod. */
    public void addRegistryProvider(Function<ModCore, ? extends WoverDataProvider<?>> factory) {
        if (pack == null) {
            if (factory.apply(modCore) instanceof WoverRegistryContentProvider<?> provider) provider.addBootstrap();
            return;
        }
        addProvider(factory);
    }
}
