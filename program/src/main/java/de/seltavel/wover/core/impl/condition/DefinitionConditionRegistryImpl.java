/*
 * Creates the built-in registry that maps condition ids to their codecs and fills it with the
 * library's seven condition types. Extra types are added through `register`. The same bootstrap
 * routine is given to the registry manager as a callback and is also run once directly, and a
 * guard makes the later runs harmless.
 */
package de.seltavel.wover.core.impl.condition;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.core.api.condition.DefinitionCondition;
import de.seltavel.wunderlib.core.api.registry.BuiltInRegistryManager;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverCore;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DefinitionConditionRegistryImpl {
    public static final ResourceKey<Registry<MapCodec<? extends DefinitionCondition>>> DEFINITION_CONDITION_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverCore.C.id("wover/definition_conditions"));
    /**
     * Initialised after `DEFINITION_CONDITION_REGISTRY` because static fields run in order, and
     * `createRegistry` needs that key.
     */
    public static final Registry<MapCodec<? extends DefinitionCondition>> CONDITIONS = createRegistry();

    private static Registry<MapCodec<? extends DefinitionCondition>> createRegistry() {
        Registry<MapCodec<? extends DefinitionCondition>> registry = BuiltInRegistryManager.createRegistry(
                DEFINITION_CONDITION_REGISTRY,
                DefinitionConditionRegistryImpl::onBootstrap
        );
        // Runs the bootstrap right away, so the built-in codecs are present as soon as
        // `CONDITIONS` is assigned, whether or not the manager also calls it.
        onBootstrap(registry);
        return registry;
    }

    /**
     * Adds a condition codec to `CONDITIONS` under `location` and returns the codec.
     */
    public static MapCodec<? extends DefinitionCondition> register(
            Identifier location, MapCodec<? extends DefinitionCondition> condition
    ) {
        return Registry.register(DefinitionConditionRegistryImpl.CONDITIONS, location, condition);
    }

    private static MapCodec<? extends DefinitionCondition> onBootstrap(Registry<MapCodec<? extends DefinitionCondition>> registry) {
        final Identifier alwaysLocation = LibWoverCore.C.id("always");
        // `always` is registered last, so finding it means every built-in is already in. The
        // existing codec is returned instead of registering all of them again.
        if (registry.containsKey(alwaysLocation)) return registry.get(alwaysLocation).orElseThrow().value();

        Registry.register(registry, LibWoverCore.C.id("all_of"), AllOf.CODEC);
        Registry.register(registry, LibWoverCore.C.id("any_of"), AnyOf.CODEC);
        Registry.register(registry, LibWoverCore.C.id("not"), Not.CODEC);
        Registry.register(registry, LibWoverCore.C.id("mods_loaded"), ModsLoaded.CODEC);
        Registry.register(registry, LibWoverCore.C.id("config"), ConfigIs.CODEC);
        Registry.register(registry, LibWoverCore.C.id("dev_environment"), DevEnvironment.CODEC);

        // Registered last so that its presence can serve as the guard above.
        return Registry.register(registry, alwaysLocation, Always.CODEC);
    }
}
