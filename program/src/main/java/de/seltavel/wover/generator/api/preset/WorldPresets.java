/*
 * Holds the resource key of the world generator module's world preset; it only names the preset in
 * the world preset registry.
 */
package de.seltavel.wover.generator.api.preset;

import de.seltavel.wover.entrypoint.LibWoverWorldGenerator;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * The world presets of the world generator module.
 */
public final class WorldPresets {
    /**
     * The key is made up of the world preset registry and the id wover_world in
     * LibWoverWorldGenerator's namespace.
     */
    public static final ResourceKey<WorldPreset> WOVER_WORLD =
            ResourceKey.create(Registries.WORLD_PRESET, LibWoverWorldGenerator.C.id("wover_world"));

    private WorldPresets() {
    }
}
