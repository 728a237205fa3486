package de.seltavel.wover.biome.api.modification.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.biome.impl.modification.predicates.BiomePredicateRegistryImpl;

import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;

/**
 * A test on a biome. Predicates are written as a map whose "type" names a codec of the biome
 * predicate registry.
 */
public interface BiomePredicate {
    Codec<BiomePredicate> CODEC = BiomePredicateRegistryImpl.BIOME_PREDICATES
            .byNameCodec()
            .dispatch("type", BiomePredicate::codec, Function.identity());

    MapCodec<? extends BiomePredicate> codec();

    boolean test(Context context);

    /**
     * The biome under test and the registries it is looked up in.
     */
    record Context(RegistryAccess registries, ResourceKey<Biome> key, Holder<Biome> biome) {
        /** The context of a registered biome, or {@code null} when the biome is not registered. */
        @Nullable
        public static Context of(RegistryAccess registries, ResourceKey<Biome> key) {
            return registries.lookupOrThrow(Registries.BIOME).get(key)
                    .map(holder -> new Context(registries, key, holder))
                    .orElse(null);
        }
    }
}
