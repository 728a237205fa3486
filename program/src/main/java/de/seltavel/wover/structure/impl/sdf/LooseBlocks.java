package de.seltavel.wover.structure.impl.sdf;

import de.seltavel.wover.block.api.TwoHighPlant;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.HugeMushroomBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LilyPadBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Classification and clearing of loose blocks (plants and other collision-free
 * blocks), falling blocks and trees in the columns a structure is placed into.
 */
final class LooseBlocks {
    private LooseBlocks() {
    }

    /**
     * Vegetation, snow layers and collision-free blocks that do not attach to a
     * side. Air, liquids and light blocks are never loose.
     */
    static boolean isLoose(BlockState state) {
        Block block = state.getBlock();
        // Liquids have no collision shape, so they must be excluded before the shape test.
        if (state.isAir() || block instanceof LiquidBlock) return false;
        if (block instanceof VegetationBlock || block instanceof SnowLayerBlock) {
            return true;
        }
        // Other collision-free blocks count as loose unless they attach to a side.
        if (!state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()
                || state.is(Blocks.LIGHT)) {
            return false;
        }
        // Any property with one of these names marks a block that hangs from or attaches to a
        // neighbour, such as a torch, vine or lantern. Such a block is not loose.
        for (var property : state.getProperties()) {
            if (SIDE_PROPERTIES.contains(property.getName())) return false;
        }
        return true;
    }

    private static final Set<String> SIDE_PROPERTIES = Set.of(
            "facing", "face", "attach_face", "north", "south", "east", "west",
            "up", "down", "hanging", "attached"
    );

    /** Lily pads over fluid are kept in place. */
    static boolean keeps(BlockState state, boolean fluidBelow) {
        // A lily pad is only kept when the caller reports fluid below it.
        return state.getBlock() instanceof LilyPadBlock && fluidBelow;
    }

