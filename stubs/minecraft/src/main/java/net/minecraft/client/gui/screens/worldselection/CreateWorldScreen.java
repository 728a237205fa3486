// Stand-in for Minecraft (not served from Maven Central): the screen that creates a new world: its world type (cycled by its
// button), the type's editor where the preset has one ("Customize") and "Create New World", which creates the world
// "New World" of the saves folder through the world-open flows.
package net.minecraft.client.gui.screens.worldselection;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.jetbrains.annotations.Nullable;

/**
 * Unlike Minecraft's screen, this stub offers no world name, seed or game-mode choices: every
 * world is made with seed 0 in survival.
 */
public class CreateWorldScreen extends Screen {
    private static final String NEW_WORLD = "New World";
    private final @Nullable Screen lastScreen;
    private final WorldCreationUiState uiState;

    private CreateWorldScreen(@Nullable Screen lastScreen, WorldCreationContext context) {
        super(Component.translatable("selectWorld.create"));
        this.lastScreen = lastScreen;
        this.uiState = new WorldCreationUiState(context);
    }

    /** Opens the screen over the registries of the data packs that the client's worlds load. */
    public static void openFresh(Minecraft minecraft, @Nullable Screen lastScreen) {
        RegistryAccess.Frozen registries;
        try (var resources = new MultiPackResourceManager(PackType.SERVER_DATA, MinecraftServer.packs(
                net.minecraft.server.packs.repository.ServerPacksSource.createPackRepository(minecraft.getLevelSource().dataPacks(),
                        new net.minecraft.world.level.validation.DirectoryValidator(path -> false))))) {
            registries = RegistryDataLoader.load(resources, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        }
        minecraft.gui.setScreen(new CreateWorldScreen(lastScreen,
                new WorldCreationContext(new WorldOptions(0L, true, false), new WorldDimensions(Map.of()), registries)));
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    @Override
    protected void init() {
        List<WorldCreationUiState.WorldTypeEntry> types = uiState.getNormalPresetList();
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.mapType").append(": ").append(uiState.getWorldType().describePreset()), b -> {
            uiState.setWorldType(types.get((types.indexOf(uiState.getWorldType()) + 1) % types.size()));
            rebuildWidgets();
        }).bounds(width / 2 - 155, 60, 150, 20).build());
        PresetEditor editor = uiState.getPresetEditor();
        Button customize = addRenderableWidget(Button.builder(Component.translatable("selectWorld.customizeType"),
                b -> minecraft.gui.setScreen(editor.createEditScreen(this, uiState.getSettings()))).bounds(width / 2 + 5, 60, 150, 20).build());
        customize.active = editor != null;
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"), b -> onCreate())
                .bounds(width / 2 - 155, height - 28, 150, 20).build());
    }

    private void onCreate() {
        WorldCreationContext settings = uiState.getSettings();
        // Minecraft derives a free folder name from the typed world name; this stub always uses
        // "New World", whether or not that world already exists.
        minecraft.createWorldOpenFlows().createFreshLevel(NEW_WORLD, new LevelSettings(NEW_WORLD, GameType.SURVIVAL, false), settings.options(),
                registries -> settings.selectedDimensions(), this);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
