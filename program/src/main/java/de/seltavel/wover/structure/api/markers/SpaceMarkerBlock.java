/*
 * Defines one block with a six-valued kind blockstate, plus its item, and registers both during
 * class initialisation. Static fields must run in source order: the key is built, the block is
 * registered in the built-in block registry, one cached state per kind is derived from its default
 * state, and the item is registered and linked to the block. Markers are unbreakable, immovable,
 * have no collision and drop no loot. Static helpers convert between kinds, states and item
 * stacks, and an item stack's block-state component carries the kind.
 */
package de.seltavel.wover.structure.api.markers;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wover.block.api.BlockRegistry;
import de.seltavel.wover.block.api.classify.BlockKey;

import java.util.Locale;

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
import org.jetbrains.annotations.Nullable;

/**
 * Single-block editor marker for structure spaces.
 * <p>
 * The {@link Kind} is persisted as the {@code kind} blockstate. Markers have <em>no collision</em>
 * ({@link #getCollisionShape}), are unbreakable, immovable and drop no loot.
 */
public class SpaceMarkerBlock extends Block{
    /** Role of a space-marker block (persisted as the {@code kind} blockstate). */
    public enum Kind implements StringRepresentable {
        /**
         * Each token is the value stored in the kind blockstate and matched by byName; tokens must
         * stay lowercase and distinct, since byName lowercases its input and returns the first
         * match.
         */
        WALKABLE("walkable"),
        WALL("wall"),
        WINDOW("window"),
        CEILING("ceiling"),
        FLOOR("floor"),
        CLEAR("clear");

        private final String name;

        Kind(String name) {
            this.name = name;
        }

        @Override
        public @NotNull String getSerializedName() {
            return name;
        }

        /** Resolve by the case-insensitive token, or {@code null} if unknown. */
        public static @Nullable Kind byName(@Nullable String name) {
            if (name == null) return null;
            // Locale.ROOT keeps case folding independent of the default locale; "Wall" becomes
            // "wall" and resolves to WALL, while "door" falls through the loop to null.
            var n = name.toLowerCase(Locale.ROOT);
            for (var k : values()) if (k.name.equals(n)) return k;
            return null;
        }
    }

    /**
     * Shared by the state definition, the cached states and the item-stack components; "kind" is
     * the key under which the value is stored.
     */
    public static final EnumProperty<Kind> KIND = EnumProperty.create("kind", Kind.class);

    /**
     * Must be initialised before BLOCK because register() reads KEY.id; the block and the item are
     * both registered under this id.
     */
    public static final BlockKey<SpaceMarkerBlock> KEY = BlockRegistry
            .forMod(LibWoverStructure.C)
            .key("space_marker", SpaceMarkerBlock.class);

    /**
     * BLOCK must come after KEY and before the cached states and ITEM, which all dereference it;
     * placed later, they would read null.
     */
    public static final SpaceMarkerBlock BLOCK = register();

    /**
     * Each cached state starts from the default state (WALKABLE, set in the constructor) and
     * overrides only KIND, so stateOf can hand out these shared instances.
     */
    public static final BlockState WALKABLE = BLOCK.defaultBlockState().setValue(KIND, Kind.WALKABLE);
    public static final BlockState WALL = BLOCK.defaultBlockState().setValue(KIND, Kind.WALL);
    public static final BlockState WINDOW = BLOCK.defaultBlockState().setValue(KIND, Kind.WINDOW);
    public static final BlockState CEILING = BLOCK.defaultBlockState().setValue(KIND, Kind.CEILING);
    public static final BlockState FLOOR = BLOCK.defaultBlockState().setValue(KIND, Kind.FLOOR);
    public static final BlockState CLEAR = BLOCK.defaultBlockState().setValue(KIND, Kind.CLEAR);

    /**
     * Registered last because registerItem passes BLOCK to the item constructor.
     */
    public static final SpaceMarkerItem ITEM = registerItem();

