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
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Helpers for blocks that hold nothing up: vegetation, snow layers and
 * collisionless blocks that do not attach to a side, as well as falling
 * blocks and trees standing above a placed structure.
 */
final class LooseBlocks {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private LooseBlocks() {}

    /**
     * Block state property names that tie a block to a side it leans on or
     * hangs from.
     */
    private static final Set<String> SIDE_PROPERTIES =
            Set.of("facing", "face", "attach_face",
                    "north", "south", "east", "west", "up", "down",
                    "hanging", "attached");

    /**
     * Air and liquids are never loose. The collision shape is taken with an empty block getter at
     * the origin, so it is judged as if the block stood alone.
     */
    static boolean isLoose(BlockState state) {
        Block b = state.getBlock();
        boolean empty = state.isAir() || b instanceof LiquidBlock;
        if (empty) return false;
        //vegetation and snow layers are always loose
        if (b instanceof VegetationBlock || b instanceof SnowLayerBlock) return true;
        //a collisionless block is loose unless it is a light block or
        //attaches to a side through one of its properties
        if (!state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty() || state.is(Blocks.LIGHT)) return false;
        for (Property<?> p : state.getProperties()) {
            // A single side property is enough to make a collisionless block count as attached.
            if (SIDE_PROPERTIES.contains(p.getName())) return false;
        }
        return true;
    }

    /**
     * Whether the block is kept in place: a lily pad stays when there is
     * fluid below it.
     */
    static boolean keeps(BlockState state, boolean fluidBelow) {
        // Only lily pads are ever kept, and only when fluid is below.
        return state.getBlock() instanceof LilyPadBlock && fluidBelow;
    }

    /**
     * Whether the block is the upper half of a two block high plant, either
     * as reported by a {@link TwoHighPlant} or by
     * {@code DOUBLE_BLOCK_HALF}.
     */
    static boolean isUpperHalf(BlockState state) {
        if (state.getBlock() instanceof TwoHighPlant plant) {
            return plant.isUpperHalf(state);
        }
        return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER;
    }

    /**
     * Clears a loose plant starting at the given position, together with
     * every block of the same kind stacked directly above it. Each cleared
     * block is replaced by its fluid.
     *
     * @return the number of blocks cleared
     */
    static int clearPlantAbove(SdfPlacer.Target target, int x, int y, int z, int maxY, boolean fluidBelow) {
        if (y > maxY) return 0;
        BlockState plant = target.get(x, y, z);
        // Lily pads are only kept when they are the first block. A lily pad stacked higher up is
        // cleared with the rest.
        if (!isLoose(plant) || keeps(plant, fluidBelow)) return 0;
        int removed = 0;
        while (true) {
            // The block becomes its own fluid, so a waterlogged plant leaves its water behind.
            target.set(x, y, z, plant.getFluidState().createLegacyBlock());
            removed++;
            if (y + 1 > maxY) break;
            BlockState next = target.get(x, y + 1, z);
            // Blocks are compared, not states, so different ages or halves of the same plant are
            // cleared together. The stack ends at the first other block or non-loose block.
            if (next.getBlock() != plant.getBlock() || !isLoose(next)) break;
            plant = next;
            y++;
        }
        return removed;
    }

    /**
     * Whether a falling block would drop through this position: air,
     * liquid, replaceable blocks and fire.
     */
    static boolean givesWay(BlockState state) {
        return state.isAir() || state.liquid() || state.canBeReplaced()
                || state.getBlock() instanceof BaseFireBlock;
    }

