/*
 * Lists a button for each dimension of the world being created whose generator is a wover chunk
 * generator over a wover biome source, and for which the registry yields a settings page. Pressing
 * a button remembers the page under its dimension and shows it. When the page closes back to this
 * screen, init runs again, copies each remembered page's config into the dimensions of the
 * creation state, and then forgets those pages. Done returns to the create-world screen.
 */
package de.seltavel.wover.generator.impl.client;

import de.seltavel.wover.generator.api.client.biomesource.client.ClientBiomeSourceConfigScreenRegistry;
import de.seltavel.wover.generator.impl.biomesource.WoverBiomeSource;
import de.seltavel.wover.generator.impl.chunkgenerator.WoverChunkGeneratorImpl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

/**
 * The editor of the wover world preset: a button for each dimension whose wover biome source has a
 * settings page ({@link ClientBiomeSourceConfigScreenRegistry}). The settings a page is left with
 * become that dimension's biome source in the world being created.
 */
@Environment(EnvType.CLIENT)
public final class WoverWorldPresetEditor extends Screen {
    private final CreateWorldScreen parent;
    /**
     * Pages opened since the last init, keyed by dimension; init empties this map once their
     * settings are applied, so each page is applied only once.
     */
    private final Map<ResourceKey<LevelStem>, BiomeSourceConfigPage> opened = new HashMap<>();

    public WoverWorldPresetEditor(CreateWorldScreen parent) {
        super(Component.translatable("generator.wover.wover_world"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Back from a page: its settings go into the world before the buttons are made again.
        WorldCreationUiState state = parent.getUiState();
        opened.forEach((dimension, page) -> state.updateDimensions((registries, dimensions) -> withConfig(dimensions, dimension, page.config())));
        opened.clear();
        int y = 40;
        for (var dimension : state.getSettings().selectedDimensions().dimensions().entrySet()) {
            if (!(dimension.getValue().generator() instanceof WoverChunkGeneratorImpl generator)
                    || !(generator.getBiomeSource() instanceof WoverBiomeSource source)) continue;
            Screen page = ClientBiomeSourceConfigScreenRegistry.create(source, this).orElse(null);
            // Pages that are not a BiomeSourceConfigPage are skipped, since only those expose
            // config() for reading the settings back.
            if (!(page instanceof BiomeSourceConfigPage settings)) continue;
            addRenderableWidget(Button.builder(page.getTitle(), b -> {
                opened.put(dimension.getKey(), settings);
                minecraft.gui.setScreen(page);
            }).bounds(width / 2 - Button.DEFAULT_WIDTH / 2, y, Button.DEFAULT_WIDTH, Button.DEFAULT_HEIGHT).build());
            // Buttons are stacked 24 pixels apart, starting at y 40, so the third one sits at 88.
            y += 24;
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 - Button.DEFAULT_WIDTH / 2, height - 28, Button.DEFAULT_WIDTH, Button.DEFAULT_HEIGHT).build());
    }

    private static WorldDimensions withConfig(WorldDimensions dimensions, ResourceKey<LevelStem> dimension, WoverBiomeSource.Config config) {
        // Copies into a LinkedHashMap so the dimension order is kept and the original
        // WorldDimensions stays unchanged.
        Map<ResourceKey<LevelStem>, LevelStem> changed = new LinkedHashMap<>(dimensions.dimensions());
        // init only records dimensions whose generator and source passed its instanceof checks,
        // and these casts rely on that.
        WoverChunkGeneratorImpl generator = (WoverChunkGeneratorImpl) changed.get(dimension).generator();
        changed.put(dimension, new LevelStem(generator.withBiomeSource(((WoverBiomeSource) generator.getBiomeSource()).withConfig(config))));
        return new WorldDimensions(changed);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
