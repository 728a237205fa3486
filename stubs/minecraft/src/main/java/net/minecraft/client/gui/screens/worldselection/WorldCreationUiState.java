// Stand-in for Minecraft (not served from Maven Central): the choices of the create-world screen: the world type (a world
// preset of the data packs, or none: the stand-in's flat world) and the world's settings, which follow the type and its editor.
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.jetbrains.annotations.Nullable;

public class WorldCreationUiState {
    private final List<WorldTypeEntry> normalPresetList = new ArrayList<>();
    private WorldCreationContext settings;
    private WorldTypeEntry worldType = new WorldTypeEntry(null);

    public WorldCreationUiState(WorldCreationContext settings) {
        this.settings = settings;
        normalPresetList.add(worldType);
        settings.worldgenLoadContext().lookup(Registries.WORLD_PRESET).ifPresent(presets -> presets.listElements()
                .sorted(Comparator.comparing(preset -> preset.key().identifier().toString()))
                .forEach(preset -> normalPresetList.add(new WorldTypeEntry(preset))));
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    public List<WorldTypeEntry> getNormalPresetList() {
        return normalPresetList;
    }

    public WorldTypeEntry getWorldType() {
        return worldType;
    }

    /** Picks the world type; the world gets the dimensions of its preset. */
    public void setWorldType(WorldTypeEntry worldType) {
        this.worldType = worldType;
        updateDimensions((registries, dimensions) -> new WorldDimensions(worldType.preset() == null ? Map.of() : worldType.preset().value().dimensions()));
    }

    /** The editor of the chosen preset, if it has one. */
    public @Nullable PresetEditor getPresetEditor() {
        Holder<WorldPreset> preset = worldType.preset();
        return preset == null ? null : PresetEditor.EDITORS.get(preset.unwrapKey());
    }

    public void updateDimensions(WorldCreationContext.DimensionsUpdater updater) {
        settings = settings.withDimensions(updater);
    }

    /** A world type: a world preset, or none. */
    public record WorldTypeEntry(@Nullable Holder<WorldPreset> preset) {
        public Component describePreset() {
            if (preset == null) return Component.translatable("generator.custom");
            var id = preset.unwrapKey().orElseThrow().identifier();
            return Component.translatable("generator." + id.getNamespace() + "." + id.getPath());
        }
    }
}