    /** Whether the state is the upper half of a two-high plant. */
    static boolean isUpperHalf(BlockState state) {
        if (state.getBlock() instanceof TwoHighPlant plant) {
            return plant.isUpperHalf(state);
        }
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            return state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    == DoubleBlockHalf.UPPER;
        }
        return false;
    }

    /**
     * Clears a loose plant (and every loose block of the same kind directly on
     * top of it), leaving behind the fluid it was logged in.
     * Returns the number of blocks changed.
     */
    static int clearPlantAbove(SdfPlacer.Target target, int x, int y, int z, int maxY, boolean fluidBelow) {
        // maxY is inclusive. Cells above it are never read or written.
        if (y > maxY) return 0;
        BlockState first = target.get(x, y, z);
        if (!isLoose(first) || keeps(first, fluidBelow)) return 0;

        int changed = 0;
        BlockState plant = first;
        while (true) {
            // A waterlogged plant leaves its fluid block behind, and a dry one leaves air.
            target.set(x, y, z, plant.getFluidState().createLegacyBlock());
            changed++;
            if (y + 1 > maxY) return changed;
            BlockState above = target.get(x, y + 1, z);
            // The climb stops at the first cell that holds a different block or is not loose.
            if (above.getBlock() != plant.getBlock() || !isLoose(above)) return changed;
            plant = above;
            y++;
        }
    }

    /** Blocks a falling block drops through. */
    static boolean givesWay(BlockState state) {
        return state.isAir()
                || state.liquid()
                || state.canBeReplaced()
                || state.getBlock() instanceof BaseFireBlock;
    }

    /**
     * Drops a falling block and the falling blocks stacked on it down onto the
     * first block below that does not give way. Nothing moves if there is no
     * room to fall, no support above the floor, or the column reaches the top.
     * Returns the number of blocks changed.
     */
    static int settleFallingAbove(
            SdfPlacer.Target target,
            int x,
            int y,
            int z,
            int simulationFloor,
            int templateTop
    ) {
        if (y > templateTop || !(target.get(x, y, z).getBlock() instanceof FallingBlock)) {
            return 0;
        }
        int landing = y - 1;
        // Example: y=10 and floor=0, with air at 9 and 8 and stone at 7, gives landing=7.
        while (landing >= simulationFloor && givesWay(target.get(x, landing, z))) {
            landing--;
        }
        // landing == y-1 means the block already rests on support. landing below the floor means
        // nothing was found to land on.
        if (landing == y - 1 || landing < simulationFloor) return 0;

        int top = y;
        while (top < templateTop && target.get(x, top + 1, z).getBlock() instanceof FallingBlock) {
            top++;
        }
        // A column that reaches templateTop is left alone. This also keeps the read at top+1
        // within templateTop.
        if (top >= templateTop) {
            return 0;
        }

        // A loose plant on top of the column is cleared first, lily pads included because
        // fluidBelow is false. A waterlogged plant's fluid can then become the fill.
        int changed = clearPlantAbove(target, x, top + 1, z, templateTop, false);
        // the cells the column leaves are filled with a fluid source standing above it, else air
        BlockState vacated = target.get(x, top + 1, z);
        // Only a fluid source is copied down into the vacated cells. Flowing fluid and anything
        // else leave air.
        BlockState airBehind = vacated.getBlock() instanceof LiquidBlock && vacated.getFluidState().isSource()
                ? vacated
                : Blocks.AIR.defaultBlockState();

        // With landing=7 and y=10, fall=2. A column from 10 to 12 is copied to 8..10, and 11..12
        // get the fill.
        int fall = y - 1 - landing;
        for (int yy = y; yy <= top; yy++) {
            target.set(x, yy - fall, z, target.get(x, yy, z));
            changed++;
        }
        // Math.max keeps the fill from reaching below y when the fall is longer than the column.
        // For example, with a one-block column at 10 and fall=3, only cell 10 is filled, and cells
        // 8 and 9 stay as they were.
        for (int yy = Math.max(y, top - fall + 1); yy <= top; yy++) {
            target.set(x, yy, z, airBehind);
        }
        return changed;
    }

    /** Extra blocks that are removed together with a tree. */
    private static final TagKey<Block> TREE_PARTS = TagKey.create(
            Registries.BLOCK,
            Identifier.parse("wover:tree_parts")
    );

    static boolean isTreePart(BlockState state) {
        if (state.isAir()) return false;
        if (state.getBlock() instanceof HugeMushroomBlock) {
            return true;
        }
        // Tag checks throw IllegalStateException while tags are unbound. The fallback then counts
        // leaves, and pillar blocks with a wood sound, as tree parts.
        try {
            return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.is(BlockTags.WART_BLOCKS);
        } catch (IllegalStateException tagsNotBound) {
            // tags are not bound yet
            return state.getBlock() instanceof LeavesBlock
                    || state.getBlock() instanceof RotatedPillarBlock
                    && state.getSoundType() == SoundType.WOOD;
        }
    }

    /** Tree parts and any block in the wover:tree_parts tag. */
    static boolean isRemovedWithTree(BlockState state) {
        if (state.isAir()) return false;
        if (isTreePart(state)) return true;
        try {
            return state.is(TREE_PARTS);
        } catch (IllegalStateException tagsNotBound) {
            return false;
        }
    }

    static boolean isLeaves(BlockState state) {
        if (state.getBlock() instanceof LeavesBlock) {
            return true;
        }
        try {
            return state.is(BlockTags.LEAVES);
        } catch (IllegalStateException tagsNotBound) {
            return false;
        }
    }

    /** How far a tree is looked along a column before it is written off. */
    static final int TREE_HEIGHT = 48;

    /**
     * Clears the tree in a column: if the first non-air block is a tree part
     * other than leaves, every block removed with a tree up to the search
     * height is cut. Returns the number of blocks cut.
     */
    static int clearTreeAbove(SdfPlacer.Target target, int x, int y, int z, int maxY) {
        // skip the air above the start
        int seek = y;
        // Example: y=60 and maxY=200 give end=108.
        int end = Math.min(maxY, y + TREE_HEIGHT);
        while (seek <= end && target.get(x, seek, z).isAir()) seek++;
        if (seek > end) return 0;
        var first = target.get(x, seek, z);
        // A column that starts with leaves is left alone, and so is any other first block not
        // removed with a tree. Only a trunk or other tree part starts the cut.
        if (!isRemovedWithTree(first) || isLeaves(first)) return 0;
        int changed = 0;
        // Cut cells need not be connected. Every matching block up to end is removed, even above a
        // gap.
        for (int yy = seek; yy <= end; yy++) {
            if (isRemovedWithTree(target.get(x, yy, z))) {
                target.set(x, yy, z, Blocks.AIR.defaultBlockState());
                changed++;
            }
        }
        return changed;
    }
}
