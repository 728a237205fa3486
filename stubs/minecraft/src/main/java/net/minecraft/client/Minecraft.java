// Stand-in for Minecraft (not served from Maven Central): the game client, without a window, renderer or sound. It keeps the
// state the client code reads (the open screen, the player and level, options, font) and runs in the integrated server's
// process: joinWorld places a player on that server and lets the client see its level; tick() and renderFrame() run what the
// real client runs each tick and frame (screen tick, the client tick listeners; the level's entities through their renderers,
// the level and HUD listeners and the screen's render pass, whose draw calls draw nothing); pressKey hands a key to the open
// screen or to the key mappings. Its worlds are folders of the game directory, opened or created through the world-open flows
// (WorldOpenFlows), each on the given data packs.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.UUID;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.standin.ClientHooks;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    /** The GUI size of a 1280 x 720 window at GUI scale 3. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static Minecraft instance;

    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final Options options = new Options();
    public LocalPlayer player;
    /** What the last frame's level listeners submitted. */
    public SubmitNodeCollector levelSubmits = new SubmitNodeCollector();
    public ClientLevel level;
    public HitResult hitResult;
    private final ResourceManager resourceManager;
    /** Checks the symbolic links of the resource pack folders; the stand-in allows none. */
    private final net.minecraft.world.level.validation.DirectoryValidator directoryValidator =
            new net.minecraft.world.level.validation.DirectoryValidator(path -> false);
    /** The resource packs beside the game's own (the class path's): the stand-in's client has no pack folder of its own. */
    private final net.minecraft.server.packs.repository.PackRepository resourcePackRepository;
    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();
    private final net.minecraft.client.renderer.texture.TextureManager textureManager = new net.minecraft.client.renderer.texture.TextureManager();
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    private final DeltaTracker deltaTracker = new DeltaTracker.DefaultValue(1.0F);
    private final net.minecraft.client.color.block.BlockColors blockColors;
    private final net.minecraft.client.renderer.item.ItemModelResolver itemModelResolver = new net.minecraft.client.renderer.item.ItemModelResolver();
    private final net.minecraft.client.resources.language.LanguageManager languageManager = new net.minecraft.client.resources.language.LanguageManager();
    private final net.minecraft.world.level.storage.LevelStorageSource levelSource;
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;
    private boolean paused;

    /**
     * A client of the game directory, whose worlds load the data-pack folders given (each a pack or a folder of packs). As in the
     * game, the game's content is bootstrapped first, and the host's start of the mods (Fabric: the client entry points) runs
     * before the registries freeze and the block colours are made.
     */
    public Minecraft(Path gameDirectory, java.util.List<Path> dataPacks, Runnable modsStart) {
        net.minecraft.server.Bootstrap.bootStrap();
        this.levelSource = new net.minecraft.world.level.storage.LevelStorageSource(gameDirectory, dataPacks);
        this.resourcePackRepository = new net.minecraft.server.packs.repository.PackRepository();
        resourcePackRepository.reload();
        java.util.List<net.minecraft.server.packs.PackResources> packs = new java.util.ArrayList<>(
                PathPackResources.fromClassPath(Minecraft.class.getClassLoader()));
        for (var pack : resourcePackRepository.getSelectedPacks()) pack.open().forEach(packs::add);
        this.resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs);
        instance = this;
        modsStart.run();
        net.minecraft.core.registries.BuiltInRegistries.freeze();
        this.blockColors = net.minecraft.client.color.block.BlockColors.createDefault();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public net.minecraft.client.resources.model.ModelManager getModelManager() {
        return modelManager;
    }

    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() {
        return textureManager;
    }

    public net.minecraft.client.sounds.SoundManager getSoundManager() {
        return soundManager;
    }

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public net.minecraft.client.color.block.BlockColors getBlockColors() {
        return blockColors;
    }

    public net.minecraft.client.renderer.item.ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public net.minecraft.world.level.storage.LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public net.minecraft.client.gui.screens.worldselection.WorldOpenFlows createWorldOpenFlows() {
        return new net.minecraft.client.gui.screens.worldselection.WorldOpenFlows(this, levelSource);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Shows the screen (the game's way to open a screen outside the GUI). */
    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
    }

    /** Loads the client's resources: the language, then every client reload listener reads them (the game does this once its mods are set up). */
    public void reloadResourcePacks() {
        languageManager.onResourceManagerReload(resourceManager);
        for (var listener : ClientHooks.RESOURCE_RELOAD) listener.reload(resourceManager);
    }

    /** The world's server has started (the world-open flows): the screen closes and the client joins it as "Player". */
    public void doWorldLoad(net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess access, MinecraftServer server) {
        gui.setScreen(null);
        joinWorld(server, "Player");
    }

    /**
     * Joins the integrated server as the client of a singleplayer world: the connection's configuration phase runs (the server
     * ticks its tasks, which exchange their payloads with the client's configuration receivers), then a player of the given name
     * is placed on the server and the client joins its level. A disconnect in the configuration phase ends the join.
     */
    public ServerPlayer joinWorld(MinecraftServer server, String name) {
        this.singleplayerServer = server;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        var configuration = new net.minecraft.server.network.ServerConfigurationPacketListenerImpl(new net.minecraft.server.players.NameAndId(id, name));
        configuration.startConfiguration(server);
        while (!configuration.isDone()) configuration.tick();
        if (configuration.disconnectReason() != null) {
            throw new IllegalStateException("Disconnected while joining: " + configuration.disconnectReason().getString());
        }
        ServerPlayer serverPlayer = new ServerPlayer(server, server.overworld(), name, id);
        // The client hosts its singleplayer world, which allows cheats: the host is its owner.
        server.setSingleplayerProfile(serverPlayer.nameAndId());
        serverPlayer.setPermissions(net.minecraft.server.permissions.LevelBasedPermissionSet.OWNER);
        server.getPlayerList().placeNewPlayer(serverPlayer);
        this.level = new ClientLevel(server.overworld());
        this.player = new LocalPlayer(this, level, serverPlayer);
        this.connection = new ClientPacketListener(this, serverPlayer.connection);
        for (var listener : ClientHooks.JOIN) listener.accept(connection, this);
        return serverPlayer;
    }

    /** Leaves the world: the screen closes and the player leaves the server. */
    public void disconnect() {
        if (connection == null) return;
        gui.setScreen(null);
        for (var listener : ClientHooks.DISCONNECT) listener.accept(connection, this);
        singleplayerServer.getPlayerList().remove(connection.serverConnection().getPlayer());
        connection = null;
        player = null;
        level = null;
        hitResult = null;
    }

    /** One client tick: the player follows its server copy, the screen ticks, the tick listeners run, then what the client sent goes to the server. */
    public void tick() {
        if (player != null) player.syncFromServer();
        paused = gui.screen() != null && gui.screen().isPauseScreen() && singleplayerServer != null;
        if (gui.screen() != null) gui.screen().tick();
        for (var listener : ClientHooks.END_CLIENT_TICK) listener.accept(this);
        if (connection != null) connection.tick();
    }

    /**
     * One frame: the level's entities that have a renderer and the level listeners (with a world), the HUD layers (without a
     * screen's pause) and the open screen.
     */
    public GuiGraphicsExtractor renderFrame(int mouseX, int mouseY) {
        if (level != null && player != null) {
            LevelRenderState state = new LevelRenderState(player.getEyePosition(), player.getYRot(), player.getXRot());
            levelSubmits = new SubmitNodeCollector();
            for (var entity : level.entitiesForRendering()) {
                if (entityRenderDispatcher.hasRenderer(entity.getType())) {
                    entityRenderDispatcher.submit(entity, deltaTracker.getGameTimeDeltaPartialTick(false), state.cameraRenderState, new PoseStack(), levelSubmits);
                }
            }
            var frame = new ClientHooks.LevelFrame(state, new PoseStack(), levelSubmits);
            for (var listener : ClientHooks.COLLECT_SUBMITS) listener.accept(frame);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        if (level != null) {
            for (ClientHooks.HudLayer layer : ClientHooks.HUD_LAYERS) layer.renderer().render(graphics, deltaTracker);
        }
        if (gui.screen() != null) gui.screen().extractRenderState(graphics, mouseX, mouseY, deltaTracker.getGameTimeDeltaPartialTick(false));
        return graphics;
    }

    /**
     * The client's loop on a singleplayer world: opens the world folder {@code world} through the world-open flows (creates it
     * when there is none yet, with the stand-in's flat levels), which start its integrated server and join it as "Player"; each
     * console line is run as that player's command, then the server and the client tick and a frame is made; a change of screen
     * is printed. "stop" or the end of input leaves the world and stops the server. A world that does not open leaves its screen.
     */
    public void run(java.io.BufferedReader console) throws java.io.IOException {
        var flows = createWorldOpenFlows();
        if (levelSource.levelExists("world")) {
            flows.openWorld("world", () -> gui.setScreen(null));
        } else {
            flows.createFreshLevel("world", new net.minecraft.world.level.LevelSettings("world", net.minecraft.world.level.GameType.SURVIVAL, false),
                    new net.minecraft.world.level.levelgen.WorldOptions(0L, true, false),
                    registries -> new net.minecraft.world.level.levelgen.WorldDimensions(java.util.Map.of()), null);
        }
        MinecraftServer server = singleplayerServer;
        if (server == null) {
            printScreen(gui.screen());
            return;
        }
        try {
            ServerPlayer serverPlayer = connection.serverConnection().getPlayer();
            Screen shown = null;
            for (String line; (line = console.readLine()) != null; ) {
                line = line.strip();
                if (line.equals("stop")) break;
                if (!line.isEmpty()) server.getCommands().performPrefixedCommand(serverPlayer.createCommandSourceStack(), line);
                server.tickServer();
                tick();
                renderFrame(0, 0);
                if (gui.screen() != shown) {
                    shown = gui.screen();
                    printScreen(shown);
                }
            }
            disconnect();
        } finally {
            server.stopServer();
        }
    }

    private static void printScreen(Screen screen) {
        System.out.println("[client] screen: " + (screen == null ? "none" : screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\""));
    }

    /**
     * The player uses the item in the hand on a block, as the client's game mode does: first on the client's level (the block's
     * client-side use, with an empty hand its use without an item), then the server's player does the same on the server.
     */
    public net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        var state = level.getBlockState(hit.getBlockPos());
        var result = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
        if (result instanceof net.minecraft.world.InteractionResult.TryEmptyHandInteraction && hand == net.minecraft.world.InteractionHand.MAIN_HAND) {
            state.useWithoutItem(level, player, hit);
        }
        return connection.serverConnection().getPlayer().useItemOn(hand, hit);
    }

    /** A key press: the open screen takes it; without a screen it clicks the key mappings bound to the key. */
    public void pressKey(int key) {
        if (gui.screen() != null) {
            gui.screen().keyPressed(new KeyEvent(key, 0, 0));
            return;
        }
        for (KeyMapping mapping : options.keyMappings) {
            if (mapping.getKey() == key) mapping.click();
        }
    }
}
