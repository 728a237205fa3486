// Stand-in for Minecraft (not served from Maven Central): the client's flows that create or open a singleplayer world of the
// saves folder: each starts the world's integrated server on its data packs and joins it (Minecraft.doWorldLoad); a server
// that fails to start is logged, the world's folder access is closed and the client goes back.
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.serialization.Dynamic;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldOpenFlows {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorldOpenFlows.class);
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /**
     * Creates the world {@code levelId} with the dimensions that {@code dimensionsGetter} makes of the loaded registries and
     * joins it; when its server does not start, back to {@code parentScreen}.
     */
    public void createFreshLevel(String levelId, LevelSettings levelSettings, WorldOptions worldOptions,
                                 Function<RegistryAccess, WorldDimensions> dimensionsGetter, Screen parentScreen) {
        LevelStorageSource.LevelStorageAccess access = levelSource.createAccess(levelId);
        MinecraftServer server = new MinecraftServer(access.getLevelPath(LevelResource.ROOT), levelSource.dataPacks(), dimensionsGetter);
        try {
            server.startServer();
        } catch (Exception error) {
            LOGGER.warn("Failed to load datapacks, can't proceed with server load", error);
            access.safeClose();
            minecraft.gui.setScreen(parentScreen);
            return;
        }
        minecraft.doWorldLoad(access, server);
    }

    /** Opens the saved world {@code levelId} and joins it; when its server does not start, {@code onCancel} runs. */
    public void openWorld(String levelId, Runnable onCancel) {
        LevelStorageSource.LevelStorageAccess access = levelSource.createAccess(levelId);
        openWorldLoadLevelStem(access, access.getDataTag(), false, onCancel);
    }

    private void openWorldLoadLevelStem(LevelStorageSource.LevelStorageAccess worldAccess, Dynamic<?> levelDataTag, boolean safeMode,
                                        Runnable onCancel) {
        MinecraftServer server = new MinecraftServer(worldAccess.getLevelPath(LevelResource.ROOT), levelSource.dataPacks());
        try {
            server.startServer();
        } catch (Exception error) {
            LOGGER.warn("Failed to load level data or datapacks, can't proceed with server load", error);
            worldAccess.safeClose();
            onCancel.run();
            return;
        }
        minecraft.doWorldLoad(worldAccess, server);
    }
}
