// Stand-in for Minecraft (not served from Maven Central): the stand-in's replacement for the injection points through which the
// real host fires the Fabric API events (mixins into Minecraft). The Fabric API stand-in registers its listeners here; the
// stand-in server and registries call them at the moments the real game does.
package net.minecraft.standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;

public final class Hooks {
    /** The pack of a class-path root that a mod owns, or null (Fabric: its mod packs, found by the server's pack discovery). */
    public static final List<java.util.function.Function<java.nio.file.Path, net.minecraft.server.packs.repository.Pack>> MOD_PACKS = new CopyOnWriteArrayList<>();
    /** When the registries freeze, all items being registered (Fabric: DefaultItemComponentEvents.MODIFY). */
    public static final List<Runnable> ITEMS_REGISTERED = new CopyOnWriteArrayList<>();
    /** After an entry was added to a registry (Fabric: RegistryEntryAddedCallback). */
    public static final List<RegistryEntryAdded> REGISTRY_ENTRY_ADDED = new CopyOnWriteArrayList<>();
    /** After the tag files of a registry were read, before they are resolved; listeners may add entries. */
    public static final List<TagEntriesLoaded> TAG_ENTRIES_LOADED = new CopyOnWriteArrayList<>();
    /** After the tags of the registries were bound (Fabric: CommonLifecycleEvents.TAGS_LOADED). */
    public static final List<TagsLoaded> TAGS_LOADED = new CopyOnWriteArrayList<>();
    /** When the server's commands are created, at start and on reload (Fabric: CommandRegistrationCallback). */
    public static final List<CommandRegistration> COMMAND_REGISTRATION = new CopyOnWriteArrayList<>();
    /** Server lifecycle (Fabric: ServerLifecycleEvents.SERVER_STARTING … SERVER_STOPPED). */
    public static final List<Consumer<MinecraftServer>> SERVER_STARTING = new CopyOnWriteArrayList<>();
    public static final List<Consumer<MinecraftServer>> SERVER_STARTED = new CopyOnWriteArrayList<>();
    public static final List<Consumer<MinecraftServer>> SERVER_STOPPING = new CopyOnWriteArrayList<>();
    public static final List<Consumer<MinecraftServer>> SERVER_STOPPED = new CopyOnWriteArrayList<>();
    /** After each server tick (Fabric: ServerTickEvents.END_SERVER_TICK). */
    public static final List<Consumer<MinecraftServer>> END_SERVER_TICK = new CopyOnWriteArrayList<>();
    /** After the data packs were reloaded (Fabric: ServerLifecycleEvents.END_DATA_PACK_RELOAD). */
    public static final List<DataPackReloaded> END_DATA_PACK_RELOAD = new CopyOnWriteArrayList<>();

    // ---- world and player injection points (fired by the stand-in's level and player actions) ----
    /** A player joined (Fabric: ServerPlayConnectionEvents.JOIN); fired by ServerLevel.addNewPlayer. */
    public static final List<PlayerJoin> PLAYER_JOIN = new CopyOnWriteArrayList<>();
    /** A player left (Fabric: ServerPlayConnectionEvents.DISCONNECT); fired by ServerLevel.removePlayerImmediately. */
    public static final List<PlayerLeave> PLAYER_LEAVE = new CopyOnWriteArrayList<>();
    /** A player uses an item on a block (Fabric: UseBlockCallback); the first result other than PASS wins. */
    public static final List<UseBlock> USE_BLOCK = new CopyOnWriteArrayList<>();
    /** A player uses an item on an entity (Fabric: UseEntityCallback); the first result other than PASS wins. */
    public static final List<UseEntity> USE_ENTITY = new CopyOnWriteArrayList<>();
    /** Before a player breaks a block (Fabric: PlayerBlockBreakEvents.BEFORE); any false cancels. */
    public static final List<BlockBreakBefore> BLOCK_BREAK_BEFORE = new CopyOnWriteArrayList<>();
    /** After a player broke a block (Fabric: PlayerBlockBreakEvents.AFTER). */
    public static final List<BlockBreakAfter> BLOCK_BREAK_AFTER = new CopyOnWriteArrayList<>();
    /** An entity left its server level (Fabric: ServerEntityEvents.ENTITY_UNLOAD). */
    public static final List<EntityUnload> ENTITY_UNLOAD = new CopyOnWriteArrayList<>();
    /** A player respawned (Fabric: ServerPlayerEvents.AFTER_RESPAWN). */
    public static final List<PlayerRespawn> PLAYER_RESPAWN = new CopyOnWriteArrayList<>();
    /** A player moved to another level (Fabric: ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD). */
    public static final List<PlayerChangeLevel> PLAYER_CHANGE_LEVEL = new CopyOnWriteArrayList<>();

    @FunctionalInterface
    public interface PlayerJoin {
        void joined(net.minecraft.server.level.ServerPlayer player, net.minecraft.server.MinecraftServer server);
    }

    @FunctionalInterface
    public interface PlayerLeave {
        void left(net.minecraft.server.level.ServerPlayer player, net.minecraft.server.MinecraftServer server);
    }

    @FunctionalInterface
    public interface UseBlock {
        net.minecraft.world.InteractionResult use(net.minecraft.world.entity.player.Player player, net.minecraft.world.level.Level level,
                                                  net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit);
    }

    @FunctionalInterface
    public interface UseEntity {
        net.minecraft.world.InteractionResult use(net.minecraft.world.entity.player.Player player, net.minecraft.world.level.Level level,
                                                  net.minecraft.world.InteractionHand hand, net.minecraft.world.entity.Entity entity,
                                                  net.minecraft.world.phys.EntityHitResult hit);
    }

    @FunctionalInterface
    public interface BlockBreakBefore {
        boolean allow(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.core.BlockPos pos,
                      net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.block.entity.BlockEntity blockEntity);
    }

    @FunctionalInterface
    public interface BlockBreakAfter {
        void broken(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.core.BlockPos pos,
                    net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.block.entity.BlockEntity blockEntity);
    }

    @FunctionalInterface
    public interface EntityUnload {
        void unloaded(net.minecraft.world.entity.Entity entity, net.minecraft.server.level.ServerLevel level);
    }

    @FunctionalInterface
    public interface PlayerRespawn {
        void respawned(net.minecraft.server.level.ServerPlayer oldPlayer, net.minecraft.server.level.ServerPlayer newPlayer, boolean alive);
    }

    @FunctionalInterface
    public interface PlayerChangeLevel {
        void changed(net.minecraft.server.level.ServerPlayer player, net.minecraft.server.level.ServerLevel origin, net.minecraft.server.level.ServerLevel destination);
    }

    private Hooks() {
    }

    /** Calls every listener of a lifecycle list. */
    public static void fire(List<Consumer<MinecraftServer>> listeners, MinecraftServer server) {
        for (Consumer<MinecraftServer> listener : listeners) listener.accept(server);
    }

    @FunctionalInterface
    public interface RegistryEntryAdded {
        void added(Registry<?> registry, Holder.Reference<?> holder);
    }

    @FunctionalInterface
    public interface TagEntriesLoaded {
        void loaded(ResourceKey<? extends Registry<?>> registry, Map<Identifier, List<TagLoader.EntryWithSource>> entries);
    }

    @FunctionalInterface
    public interface TagsLoaded {
        void loaded(RegistryAccess registries, boolean client);
    }

    @FunctionalInterface
    public interface CommandRegistration {
        void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context, Commands.CommandSelection selection);
    }

    @FunctionalInterface
    public interface DataPackReloaded {
        void reloaded(MinecraftServer server, ResourceManager resources, boolean success);
    }
}
