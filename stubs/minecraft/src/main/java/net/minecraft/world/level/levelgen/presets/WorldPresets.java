// Stand-in for Minecraft (not served from Maven Central): the game's world presets; of them the normal world, which a new world takes.
// The stand-in's packs hold no minecraft:normal preset, so a new world has no dimensions from it and its levels are flat.
package net.minecraft.world.level.levelgen.presets;

import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPresets {
    public static final ResourceKey<WorldPreset> NORMAL = ResourceKey.create(Registries.WORLD_PRESET, Identifier.withDefaultNamespace("normal"));

    /** The dimensions a new world takes: those of the normal preset, none when the packs lack it. */
    public static WorldDimensions createNormalWorldDimensions(HolderLookup.Provider registries) {
        return registries.lookupOrThrow(Registries.WORLD_PRESET).get(NORMAL).map(preset -> preset.value().createWorldDimensions())
                .orElseGet(() -> new WorldDimensions(Map.of()));
    }
}
