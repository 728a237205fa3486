/*
 * Holds a built-in registry that stores the MapCodec of each spawn-location type under an id.
 * onBootstrap fills it with the near_player, nearest_structure and poi codecs; it runs when the
 * class loads and again from initialize, and its check for poi turns a repeat call into a lookup.
 */
package de.seltavel.wover.story.impl;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcSpawnLocation;
import de.seltavel.wover.story.impl.spawn.NearPlayerLocation;
import de.seltavel.wover.story.impl.spawn.NearestStructureLocation;
import de.seltavel.wover.story.impl.spawn.PoiLocation;
import de.seltavel.wunderlib.core.api.registry.BuiltInRegistryManager;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class NpcSpawnLocationRegistryImpl {
    public static final ResourceKey<Registry<MapCodec<? extends NpcSpawnLocation>>> SPAWN_LOCATION_REGISTRY = 
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("npc_spawn_location"));

    public static final Registry<MapCodec<? extends NpcSpawnLocation>> SPAWN_LOCATIONS = 
            BuiltInRegistryManager.createRegistry(SPAWN_LOCATION_REGISTRY, NpcSpawnLocationRegistryImpl::onBootstrap);

    // Register the built-in codecs as soon as the class is loaded.
    static {
        // Static initializers run in textual order, so SPAWN_LOCATIONS is already assigned when
        // this runs.
        onBootstrap(SPAWN_LOCATIONS);
    }

    public static MapCodec<? extends NpcSpawnLocation> register(
            Registry<MapCodec<? extends NpcSpawnLocation>> registry,
            Identifier location,
            MapCodec<? extends NpcSpawnLocation> codec
    ) {
        return Registry.register(registry, location, codec);
    }

    @ApiStatus.Internal
    public static void initialize() {
        onBootstrap(SPAWN_LOCATIONS);
    }

    private static MapCodec<? extends NpcSpawnLocation> onBootstrap(Registry<MapCodec<? extends NpcSpawnLocation>> registry) {
        Identifier last = LibWoverStory.C.id("poi");
        // poi is registered last, so finding it means this run is a repeat; the existing poi codec
        // is returned and nothing is registered twice.
        if (registry.containsKey(last)) {
            return registry.get(last).orElseThrow().value();
        }
        register(registry, LibWoverStory.C.id("near_player"), NearPlayerLocation.CODEC);
        register(registry, LibWoverStory.C.id("nearest_structure"), NearestStructureLocation.CODEC);
        // Both branches return the poi codec; on a first run it is the value Registry.register
        // gave back.
        return register(registry, last, PoiLocation.CODEC);
    }
}
