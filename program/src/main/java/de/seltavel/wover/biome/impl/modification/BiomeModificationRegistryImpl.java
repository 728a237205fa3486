/*
 * Declares the data-pack registry of biome modifications and an event through which others add
 * entries when the registry bootstraps. initialize registers the registry with its codec and with
 * onBootstrap, which emits the event to each listener. apply then checks every loaded modification
 * against every biome. For each biome the predicate accepts, it rebuilds the generation settings
 * with the modification's features appended step by step and swaps them in through the accessor.
 * initialize has to run before registries load, since apply looks the registry up with
 * lookupOrThrow.
 */
package de.seltavel.wover.biome.impl.modification;

import de.seltavel.wover.biome.api.modification.BiomeModification;
import de.seltavel.wover.biome.api.modification.predicates.BiomePredicate;
import de.seltavel.wover.biome.mixin.BiomeAccessor;
import de.seltavel.wover.entrypoint.LibWoverBiome;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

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

    /**
     * Adds each loaded modification's features, step by step, to the biomes its predicate selects.
     * Runs once the data-pack registries are loaded, before any level generates.
     */
    @ApiStatus.Internal
    public static void apply(RegistryAccess registries) {
        Registry<Biome> biomes = registries.lookupOrThrow(Registries.BIOME);
        registries.lookupOrThrow(BIOME_MODIFICATION_REGISTRY).forEach(modification -> biomes.listElements().forEach(biome -> {
            // A rejected biome keeps its settings object unchanged; nothing is rebuilt.
            if (!modification.biomes().test(new BiomePredicate.Context(registries, biome.key(), biome))) return;
            // Read from the biome each time, so a later modification builds on the settings an
            // earlier one already replaced. The copy can be grown and changed without touching the
            // current settings.
            List<HolderSet<PlacedFeature>> steps = new ArrayList<>(biome.value().getGenerationSettings().features());
            // Example: a biome with 3 steps and a modification listing 5 gets steps 3 and 4 added
            // empty, then filled. Steps beyond the modification's list stay as they were.
            for (int step = 0; step < modification.features().size(); step++) {
                while (steps.size() <= step) steps.add(HolderSet.empty());
                // Existing features come first, the modification's after, with no duplicate
                // removal. The result is a direct set, so its contents are fixed at this point.
                steps.set(step, HolderSet.direct(Stream.concat(steps.get(step).stream(), modification.features().get(step).stream()).toList()));
            }
            ((BiomeAccessor) biome.value()).wover_setGenerationSettings(new BiomeGenerationSettings(steps));
        }));
    }

    private static void onBootstrap(BootstrapContext<BiomeModification> context) {
        // Every listener receives the same bootstrap context.
        BOOTSTRAP_BIOME_MODIFICATIONS.emit(c -> c.bootstrap(context));
    }
}
