package de.seltavel.wover.biome.impl.modification.predicates;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.biome.api.modification.predicates.BiomePredicate;
import de.seltavel.wover.biome.api.modification.predicates.BiomesPredicate;
import de.seltavel.wover.entrypoint.LibWoverBiome;
import de.seltavel.wunderlib.core.api.registry.BuiltInRegistryManager;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * The registry of the codecs of the {@link BiomePredicate} types, by the name written as "type".
 */
public class BiomePredicateRegistryImpl {
    public static final ResourceKey<Registry<MapCodec<? extends BiomePredicate>>> BIOME_PREDICATE_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(Identifier.fromNamespaceAndPath("wover", "wover/biome_predicates"));

    public static final Registry<MapCodec<? extends BiomePredicate>> BIOME_PREDICATES =
            BuiltInRegistryManager.createRegistry(BIOME_PREDICATE_REGISTRY, registry -> registry);

    private static boolean didInit = false;

    /** Loads the class, which creates the registry, and registers the predicate types. */
    @ApiStatus.Internal
    public static void initialize() {
        if (didInit) return;
        didInit = true;
        Registry.register(BIOME_PREDICATES, LibWoverBiome.C.id("biomes"), BiomesPredicate.CODEC);
    }
}
