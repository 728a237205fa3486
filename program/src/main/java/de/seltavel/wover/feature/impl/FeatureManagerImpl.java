/*
 * Registers wover's feature types and one tree decorator type in the game's built-in registries
 * through static field initializers. These run once, in declaration order, when the class is first
 * initialized. Registry.register returns the registered value, so each field holds the exact codec
 * or type object that the registry now maps to its id. ensureStaticInitialization exists only to
 * set this off, and it has to be called while the built-in registries still accept new entries.
 */
package de.seltavel.wover.feature.impl;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.entrypoint.LibWoverFeature;
import de.seltavel.wover.feature.api.features.HoldFallingFeature;
import de.seltavel.wover.feature.api.features.ReplaceFluidFeature;
import de.seltavel.wover.feature.api.features.SdfFeature;
import de.seltavel.wover.feature.api.features.SealLeaksFeature;
import de.seltavel.wover.feature.api.trees.PruneLeavesDecorator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType;

import org.jetbrains.annotations.ApiStatus;

/**
 * The feature types and tree decorator types of wover, registered when this class is loaded.
 */
public class FeatureManagerImpl {
    /**
     * Feature types are registered by their MapCodec itself, under an id in the LibWoverFeature
     * namespace, so a configured feature whose type is that id decodes with this codec.
     */
    public static final MapCodec<HoldFallingFeature> HOLD_FALLING = Registry.register(
            BuiltInRegistries.FEATURE_TYPE,
            LibWoverFeature.C.id("hold_falling"),
            HoldFallingFeature.CODEC
    );
    /**
     * Same pattern: the id replace_fluid maps to the fluid replacement feature's codec.
     */
    public static final MapCodec<ReplaceFluidFeature> REPLACE_FLUID = Registry.register(
            BuiltInRegistries.FEATURE_TYPE,
            LibWoverFeature.C.id("replace_fluid"),
            ReplaceFluidFeature.CODEC
    );
    /**
     * Same pattern for seal_leaks; the field is the codec the registry returns.
     */
    public static final MapCodec<SealLeaksFeature> SEAL_LEAKS = Registry.register(
            BuiltInRegistries.FEATURE_TYPE,
            LibWoverFeature.C.id("seal_leaks"),
            SealLeaksFeature.CODEC
    );
    /** Named as the feature names itself in its messages. */
    public static final MapCodec<SdfFeature> SDF = Registry.register(
            BuiltInRegistries.FEATURE_TYPE,
            LibWoverFeature.C.id("sdf_feature"),
            SdfFeature.CODEC
    );
    /**
     * Unlike the features above, the decorator codec is wrapped in a new TreeDecoratorType, and
     * that wrapper is both the registered value and the field's value.
     */
    public static final TreeDecoratorType<PruneLeavesDecorator> PRUNE_LEAVES = Registry.register(
            BuiltInRegistries.TREE_DECORATOR_TYPE,
            LibWoverFeature.C.id("prune_leaves"),
            new TreeDecoratorType<>(PruneLeavesDecorator.CODEC)
    );

    /**
     * The empty body is enough: calling it loads the class, which runs the registrations above.
     */
    @ApiStatus.Internal
    public static void ensureStaticInitialization() {
    }
}
