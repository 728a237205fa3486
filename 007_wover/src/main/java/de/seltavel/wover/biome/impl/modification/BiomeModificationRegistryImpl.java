package de.seltavel.wover.biome.impl.modification;

import de.seltavel.wover.biome.api.modification.BiomeModification;
import de.seltavel.wover.entrypoint.LibWoverBiome;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.core.Registry;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * The datapack registry of {@link BiomeModification}s.
 */
public class BiomeModificationRegistryImpl {
    public static final ResourceKey<Registry<BiomeModification>> BIOME_MODIFICATION_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverBiome.C.id("wover/biome_modification"));
    public static final EventImpl<OnBootstrapRegistry<BiomeModification>> BOOTSTRAP_BIOME_MODIFICATIONS =
            new EventImpl<>("BOOTSTRAP_BIOME_MODIFICATIONS");

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // Both entrypoints call this, so repeated calls do nothing.
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(BIOME_MODIFICATION_REGISTRY, BiomeModification.CODEC,
                BiomeModificationRegistryImpl::onBootstrap);
    }

    private static void onBootstrap(BootstrapContext<BiomeModification> context) {
        BOOTSTRAP_BIOME_MODIFICATIONS.emit(c -> c.bootstrap(context));
    }
}
