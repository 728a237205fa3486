package de.seltavel.wunderlib.loader.impl;

import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryEntrypoint;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.minecraft.core.RegistrySetBuilder;

/**
 * wunderlib's own entrypoint on Fabric. As the first "main" entrypoint it calls the
 * {@code wunder.datapack.registry} entrypoints, so every datapack registry is known before the
 * host loads the data packs; as a "fabric-datagen" entrypoint it hands the registries'
 * bootstraps to data generation.
 */
public final class WunderlibInitializer implements ModInitializer, DataGeneratorEntrypoint {
    @Override
    public void onInitialize() {
        for (DatapackRegistryEntrypoint e : Entrypoints.get("wunder.datapack.registry", DatapackRegistryEntrypoint.class)) {
            e.registerDatapackRegistries();
        }
    }

    @Override
    public void onInitializeDataGenerator(FabricDataGenerator generator) {
    }

    @Override
    public void buildRegistry(RegistrySetBuilder registryBuilder) {
        DatapackRegistryBuilder.buildRegistry(registryBuilder);
    }
}