    /**
     * Lets a column of falling blocks starting at the given position drop
     * down until it rests on something that does not give way. The space
     * it leaves is filled with air, or with the fluid source standing on
     * top of the column.
     *
     * @return the number of blocks changed
     */
    static int settleFallingAbove(SdfPlacer.Target target, int x, int y, int z, int minY, int maxY) {
        // The column starts at y. Blocks below y are not part of it.
        if (y > maxY || !(target.get(x, y, z).getBlock() instanceof FallingBlock)) return 0;
        //find the first block below that holds the column
        int floor = y - 1;
        while (floor >= minY && givesWay(target.get(x, floor, z))) floor--;
        // Nothing moves when the block directly below holds the column, or when nothing holds it
        // down to minY.
        if (floor == y - 1 || floor < minY) return 0;
        int top = y;
        while (top < maxY && target.get(x, top + 1, z).getBlock() instanceof FallingBlock) top++;
        // A column reaching maxY is left alone, because what lies above it cannot be seen.
        if (top >= maxY) return 0;
        //loose cover on top of the column goes with it
        int changed = clearPlantAbove(target, x, top + 1, z, maxY, false);
        //a fluid source above the column flows into the space it leaves
        BlockState over = target.get(x, top + 1, z);
        BlockState left = over.getBlock() instanceof LiquidBlock && over.getFluidState().isSource() ? over : Blocks.AIR.defaultBlockState();
        // For example, with y = 10 and a floor at 6, fall is 3. Blocks from 10 to top move to 7 to
        // top - 3.
        int fall = (y - 1 - floor);
        // Going upward is what makes this work: each write lands on a cell that has already been
        // read.
        for (int yy = y; yy <= top; yy++) {
            target.set(x, yy - fall, z, target.get(x, yy, z));
            changed++;
        }
        // Only the cells the column leaves are filled. With y = 10, top = 11 and fall = 3, the
        // blocks land on 7 and 8. Cells 10 and 11 get the fill, and cell 9 keeps what it had. The
        // changed count covers only the moved blocks.
        for (int yy = Math.max(y, top - fall + 1); yy <= top; yy++) {
            target.set(x, yy, z, left);
        }
        return changed;
    }

    /**
     * Additional blocks that are removed together with a tree.
     */
    private static final TagKey<Block> TREE_PARTS =
            TagKey.create(Registries.BLOCK, Identifier.parse("wover:tree_parts"));

    static boolean isTreePart(BlockState state) {
        if (state.isAir()) return false;
        if (state.getBlock() instanceof HugeMushroomBlock) return true;
        //without bound tags, fall back to leaves and wooden pillars
        try {
            // The tag checks throw IllegalStateException while tags are unbound, which sends the
            // check to the fallback.
            return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.is(BlockTags.WART_BLOCKS);
        } catch (IllegalStateException tagsNotBound) {
            // Only wooden-sounding pillars count, so stone pillars and other rotated blocks are
            // kept.
            return state.getBlock() instanceof LeavesBlock || state.getBlock() instanceof RotatedPillarBlock && state.getSoundType() == SoundType.WOOD;
        }
    }

    /** Whether the block is removed together with a tree. */
    static boolean isRemovedWithTree(BlockState state) {
        if (state.isAir()) return false;
        if (isTreePart(state)) return true;
        try {
            // The custom tag only widens the check. Unbound tags count as not matching.
            return state.is(TREE_PARTS);
        } catch (IllegalStateException tagsNotBound) {
            return false;
        }
    }

    /** Whether the block is a leaves block. */
    static boolean isLeaves(BlockState state) {
        if (state.getBlock() instanceof LeavesBlock) return true;
        try {
            return state.is(BlockTags.LEAVES);
        } catch (IllegalStateException tagsNotBound) {
            return false;
        }
    }

    /**
     * How far above a position a tree is searched and cleared.
     */
    static final int TREE_HEIGHT = 48;

    /**
     * Removes a tree standing above the given position. The first non-air
     * block above must be a tree part that is not leaves; then every block
     * in the column up to {@link #TREE_HEIGHT} that belongs to a tree is
     * replaced with air.
     *
     * @return the number of blocks removed, zero when no tree stands above
     */
    static int clearTreeAbove(SdfPlacer.Target target, int x, int y, int z, int maxY) {
        // The search window is y to min(maxY, y + 48), both ends included, so it spans at most 49
        // blocks.
        int end = Math.min(maxY, y + TREE_HEIGHT);
        int start = y;
        while (start <= end && target.get(x, start, z).isAir()) start++;
        if (start > end) return 0;
        BlockState first = target.get(x, start, z);
        //leaves alone above the position do not mark a tree standing here
        if (!isRemovedWithTree(first) || isLeaves(first)) return 0;
        int removed = 0;
        for (int yy = start; yy <= end; yy++) {
            // Every tree block in the window is removed, even past gaps of air or other blocks.
            if (isRemovedWithTree(target.get(x, yy, z))) {
                target.set(x, yy, z, Blocks.AIR.defaultBlockState());
                removed++;
            }
        }
        return removed;
    }
}
