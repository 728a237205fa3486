/*
 * Answers a room scan's questions about a live ServerLevel: block facts, whether a position is
 * loaded, whether it is open to the sky, and which entities stand in given cells. facts() reads
 * the state at a position and builds its BlockFacts through the static of() only on the first miss
 * for that state, then reuses it. loaded, sky and entities query the level directly each call and
 * share no state.
 */
package de.seltavel.wover.story.impl.home;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The {@link RoomBlocks} source for a live level. Block facts are cached per block state for the
 * lifetime of this instance.
 */
public final class LevelRoomBlocks implements RoomBlocks {
    private final ServerLevel level;
    /**
     * Keyed by block state alone, so every position with the same state gets the facts computed at
     * the first position that missed.
     */
    private final Map<BlockState, BlockFacts> cache = new HashMap<>();

    public LevelRoomBlocks(ServerLevel level) {
        this.level = level;
    }

    @Override
    public BlockFacts facts(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockFacts facts = cache.get(state);
        if (facts == null) {
            facts = of(level, pos, state);
            cache.put(state, facts);
        }
        return facts;
    }

    /**
     * Builds facts without caching. Air returns the shared AIR constant before any shape work. The
     * collision grade works from the shape's top: a shape reaching 0.0625 is LOW, one reaching 0.5
     * is PARTIAL, and a full cube is FULL whatever its height.
     */
    public static BlockFacts of(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir()) {
            return BlockFacts.AIR;
        }
        // Collision shape, not outline shape: the enclosure only cares about what stops movement.
        VoxelShape shape = state.getCollisionShape(level, pos);
        BlockFacts.Collision collision;
        if (shape.isEmpty()) {
            collision = BlockFacts.Collision.NONE;
        } else if (state.isCollisionShapeFullBlock(level, pos)) {
            collision = BlockFacts.Collision.FULL;
        } else if (shape.max(Direction.Axis.Y) <= 0.125) {
            // Shapes no higher than an eighth of a block count as low.
            collision = BlockFacts.Collision.LOW;
        } else {
            collision = BlockFacts.Collision.PARTIAL;
        }

        Set<Identifier> tags = new HashSet<>();
        // Tags are stored as their identifiers, so consumers match them without registry access.
        state.tags().forEach(tag -> tags.add(tag.location()));

        Map<String, String> values = new HashMap<>();
        // Each property name maps to its value's string name, so rules can compare plain strings
        // instead of typed values.
        for (Property<?> property : state.getProperties()) {
            values.put(property.getName(), valueName(state, property));
        }

        // Set.copyOf and Map.copyOf leave the returned facts with unmodifiable collections.
        return new BlockFacts(
                BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(),
                false,
                !state.getFluidState().isEmpty(),
                collision,
                state.getLightEmission(),
                // Blocks that cannot occlude or let skylight through.
                !state.canOcclude() || state.propagatesSkylightDown(),
                state.is(BlockTags.DOORS) || state.is(BlockTags.FENCE_GATES),
                state.is(BlockTags.TRAPDOORS),
                Set.copyOf(tags),
                Map.copyOf(values));
    }

    /**
     * The type parameter ties getValue and getName to the same T; with the wildcard Property<?>
     * from the loop the two calls would not type-check together.
     */
    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    @Override
    public boolean loaded(BlockPos pos) {
        // A position counts as loaded only when its chunk is loaded and its height lies inside the
        // build limits.
        return level.hasChunkAt(pos) && !level.isOutsideBuildHeight(pos);
    }

    @Override
    public boolean sky(BlockPos pos) {
        // Open to the sky when the WORLD_SURFACE heightmap of this column is at or below the position.
        return level.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) <= pos.getY();
    }

    @Override
    public List<EntityFacts> entities(Set<BlockPos> cells) {
        // With no cells the min and max would keep their extreme start values, so the level is not
        // queried at all.
        if (cells.isEmpty()) {
            return List.of();
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos c : cells) {
            minX = Math.min(minX, c.getX());
            minY = Math.min(minY, c.getY());
            minZ = Math.min(minZ, c.getZ());
            maxX = Math.max(maxX, c.getX());
            maxY = Math.max(maxY, c.getY());
            maxZ = Math.max(maxZ, c.getZ());
        }
        // Bounding box of all cells; entities are then filtered to the exact cells.
        AABB box = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);

        // Facts are built once per entity type.
        Map<EntityType<?>, EntityFacts> byType = new HashMap<>();
        List<EntityFacts> out = new ArrayList<>();
        // The box ends one past each maximum so edge blocks are fully covered, e.g. cells at x 3
        // to 5 give a box from 3 to 6. Players are excluded, and an entity inside the box but not
        // in a listed cell is skipped.
        for (Entity e : level.getEntities((Entity) null, box, x -> !(x instanceof Player))) {
            if (!cells.contains(e.blockPosition())) {
                continue;
            }
            // Facts are built once per entity type but added once per entity, so two entities of
            // one type give two entries.
            out.add(byType.computeIfAbsent(e.getType(), LevelRoomBlocks::of));
        }
        return out;
    }

    private static EntityFacts of(EntityType<?> type) {
        Set<Identifier> tags = new HashSet<>();
        type.builtInRegistryHolder().tags().forEach(tag -> tags.add(tag.location()));
        return new EntityFacts(
                BuiltInRegistries.ENTITY_TYPE.getKey(type).toString(), Set.copyOf(tags));
    }
}