    private static SpaceMarkerBlock register() {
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
                new SpaceMarkerBlock(properties)
        );
    }

    private static SpaceMarkerItem registerItem() {
        var key = ResourceKey.create(Registries.ITEM, KEY.id);
        var item = new SpaceMarkerItem(
                BLOCK,
                new Item.Properties()
                        .setId(key)
                        .rarity(Rarity.EPIC)
                        .useBlockDescriptionPrefix()
        );
        // Enters the block-to-item pair in Item.BY_BLOCK, so lookups from this block to its item
        // find the marker item.
        item.registerBlocks(Item.BY_BLOCK, item);
        return Registry.register(BuiltInRegistries.ITEM, key, item);
    }

    /** No-op; calling it forces the static registration of this class to run. */
    public static void ensureStaticallyLoaded() {
    }

    protected SpaceMarkerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // super has already built the state definition from createBlockStateDefinition, so any()
        // has KIND and WALKABLE can become the default kind.
        registerDefaultState(stateDefinition.any().setValue(KIND, Kind.WALKABLE));
    }

    /** The {@link Kind} of a marker state (null for any non-marker block). */
    public static @Nullable Kind kindOf(BlockState state) {
        // Checks the block type first, because other blocks' states lack KIND; a stone state
        // yields null, and the WALL state yields Kind.WALL.
        return state.getBlock() instanceof SpaceMarkerBlock ? state.getValue(KIND) : null;
    }

    /** Canonical blockstate for a kind. */
    public static BlockState stateOf(Kind kind) {
        // The switch covers every Kind with no default, so adding a constant without a case here
        // fails to compile.
        return switch (kind) {
            case WALKABLE -> WALKABLE;
            case WALL -> WALL;
            case WINDOW -> WINDOW;
            case CEILING -> CEILING;
            case FLOOR -> FLOOR;
            case CLEAR -> CLEAR;
        };
    }

    /** An item stack pre-set to a given kind. */
    public static ItemStack stackOf(Kind kind) {
        var stack = new ItemStack(ITEM);
        // Stores only KIND in the stack's block-state component; stackOf(Kind.FLOOR) carries
        // kind=floor.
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
        // Returned for every kind and context, so no entity collides with any marker state.
        return Shapes.empty();
    }

    @Override
    protected boolean isPathfindable(@NotNull BlockState state, @NotNull PathComputationType type) {
        // Returns true for every PathComputationType, so land, water and air pathfinding all treat
        // the marker as open space.
        return true;
    }

    @Override
    protected boolean skipRendering(@NotNull BlockState state, @NotNull BlockState adjacentBlockState,
                                    @NotNull Direction side) {
        // Compares the block, not the state, so the face between two markers of different kinds
        // (e.g. WALL beside FLOOR) is skipped too; any other neighbour falls back to the
        // superclass rule.
        return adjacentBlockState.is(this)
                || super.skipRendering(state, adjacentBlockState, side);
    }

    @Override
    protected float getShadeBrightness(@NotNull BlockState state,
                                       @NotNull BlockGetter level,
                                       @NotNull BlockPos pos) {
        // Full brightness keeps ambient occlusion from darkening the marker.
        return 1.0f;
    }

    @Override
    protected boolean propagatesSkylightDown(@NotNull BlockState state) {
        // Skylight passes straight down through markers instead of being blocked by them.
        return true;
    }

    /** Pick-block keeps the marker's {@link Kind}. */
    @Override
    protected @NotNull ItemStack getCloneItemStack(@NotNull LevelReader level,
                                                   @NotNull BlockPos pos,
                                                   @NotNull BlockState state,
                                                   boolean includeData) {
        // The superclass stack has no kind; the component set next copies KIND from the picked
        // state, so picking a CEILING marker yields a ceiling stack.
        var stack = super.getCloneItemStack(level, pos, state, includeData);
        stack.set(
                DataComponents.BLOCK_STATE,
                BlockItemStateProperties.EMPTY.with(KIND, state.getValue(KIND))
        );
        return stack;
    }

}
