/*
 * Builds a built-in registry that maps identifiers to the codecs of spawn location types, and
 * fills it with three codecs: near_player, nearest_structure and poi. The same onBootstrap fill
 * runs from three places: the createRegistry callback, the static initializer and initialize().
 * The poi check at the start of onBootstrap turns every repeated run into a lookup. register is a
 * thin pass-through to Registry.register.
 */
package de.seltavel.wover.story.impl;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.core.api.registry.BuiltInRegistryManager;
import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcSpawnLocation;
import de.seltavel.wover.story.impl.spawn.NearPlayerLocation;
import de.seltavel.wover.story.impl.spawn.NearestStructureLocation;
import de.seltavel.wover.story.impl.spawn.PoiLocation;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class NpcSpawnLocationRegistryImpl {
    public static final ResourceKey<Registry<MapCodec<? extends NpcSpawnLocation>>> SPAWN_LOCATION_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(
                    LibWoverStory.C.id("npc_spawn_location")
            );
    /// Built-in registry of the codecs for the spawn location types.
    public static final Registry<MapCodec<? extends NpcSpawnLocation>> SPAWN_LOCATIONS = BuiltInRegistryManager.createRegistry(
            SPAWN_LOCATION_REGISTRY,
            NpcSpawnLocationRegistryImpl::onBootstrap
    );

    static {
        // Fills the registry as soon as the class loads, so its codecs are present before
        // initialize() is called.
        onBootstrap(SPAWN_LOCATIONS);
    }

    public static MapCodec<? extends NpcSpawnLocation> register(
            Registry<MapCodec<? extends NpcSpawnLocation>> registry, Identifier location,
            MapCodec<? extends NpcSpawnLocation> codec
    ) {
        return Registry.register(
                registry,
                location,
                codec
        );
    }

    @ApiStatus.Internal
    public static void initialize() {
        onBootstrap(SPAWN_LOCATIONS);
    }

    /**
     * Returns the poi codec, whether it was just registered or was already present.
     */
    private static MapCodec<? extends NpcSpawnLocation> onBootstrap(Registry<MapCodec<? extends NpcSpawnLocation>> registry) {
        var poi = LibWoverStory.C.id("poi");
        // poi is registered last, so finding it means an earlier run finished and registering
        // again is skipped.
        if (registry.containsKey(poi)) return registry.get(poi).orElseThrow().value();

        register(registry, LibWoverStory.C.id("near_player"), NearPlayerLocation.CODEC);
        register(registry, LibWoverStory.C.id("nearest_structure"), NearestStructureLocation.CODEC);
        return register(registry, poi, PoiLocation.CODEC);
    }
}
