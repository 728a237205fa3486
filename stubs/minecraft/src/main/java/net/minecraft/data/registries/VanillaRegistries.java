// Stand-in for Minecraft (not served from Maven Central): the registries of a world built in code: the stand-in's built-in registries.
package net.minecraft.data.registries;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.core.registries.BuiltInRegistries;

public final class VanillaRegistries {
    private VanillaRegistries() {
    }

    public static HolderLookup.Provider createWorldLookup() {
        return new RegistrySetBuilder().build(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
    }
}
