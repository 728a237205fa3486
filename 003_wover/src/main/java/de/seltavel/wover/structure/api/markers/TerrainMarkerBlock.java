/*
 * Defines an unbreakable marker block with a kind property and registers it together with its
 * item. Static fields initialize in the order they are written: KIND, KEY, BLOCK, the three cached
 * states and then ITEM. That order matters, because the constructor and createBlockStateDefinition
 * read KIND, the states need BLOCK, and registerItem wraps BLOCK. The kind travels between block
 * and item in the BLOCK_STATE data component, which stackOf and getCloneItemStack both set.
 * Placing a stack therefore produces the matching state, and pick-block returns the matching
 * stack.
 */
package de.seltavel.wover.structure.api.markers;

import de.seltavel.wover.block.api.BlockRegistry;
import de.seltavel.wover.block.api.classify.BlockKey;
import de.seltavel.wover.entrypoint.LibWoverStructure;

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
 * A marker block placed in structure templates; its {@link Kind} tells the terrain platform
 * processing how to treat the marked position.
 */
public class TerrainMarkerBlock extends Block {
    /**
     * The serialized names are the values of the "kind" state property, and TerrainMarkerValidator
     * matches raw NBT strings against them.
     */
    public enum Kind implements StringRepresentable {
        PLATFORM("platform"),
        EDGE("edge"),
        BOUNDS("bounds");

        private final String name;

        Kind(String name) {this.name = name;}

        @Override
        public @NotNull String getSerializedName() {return name;}
    }

    public static final EnumProperty<Kind> KIND = EnumProperty.create("kind", Kind.class);

    public static final BlockKey<TerrainMarkerBlock> KEY = BlockRegistry
            .forMod(LibWoverStructure.C)
            .key("terrain_marker", TerrainMarkerBlock.class);

    /**
     * Must follow KIND and KEY, because register builds the block and its constructor reads KIND.
     */
    public static final TerrainMarkerBlock BLOCK = register();
    public static final BlockState PLATFORM = BLOCK.defaultBlockState().setValue(KIND, Kind.PLATFORM);
    public static final BlockState EDGE = BLOCK.defaultBlockState().setValue(KIND, Kind.EDGE);
    public static final BlockState BOUNDS = BLOCK.defaultBlockState().setValue(KIND, Kind.BOUNDS);
    /**
     * Must follow BLOCK, because registerItem wraps it.
     */
    public static final TerrainMarkerItem ITEM = registerItem();

    protected TerrainMarkerBlock(Properties properties) {
        super(properties);
        // PLATFORM is the default here, and it is also the fallback used by
        // TerrainMarkerItem.kindOf and by the validator's NBT parsing.
        registerDefaultState(stateDefinition.any().setValue(KIND, Kind.PLATFORM));
    }

    private static TerrainMarkerBlock register() {
        ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, KEY.id);

        // A hardness of -1 makes the block unbreakable by hand, and the large resistance survives
        // explosions. No collision and no occlusion let entities and light pass through, and
        // IMMOVEABLE stops pistons from moving it.
        BlockBehaviour.Properties settings = BlockBehaviour.Properties.of()
                                                                      .setId(blockKey)
                                                                      .mapColor(MapColor.NONE)
                                                                      .sound(SoundType.STONE)
                                                                      .strength(-1.0f, 3600000)
                                                                      .noLootTable()
                                                                      .noCollision()
                                                                      .noOcclusion()
                                                                      .pushReaction(PushReaction.IMMOVEABLE)
                                                                      .isValidSpawn((state, getter, pos, entityType) ->
                                                                              Blocks.never(state, getter, pos, entityType))
                                                                      .isRedstoneConductor((state, getter, pos) -> false)
                                                                      .isSuffocating((state, getter, pos) -> false);

        return Registry.register(BuiltInRegistries.BLOCK, blockKey, new TerrainMarkerBlock(settings));
    }

    private static TerrainMarkerItem registerItem() {
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, KEY.id);
        TerrainMarkerItem item = new TerrainMarkerItem(BLOCK, new Item.Properties().setId(itemKey)
                                                                                   .rarity(Rarity.EPIC)
                                                                                   .useBlockDescriptionPrefix());
        // Records the block-to-item mapping in Item.BY_BLOCK. Registry.register alone does not add
        // it, and lookups such as the block's asItem read that map.
        item.registerBlocks(Item.BY_BLOCK, item);
        return Registry.register(BuiltInRegistries.ITEM, itemKey, item);
    }

    /**
     * Does nothing; calling it forces the class to initialize, which registers the block and item.
     */
    public static void ensureStaticallyLoaded() {}

    /**
     * @return the kind of {@code state}, or {@code null} when it isn't a terrain marker
     */
    public static Kind kindOf(BlockState state) {
        // Checks the block first, because getValue would throw on a state that has no KIND
        // property.
        return state.getBlock() instanceof TerrainMarkerBlock
               ? state.getValue(KIND)
               : null;
    }

    public static BlockState stateOf(Kind kind) {
        return switch (kind) {
            case PLATFORM -> PLATFORM;
            case EDGE -> EDGE;
            case BOUNDS -> BOUNDS;
        };
    }

    /**
     * Stores the kind in the stack's BLOCK_STATE component. Placing the stack applies that
     * component, so the result is the chosen state rather than the default PLATFORM one.
     */
    public static ItemStack stackOf(Kind kind) {
        ItemStack stack = new ItemStack(ITEM);
        stack.set(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY.with(KIND, kind));
        return stack;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(KIND);
    }

    @Override
    protected @NotNull VoxelShape getCollisionShape(
            @NotNull BlockState state,
            @NotNull BlockGetter getter,
            @NotNull BlockPos pos,
            @NotNull CollisionContext context
    ) {
        return Shapes.empty();
    }

    @Override
    protected boolean isPathfindable(@NotNull BlockState state, @NotNull PathComputationType type) {
        return true;
    }

    @Override
    protected boolean skipRendering(
            @NotNull BlockState state,
            @NotNull BlockState adjacentState,
            @NotNull Direction direction
    ) {
        // Hides faces shared between two neighbouring markers of any kind, so a solid run of
        // markers only draws its outer surface.
        return adjacentState.is(this) || super.skipRendering(state, adjacentState, direction);
    }

    @Override
    protected float getShadeBrightness(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) {
        // A value of 1.0 means neighbouring blocks get no ambient occlusion darkening from a
        // marker.
        return 1.0f;
    }

    @Override
    protected boolean propagatesSkylightDown(@NotNull BlockState state) {
        return true;
    }

    @Override
    protected @NotNull ItemStack getCloneItemStack(
            @NotNull LevelReader level, @NotNull BlockPos pos, @NotNull BlockState state, boolean includeData
    ) {
        // The plain clone stack would carry no kind, so pick-block on an EDGE marker would name
        // and place a PLATFORM one. The next line copies the state's kind into the stack.
        ItemStack stack = super.getCloneItemStack(level, pos, state, includeData);
        stack.set(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY.with(KIND, state.getValue(KIND)));
        return stack;
    }
}
