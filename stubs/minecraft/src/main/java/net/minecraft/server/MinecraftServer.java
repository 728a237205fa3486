// Stand-in for Minecraft (not served from Maven Central): the game server without a network or world simulation: its levels by
// dimension, its players, the registries (built-in and loaded from the data packs), the commands and a tick counter. The host
// drives it: startServer() (packs, registries, tags, commands, levels and the lifecycle hooks), runCommand(line) and tickServer()
// as often as needed, stopServer(); runServer(console) does all of that for a console that types commands.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserNameToIdResolver;
import net.minecraft.standin.Hooks;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final Path worldPath;
    private final net.minecraft.server.packs.repository.PackRepository packRepository;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Services services = new Services(UserNameToIdResolver.inMemory());
    private final ServerFunctionManager functions = new ServerFunctionManager(this);
    private final net.minecraft.world.item.crafting.RecipeManager recipes = new net.minecraft.world.item.crafting.RecipeManager();
    private ServerAdvancementManager advancements;
    private final WorldData worldData;
    private final java.util.function.Function<RegistryAccess, WorldDimensions> dimensionsGetter;
    private MultiPackResourceManager resources;
    private RegistryAccess.Frozen registries;
    private Commands commands;
    private int tickCount;
    private boolean running;

    /**
     * @param worldPath the world's save folder
     * @param dataPacks data-pack folders: each is a pack (it holds data/) or a folder of packs
     */
    public MinecraftServer(Path worldPath, List<Path> dataPacks) {
        this(worldPath, dataPacks, WorldPresets::createNormalWorldDimensions);
    }

    /** @param dimensionsGetter makes a new world's dimensions of the loaded registries; a level without one is flat */
    public MinecraftServer(Path worldPath, List<Path> dataPacks, java.util.function.Function<RegistryAccess, WorldDimensions> dimensionsGetter) {
        this.worldPath = worldPath;
        // The stand-in checks no symbolic links: it allows none.
        this.packRepository = net.minecraft.server.packs.repository.ServerPacksSource.createPackRepository(List.copyOf(dataPacks),
                new net.minecraft.world.level.validation.DirectoryValidator(path -> false));
        this.worldData = new WorldData(worldPath.getFileName() == null ? "world" : worldPath.getFileName().toString());
        this.dimensionsGetter = dimensionsGetter;
    }

    /** Loads the packs, registries and tags, creates the commands and levels, and fires the lifecycle hooks. */
    public void startServer() {
        Bootstrap.bootStrap();
        BuiltInRegistries.freeze();
        resources = new MultiPackResourceManager(PackType.SERVER_DATA, packs(packRepository));
        RegistryAccess.Frozen loaded = RegistryDataLoader.load(resources, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        registries = new RegistryAccess.ImmutableRegistryAccess(Stream.concat(
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY).registries(), loaded.registries()));
        MappedRegistry<LevelStem> levelStems = new MappedRegistry<>(Registries.LEVEL_STEM);
        worldDimensions().dimensions().forEach(levelStems::register);
        registries = new RegistryAccess.ImmutableRegistryAccess(Stream.concat(registries.registries(), Stream.of(levelStems)));
        advancements = new ServerAdvancementManager(registries);
        loadReloadableResources();
        Hooks.fire(Hooks.SERVER_STARTING, this);
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(dimension, new ServerLevel(this, dimension));
        }
        running = true;
        Hooks.fire(Hooks.SERVER_STARTED, this);
        LOGGER.info("Done: {} packs, {} registries, {} levels", resources.listPacks().count(), registries.registries().count(), levels.size());
    }

    /**
     * The world's dimensions (the registry "dimension", of which each level takes its generator): those its level.dat keeps, else,
     * for a new world, the ones its getter makes (the world presets' normal world, unless the world's creation chose others),
     * which level.dat then keeps. Dimensions that the packs can no longer read
     * are dropped with an error, and their levels are flat.
     */
    private WorldDimensions worldDimensions() {
        Path file = getWorldPath(LevelResource.LEVEL_DATA_FILE);
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
        try {
            if (Files.isRegularFile(file)) {
                return WorldDimensions.CODEC.parse(ops, NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).get("WorldGenSettings"))
                        .resultOrPartial(error -> LOGGER.error("{}: {}", file, error)).orElseGet(() -> new WorldDimensions(Map.of()));
            }
            WorldDimensions created = dimensionsGetter.apply(registries);
            CompoundTag levelData = new CompoundTag();
            levelData.put("WorldGenSettings", WorldDimensions.CODEC.encodeStart(ops, created).getOrThrow(IllegalStateException::new));
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(levelData, file);
            return created;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read or write " + file, e);
        }
    }

    /** The tags of the built-in registries, the functions and the commands: what a reload renews. */
    private void loadReloadableResources() {
        BuiltInRegistries.REGISTRY.stream().forEach(registry -> TagLoader.loadAndBind(resources, (MappedRegistry<?>) registry));
        for (var listener : Hooks.TAGS_LOADED) listener.loaded(registries, false);
        functions.reload(resources);
        recipes.load(resources);
        advancements.reload(resources);
        commands = new Commands(Commands.CommandSelection.DEDICATED, CommandBuildContext.simple(registries));
    }

    /** Reloads the data packs' tags, functions and commands (the data-pack registries stay, as in the game). */
    public void reloadResources() {
        resources = new MultiPackResourceManager(PackType.SERVER_DATA, packs(packRepository));
        boolean success = true;
        try {
            loadReloadableResources();
        } catch (RuntimeException e) {
            LOGGER.error("Failed to reload data packs", e);
            success = false;
        }
        for (var listener : Hooks.END_DATA_PACK_RELOAD) listener.reloaded(this, resources, success);
    }

    /** The class path's data (the game's and the mods'), then the packs of the repository's sources; later packs win. */
    public static List<PackResources> packs(net.minecraft.server.packs.repository.PackRepository repository) {
        List<PackResources> packs = new ArrayList<>();
        for (PackResources pack : PathPackResources.fromClassPath(MinecraftServer.class.getClassLoader())) packs.add(modPack(pack));
        repository.reload();
        for (net.minecraft.server.packs.repository.Pack pack : repository.getSelectedPacks()) pack.open().forEach(packs::add);
        return packs;
    }

    /** A class-path root that a mod owns is opened as that mod's pack (its overlays over it), as the pack discovery finds it. */
    private static PackResources modPack(PackResources pack) {
        for (var source : Hooks.MOD_PACKS) {
            net.minecraft.server.packs.repository.Pack found = source.apply(((PathPackResources) pack).root());
            if (found != null) return found.open().findFirst().orElse(pack);
        }
        return pack;
    }

    /** One tick: the levels, then the end-of-tick hooks. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick(() -> true);
        Hooks.fire(Hooks.END_SERVER_TICK, this);
    }

    /** Runs a command line as the server console; the feedback is printed. */
    public int runCommand(String line) {
        return commands.performPrefixedCommand(createCommandSourceStack(), line);
    }

    public void stopServer() {
        if (!running) return;
        running = false;
        Hooks.fire(Hooks.SERVER_STOPPING, this);
        playerList.getPlayers().forEach(playerList::remove);
        for (ServerLevel level : levels.values()) level.getDataStorage().saveAndJoin();
        Hooks.fire(Hooks.SERVER_STOPPED, this);
        resources.close();
    }

    /** The host loop: start, then each console line is run as a command and followed by a tick, until "stop" or the end of input. */
    public void runServer(BufferedReader console) throws IOException {
        startServer();
        try {
            for (String line; (line = console.readLine()) != null; ) {
                line = line.strip();
                if (line.equals("stop")) break;
                if (!line.isEmpty()) runCommand(line);
                tickServer();
            }
        } finally {
            stopServer();
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        return new CommandSourceStack(this, Vec3.ZERO, overworld, LevelBasedPermissionSet.OWNER, "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }

    public RegistryAccess.Frozen registryAccess() {
        return registries;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return new ReloadableServerRegistries.Holder(registries);
    }

    private net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplateManager;

    /** The templates of the data packs (structure/<path>.nbt), read on first use. */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureTemplateManager() {
        if (structureTemplateManager == null) {
            structureTemplateManager = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager(
                    resources, BuiltInRegistries.BLOCK);
        }
        return structureTemplateManager;
    }

    /** The data packs' recipes. */
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipes;
    }

    public ResourceManager getResourceManager() {
        return resources;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public ServerFunctionManager getFunctions() {
        return functions;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Services services() {
        return services;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    public int getTickCount() {
        return tickCount;
    }

    /** The player who hosts the world when a client plays it alone; a dedicated server has none. */
    private net.minecraft.server.players.NameAndId singleplayerProfile;

    public void setSingleplayerProfile(net.minecraft.server.players.NameAndId profile) {
        this.singleplayerProfile = profile;
    }

    /** Whether the player hosts this (singleplayer) world; a dedicated server has no owner. */
    public boolean isSingleplayerOwner(net.minecraft.server.players.NameAndId profile) {
        return profile.equals(singleplayerProfile);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    /** The server's packs: the world's data packs (the folders given to the server) and what the mods add; all are selected. */
    public net.minecraft.server.packs.repository.PackRepository getPackRepository() {
        return packRepository;
    }
}
