/*
 * Registers a three-kind terrain marker block and its item during class initialisation, in the
 * same static order as the space marker: key, block, one cached state per kind, then the item
 * linked to the block. The block is unbreakable, immovable and lootless, and entities and
 * pathfinding pass through it. Helpers map between kinds, states and item stacks whose block-state
 * component carries the kind.
 */
package de.seltavel.wover.structure.api.markers;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wover.block.api.BlockRegistry;
import de.seltavel.wover.block.api.classify.BlockKey;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

/**
 * Editor marker blocks for terrain.
 * <p>
 * Three kinds ({@code platform}, {@code edge}, {@code bounds}), using the same block/item pattern
 * as {@link SpaceMarkerBlock} and persisted as the {@code kind} blockstate.
 */
public class TerrainMarkerBlock extends Block{
    /** Role of a terrain-marker block (persisted as the {@code kind} blockstate). */
    public enum Kind implements StringRepresentable {
        /**
         * These tokens are the stored kind values; this enum has no name lookup, so a kind comes
         * from kindOf on a state or from the constants themselves.
         */
        PLATFORM("platform"),
        EDGE("edge"),
        BOUNDS("bounds");

        private final String name;

        Kind(String name) {
            this.name = name;
        }

        @Override
        public @NotNull String getSerializedName() {
            return name;
        }
    }

    public static final EnumProperty<Kind> KIND = EnumProperty.create("kind", Kind.class);

    /**
     * Initialised before BLOCK because register() reads KEY.id; the block and the item share this
     * id.
     */
    public static final BlockKey<TerrainMarkerBlock> KEY = BlockRegistry
            .forMod(LibWoverStructure.C)
            .key("terrain_marker", TerrainMarkerBlock.class);

    /**
     * The order of the static fields matters: BLOCK depends on KEY, and the cached states and ITEM
     * below dereference BLOCK, so placed above it they would see null.
     */
    public static final TerrainMarkerBlock BLOCK = register();

    /**
     * Derived from the default state (PLATFORM) with only KIND changed; stateOf returns these
     * shared instances.
     */
    public static final BlockState PLATFORM = BLOCK.defaultBlockState().setValue(KIND, Kind.PLATFORM);
    public static final BlockState EDGE = BLOCK.defaultBlockState().setValue(KIND, Kind.EDGE);
    public static final BlockState BOUNDS = BLOCK.defaultBlockState().setValue(KIND, Kind.BOUNDS);

    public static final TerrainMarkerItem ITEM = registerItem();

    private static TerrainMarkerBlock register() {
        var key = ResourceKey.create(Registries.BLOCK, KEY.id);
        var properties = BlockBehaviour.Properties.of()
                .setId(key)
                .mapColor(MapColor.NONE)
                .sound(SoundType.STONE)
                .strength(-1.0f, 3_600_000f)
                .noLootTable()
                .noCollision()
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE)
                .isValidSpawn((state, level, pos, entityType) -> Blocks.never(state, level, pos, entityType))
                .isRedstoneConductor((state, level, pos) -> false)
                .isSuffocating((state, level, pos) -> false);

        return Registry.register(
                BuiltInRegistries.BLOCK,
                key,
                new TerrainMarkerBlock(properties)
        );
    }

    private static TerrainMarkerItem registerItem() {
        var key = ResourceKey.create(Registries.ITEM, KEY.id);
        var item = new TerrainMarkerItem(
                BLOCK,
                new Item.Properties()
                        .setId(key)
                        .rarity(Rarity.EPIC)
                        .useBlockDescriptionPrefix()
        );
        // Adds the block-to-item pair to Item.BY_BLOCK, so lookups from this block resolve to the
        // marker item.
        item.registerBlocks(Item.BY_BLOCK, item);
        return Registry.register(BuiltInRegistries.ITEM, key, item);
    }

    /** No-op; calling it forces the static registration of this class to run. */
    public static void ensureStaticallyLoaded() {
    }

    protected TerrainMarkerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // PLATFORM is the default kind, so defaultBlockState() and any state built from it without
        // setting KIND is a platform.
        registerDefaultState(stateDefinition.any().setValue(KIND, Kind.PLATFORM));
    }

    /** The {@link Kind} of a marker state (null for any non-marker block). */
    public static Kind kindOf(BlockState state) {
        // Returns null instead of reading KIND for other blocks, whose states lack the property;
        // an EDGE state gives Kind.EDGE, and a grass state gives null.
        return state.getBlock() instanceof TerrainMarkerBlock ? state.getValue(KIND) : null;
    }

    /** Canonical blockstate for a kind. */
    public static BlockState stateOf(Kind kind) {
        // The switch covers all three kinds with no default, so a new constant without a case
        // fails to compile.
        return switch (kind) {
            case PLATFORM -> PLATFORM;
            case EDGE -> EDGE;
            case BOUNDS -> BOUNDS;
        };
    }

    /** An item stack pre-set to a given kind. */
    public static ItemStack stackOf(Kind kind) {
        var stack = new ItemStack(ITEM);
        // Records only the kind in the block-state component; stackOf(Kind.BOUNDS) stores
        // kind=bounds.
        stack.set(
                DataComponents.BLOCK_STATE,
                BlockItemStateProperties.EMPTY.with(KIND, kind)
        );
        return stack;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(KIND);
    }

    /** No physical collision: the player freely moves within the marker volume. */
    @Override
    protected @NotNull VoxelShape getCollisionShape(@NotNull BlockState state,
                                                    @NotNull BlockGetter level,
                                                    @NotNull BlockPos pos,
                                                    @NotNull CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected boolean isPathfindable(@NotNull BlockState state, @NotNull PathComputationType type) {
        // Open for every path computation type, in line with the empty collision shape.
        return true;
    }

    @Override
    protected boolean skipRendering(@NotNull BlockState state, @NotNull BlockState adjacentBlockState,
                                    @NotNull Direction side) {
        // Tests the block only, so faces between any two terrain markers are culled even when
        // their kinds differ; a space-marker neighbour is a different block and falls to the
        // superclass rule.
        return adjacentBlockState.is(this)
                || super.skipRendering(state, adjacentBlockState, side);
    }

    @Override
    protected float getShadeBrightness(@NotNull BlockState state,
                                       @NotNull BlockGetter level,
                                       @NotNull BlockPos pos) {
        // Full shade brightness keeps ambient occlusion from darkening the marker.
        return 1.0f;
    }

    @Override
    protected boolean propagatesSkylightDown(@NotNull BlockState state) {
        // Skylight passes down through the marker instead of stopping at it.
        return true;
    }

    /** Pick-block keeps the marker's {@link Kind}. */
    @Override
    protected @NotNull ItemStack getCloneItemStack(@NotNull LevelReader level,
                                                   @NotNull BlockPos pos,
                                                   @NotNull BlockState state,
                                                   boolean includeData) {
        // The superclass stack carries no kind; the next step copies KIND from the picked state,
        // so an EDGE marker clones to an edge stack.
        var stack = super.getCloneItemStack(level, pos, state, includeData);
        stack.set(
                DataComponents.BLOCK_STATE,
                BlockItemStateProperties.EMPTY.with(KIND, state.getValue(KIND))
        );
        return stack;
    }

}
