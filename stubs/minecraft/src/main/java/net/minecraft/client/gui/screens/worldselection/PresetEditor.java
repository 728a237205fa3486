// Stand-in for Minecraft (not served from Maven Central): the screen that customises a world preset, by preset; the game's own
// editors (flat and single-biome worlds) are not modelled, so there are none.
package net.minecraft.client.gui.screens.worldselection;

import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

@FunctionalInterface
public interface PresetEditor {
    Map<Optional<ResourceKey<WorldPreset>>, PresetEditor> EDITORS = Map.of();

    Screen createEditScreen(CreateWorldScreen parent, WorldCreationContext context);
}
