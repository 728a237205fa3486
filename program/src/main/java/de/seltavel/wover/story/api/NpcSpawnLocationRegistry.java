/*
 * Public access to the registry of spawn-location codecs held by NpcSpawnLocationRegistryImpl.
 * NpcSpawnLocation.CODEC dispatches on its "type" field through this registry.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.story.impl.NpcSpawnLocationRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Registration of custom NPC spawn locations, used by {@link NpcSpawnLocation#CODEC}. */
public class NpcSpawnLocationRegistry {
    public static final ResourceKey<Registry<MapCodec<? extends NpcSpawnLocation>>> SPAWN_LOCATION_REGISTRY =
            NpcSpawnLocationRegistryImpl.SPAWN_LOCATION_REGISTRY;

    public static final Registry<MapCodec<? extends NpcSpawnLocation>> SPAWN_LOCATIONS =
            NpcSpawnLocationRegistryImpl.SPAWN_LOCATIONS;

    /**
     * Puts the codec into SPAWN_LOCATIONS under the given identifier, which data then names as
     * "type"; returns what the impl returns.
     */
    public static MapCodec<? extends NpcSpawnLocation> register(
            Identifier location,
            MapCodec<? extends NpcSpawnLocation> codec
    ) {
        return NpcSpawnLocationRegistryImpl.register(SPAWN_LOCATIONS, location, codec);
    }

    private NpcSpawnLocationRegistry() {
    }
}
