/*
 * Registers wover's three placement modifier types in the built-in registry through static field
 * initializers. These run once, in declaration order, when the class is first initialized, which
 * ensureStaticInitialization sets off. Each field holds the codec that Registry.register returns,
 * so a placement modifier whose type names one of these ids decodes with that codec. The
 * registration has to happen while the built-in registries still accept entries.
 */
package de.seltavel.wover.feature.impl.placed.modifiers;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.entrypoint.LibWoverFeature;
import de.seltavel.wover.feature.api.placed.modifiers.DecoratedChunk;
import de.seltavel.wover.feature.api.placed.modifiers.FindListingBiome;
import de.seltavel.wover.feature.api.placed.modifiers.NotInStructure;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

import org.jetbrains.annotations.ApiStatus;

/**
 * The placement modifier types of wover, registered when this class is loaded.
 */
public class PlacementModifiersImpl {
    /**
     * Registers the decorated_chunk id in the LibWoverFeature namespace to the DecoratedChunk
     * codec.
     */
    public static final MapCodec<DecoratedChunk> DECORATED_CHUNK = Registry.register(
            BuiltInRegistries.PLACEMENT_MODIFIER_TYPE,
            LibWoverFeature.C.id("decorated_chunk"),
            DecoratedChunk.CODEC
    );
    /**
     * Registers find_listing_biome to the FindListingBiome codec.
     */
    public static final MapCodec<FindListingBiome> FIND_LISTING_BIOME = Registry.register(
            BuiltInRegistries.PLACEMENT_MODIFIER_TYPE,
            LibWoverFeature.C.id("find_listing_biome"),
            FindListingBiome.CODEC
    );
    /**
     * Registers not_in_structure to the NotInStructure codec.
     */
    public static final MapCodec<NotInStructure> NOT_IN_STRUCTURE = Registry.register(
            BuiltInRegistries.PLACEMENT_MODIFIER_TYPE,
            LibWoverFeature.C.id("not_in_structure"),
            NotInStructure.CODEC
    );

    /**
     * The empty body is enough: calling it loads the class, which runs the registrations above.
     */
    @ApiStatus.Internal
    public static void ensureStaticInitialization() {
    }
}
