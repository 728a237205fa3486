// Stand-in for the Fabric API (not served from Maven Central): the "fabric-datagen" entry point type.
package net.fabricmc.fabric.api.datagen.v1;

import net.minecraft.core.RegistrySetBuilder;

public interface DataGeneratorEntrypoint {
    /** Adds the mod's providers to packs of the generator. */
    void onInitializeDataGenerator(FabricDataGenerator generator);

    /** Adds the data-pack registries that data generation builds in code, before any provider runs. */
    default void buildRegistry(RegistrySetBuilder registryBuilder) {
    }
}
