// Stand-in for Minecraft (not served from Maven Central): a server level as plain state: blocks in a map (air elsewhere), block entities, entities, players,
// scheduled block ticks and the time; no chunks, lighting, physics or world generation.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.standin.Hooks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;

/**
 * Keeps a level as maps of blocks, block entities and entities, with no lighting or saving, and
 * nothing is sent to players. Unlike the game, it treats every position as loaded and ticking, and
 * it takes its heights and seed from fixed rules instead of the dimension type and world options.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final int minY;
    private final int height;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final PoiManager poiManager = new PoiManager();
    private final net.minecraft.world.level.StructureManager structureManager;
    private final Map<MapId, MapItemSavedData> maps = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final DimensionDataStorage dataStorage;
    private LevelData.RespawnData respawnData;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        boolean overworld = dimension == Level.OVERWORLD;
        // The key alone sets the range: the overworld spans y -64 to 319 and every other dimension
        // y 0 to 255. The game reads both from the dimension type, so data-pack dimensions with
        // other heights differ.
        this.minY = overworld ? -64 : 0;
        this.height = overworld ? 384 : 256;
        this.respawnData = LevelData.RespawnData.of(dimension, BlockPos.ZERO.atY(overworld ? 64 : 0), 0.0F, 0.0F);
        String folder = overworld ? "data" : "dimensions/" + dimension.identifier().getNamespace() + "/" + dimension.identifier().getPath() + "/data";
        this.dataStorage = new DimensionDataStorage(server.getWorldPath(LevelResource.ROOT).resolve(folder));
        this.structureManager = new net.minecraft.world.level.StructureManager(server.registryAccess());
    }

    /** The structure starts placed in this level. */
    public net.minecraft.world.level.StructureManager structureManager() {
        return structureManager;
    }

    /**
     * The middle of the start chunk of the nearest start (by horizontal distance) of one of the structures, at most
     * {@code searchRadius} chunks away; null when there is none.
     */
    public BlockPos findNearestMapStructure(net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.structure.Structure> structures,
                                           BlockPos from, int searchRadius, boolean skipKnown) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (var start : structureManager.starts()) {
            if (structures.stream().noneMatch(h -> h.value() == start.getStructure())) continue;
            BlockPos at = start.getChunkPos().getMiddleBlockPosition(from.getY());
            int chunks = Math.max(Math.abs((at.getX() >> 4) - (from.getX() >> 4)), Math.abs((at.getZ() >> 4) - (from.getZ() >> 4)));
            double dist = Math.pow(at.getX() - from.getX(), 2) + Math.pow(at.getZ() - from.getZ(), 2);
            if (chunks <= searchRadius && dist < bestDist) {
                best = at;
                bestDist = dist;
            }
        }
        return best;
    }

    // ---- identity ----

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    /** The server's recipes. */
    public net.minecraft.world.item.crafting.RecipeManager recipeAccess() {
        return server.getRecipeManager();
    }

    /** The server's structure templates. */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureTemplateManager() {
        return server.getStructureTemplateManager();
    }

    @Override
    public long getSeed() {
        // This is a hash of the level name, unlike the game, which returns the seed the world was
        // created with.
        return server.getWorldData().getLevelName().hashCode();
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * This is the full height, so the nether gives 256 here, where the game's nether type gives
     * 128.
     */
    public int getLogicalHeight() {
        return height;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    public void setRespawnData(LevelData.RespawnData respawnData) {
        this.respawnData = respawnData;
    }

    // ---- maps: kept by the overworld for the whole server, as in the game ----

    public MapId getFreeMapId() {
        ServerLevel overworld = server.overworld();
        // The next id is the number of maps already stored. The game instead reads and bumps a
        // counter kept in its saved data.
        return new MapId(overworld == null || overworld == this ? maps.size() : overworld.maps.size());
    }

    public void setMapData(MapId id, MapItemSavedData data) {
        ServerLevel overworld = server.overworld();
        (overworld == null ? this : overworld).maps.put(id, data);
    }

    public MapItemSavedData getMapData(MapId id) {
        ServerLevel overworld = server.overworld();
        return (overworld == null ? this : overworld).maps.get(id);
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        // This is always true in this stub; the game answers from the loading state of the chunk.
        return true;
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        // This is always true here, unlike the game, which checks whether the chunk's entities are
        // loaded.
        return true;
    }

    // ---- the chunk source: the generator of the level's terrain (structures) ----

    private ServerChunkCache chunkSource;

    /** The generator of the world's dimension of this level; flat where the world has none. */
    public ServerChunkCache getChunkSource() {
        if (chunkSource == null) chunkSource = registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.LEVEL_STEM)
                .getOptional(dimension().identifier())
                .map(stem -> new ServerChunkCache(this, stem.generator(), new net.minecraft.world.level.levelgen.RandomState(getSeed())))
                .orElseGet(() -> ServerChunkCache.flat(this, minY, getSeed(), new net.minecraft.world.level.biome.FixedBiomeSource(plains())));
        return chunkSource;
    }

    /** The plains of the data packs, the biome of the flat world; an unnamed biome without them. */
    private net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> plains() {
        return registryAccess().lookup(net.minecraft.core.registries.Registries.BIOME)
                .flatMap(r -> r.get(net.minecraft.world.level.biome.Biomes.PLAINS))
                .<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>>map(h -> h)
                .orElseGet(() -> net.minecraft.core.Holder.direct(new net.minecraft.world.level.biome.Biome()));
    }

    /** The biomes are those of the level's generator. */
    @Override
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(quartX, quartY, quartZ);
    }

    // ---- chunks: views over the level's maps, kept with their structure starts and references ----

    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean require) {
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
    }

    // ---- dimension, biome and structures: the stand-in has no world generation ----

    /** The coordinate scale of the nether is 8, of every other dimension 1. */
    public net.minecraft.world.level.dimension.DimensionType dimensionType() {
        // Only the coordinate scale is set. The game takes the whole type, with heights, light and
        // other flags, from the dimension registry.
        return new net.minecraft.world.level.dimension.DimensionType(dimension() == Level.NETHER ? 8.0 : 1.0);
    }

    /** No structure is ever generated in the stand-in level, so none is found. */
    public BlockPos findNearestMapStructure(net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure> structure,
                                           BlockPos from, int searchRadius, boolean skipKnown) {
        // This always gives null in this stub, unlike the game, which searches placed and possible
        // positions of the tagged structures.
        return null;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public Iterable<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Sets the state; a changed block loses its old block entity and gets the new block's, and the old and new blocks
     * hear of the change (removal, placing), and unless the shape is known, the neighbours' shapes are updated.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        pos = pos.immutable();
        poiManager.blockChanged(pos, old, state);
        boolean changed = old.getBlock() != state.getBlock();
        BlockEntity be = blockEntities.get(key);
        if (be != null && (changed || !state.hasBlockEntity())) {
            be.setRemoved();
            blockEntities.remove(key);
            be = null;
        }
        if (be != null) be.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }
        if (changed && (flags & Block.UPDATE_MOVE_BY_PISTON) == 0) old.affectNeighborsAfterRemoval(this, pos, false);
        if (changed) state.onPlace(this, pos, old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (getBlockState(pos) != state) return true; // replaced as it was placed (fire that lit a portal): no updates for it
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock(), null);
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) updateNeighbourShapes(pos, state, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
        return true;
    }

    /** Each of the six neighbours fits its state to the changed block; one that turns to air is destroyed. */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            BlockState neighbour = getBlockState(n);
            BlockState updated = neighbour.updateShape(this, this, n, d.getOpposite(), pos, state, random);
            if (updated == neighbour) continue;
            if (updated.isAir()) destroyBlock(n, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
            else setBlock(n, updated, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft);
        }
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) Block.dropResources(state, this, pos, getBlockEntity(pos));
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Tells each of the six neighbours that the block here changed. */
    public void updateNeighborsAt(BlockPos pos, Block block, Orientation orientation) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            BlockState neighbour = getBlockState(n);
            if (!neighbour.isAir()) neighbour.handleNeighborChanged(this, n, block, orientation, false);
        }
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(BlockEntity be) {
        BlockEntity old = blockEntities.put(be.getBlockPos().asLong(), be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) be.setRemoved();
    }

    /** The height above the top block that counts for the heightmap type, or the floor when the column is empty. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= minY; y--) {
            BlockState state = blocks.get(BlockPos.asLong(x, y, z));
            if (state != null && type.isOpaque().test(state)) return y + 1;
        }
        return minY;
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Each call adds a tick, even when one for the same position and block is already pending.
        // The game drops such a duplicate.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        // Duplicates are kept here too, where the game keeps one pending tick per position and
        // fluid.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), fluid, gameTime + delay));
    }

    public LevelTicks getBlockTicks() {
        return (pos, type) -> scheduledTicks.stream().anyMatch(t -> t.pos.equals(pos) && t.type == type);
    }

    // ---- entities ----

    /** Adds the entity to this level (a player also to the players); false when its id is already here. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        if (entity instanceof ServerPlayer player && !players.contains(player)) players.add(player);
        return true;
    }

    /** Adds a joining player and tells the join listeners. */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
        for (Hooks.PlayerJoin listener : Hooks.PLAYER_JOIN) listener.joined(player, server);
    }

    /** Takes a leaving player out and tells the leave listeners. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        for (Hooks.PlayerLeave listener : Hooks.PLAYER_LEAVE) listener.left(player, server);
        player.remove(reason);
    }

    /** Called by the entity when it is removed; tells the unload listeners. */
    public void removeEntityFromList(Entity entity) {
        if (entities.remove(entity.getUUID()) == null) return;
        if (entity instanceof ServerPlayer player) players.remove(player);
        for (Hooks.EntityUnload listener : Hooks.ENTITY_UNLOAD) listener.unloaded(entity, this);
    }

    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && e.getBoundingBox().intersects(box) && (predicate == null || predicate.test(e))) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (predicate == null || predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    @Override
    public ServerPlayer getPlayerByUUID(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // No particle is sent, and the count comes back unchanged. The game returns how many
        // players the particles went to.
        return count;
    }

    public <T extends ParticleOptions> int sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow,
                                                         double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Nothing is sent to the player, and the count is returned as given.
        return count;
    }

    // ---- time ----

    /** One game tick: the clock, the due scheduled block ticks, the random ticks, the block-entity tickers, then the entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // The hasTimeLeft budget is never read, so every due tick runs in this call.
        gameTime++;
        dayTime++;
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.time <= gameTime) {
                due.add(t);
                it.remove();
            }
        }
        for (ScheduledTick t : due) {
            // Due ticks run in the order they were scheduled, not sorted by time and priority as
            // in the game.
            BlockState state = getBlockState(t.pos);
            if (t.type instanceof Block block && state.is(block)) state.tick(this, t.pos, random);
            else if (t.type instanceof Fluid fluid && state.getFluidState().getType() == fluid) state.getFluidState().tick(this, t.pos, state);
        }
        // random ticks: in every 16-block section that holds a randomly ticking block, random_tick_speed random positions
        java.util.Set<BlockPos> sections = new java.util.LinkedHashSet<>();
        blocks.forEach((at, state) -> {
            if (state.isRandomlyTicking()) sections.add(new BlockPos(BlockPos.getX(at) & ~15, BlockPos.getY(at) & ~15, BlockPos.getZ(at) & ~15));
        });
        int speed = gameRules.get(GameRules.RANDOM_TICK_SPEED);
        for (BlockPos section : sections) {
            for (int i = 0; i < speed; i++) {
                BlockPos pos = section.offset(random.nextInt(16), random.nextInt(16), random.nextInt(16));
                BlockState state = getBlockState(pos);
                // Only block states get random ticks here. The game also gives random ticks to
                // fluid states that take them.
                if (state.isRandomlyTicking()) state.randomTick(this, pos, random);
            }
        }
        for (BlockEntity be : List.copyOf(blockEntities.values())) tickBlockEntity(be);
        // Every entity that is not removed ticks, wherever it is. The game ticks only entities in
        // entity-ticking chunks.
        for (Entity e : List.copyOf(entities.values())) if (!e.isRemoved()) e.tick();
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        if (be.isRemoved() || !(be.getBlockState().getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker<T> ticker = block.getTicker(this, be.getBlockState(), (BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
    }

    /** Whether a tick is scheduled at the position for the block or fluid. */
    @FunctionalInterface
    public interface LevelTicks {
        boolean hasScheduledTick(BlockPos pos, Object type);
    }

    private record ScheduledTick(BlockPos pos, Object type, long time) {
    }
}
