package de.seltavel.wover.test.api.gametest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

/**
 * Checks that the plants of a mod are washed away by fluids.
 * <p>
 * {@link #findTagMismatches} compares each plant's collision shape with the
 * {@code #minecraft:washed_away_by_fluids} tag. {@link #washEach} plants the
 * blocks inside stone cages, pours a fluid source above each of them and
 * waits until the fluid has replaced every plant.
 */
public final class FluidWashSweep {
    /**
     * Plant cells run from MIN to MAX on x and z, and the ring at 0 and MAX + 1 = 7 is wall. This
     * gives 6 * 6 * 2 = 72 slots.
     */
    private static final int MIN = 1;
    private static final int MAX = 6;
    /** Floor heights of the cage layers. */
    private static final int[] LAYERS = {2, 5};
    /** Number of plant slots: 6x6 cells per layer. */
    public static final int CAPACITY = (MAX - MIN + 1) * (MAX - MIN + 1) * LAYERS.length;

    private FluidWashSweep() {
    }

    public static String id(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }

    /** Every block of {@code namespace} the predicate recognizes as a plant. */
    public static List<Block> plantsIn(String namespace, Predicate<Block> isPlant) {
        List<Block> found = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            if (BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals(namespace)
                    && isPlant.test(block)) {
                found.add(block);
            }
        }
        return found;
    }

    /** True when the default state of the block has no collision shape. */
    public static boolean shouldBeWashedAway(GameTestHelper helper, Block block) {
        // Only the default state is probed, at the test origin.
        return block.defaultBlockState()
                .getCollisionShape(helper.getLevel(), helper.absolutePos(BlockPos.ZERO))
                .isEmpty();
    }

    /** True for blocks that are neither a fluid nor able to hold one. */
    public static boolean isDecidedByTag(Block block) {
        return !(block instanceof LiquidBlockContainer) && !(block instanceof LiquidBlock);
    }

    /**
     * Mismatches between the collision geometry and
     * {@code #minecraft:washed_away_by_fluids}, for the blocks whose fate the
     * tag alone decides.
     */
    public static List<String> findTagMismatches(GameTestHelper helper, List<Block> plants) {
        List<String> failures = new ArrayList<>();
        for (Block block : plants) {
            if (!isDecidedByTag(block)) continue;
            boolean expected = shouldBeWashedAway(helper, block);
            boolean tagged = block.defaultBlockState().is(BlockTags.WASHED_AWAY_BY_FLUIDS);
            if (expected && !tagged) {
                failures.add(id(block) + " has no collision shape but is not in #minecraft:washed_away_by_fluids");
            } else if (!expected && tagged) {
                failures.add(id(block) + " has a collision shape but is in #minecraft:washed_away_by_fluids");
            }
        }
        return failures;
    }

    /**
     * Builds the stone cages, plants every block on the first of
     * {@code soils} it survives on, pours {@code fluid} above each planted
     * block and succeeds once the fluid has replaced all of them.
     * <p>
     * Throws when there are more plants than {@link #CAPACITY}. Returns the
     * plants that survived on none of the soils and were therefore skipped.
     */
    public static List<Block> washEach(GameTestHelper helper, Block fluid, List<Block> plants, List<Block> soils) {
        for (int layer : LAYERS) {
            for (int x = 0; x <= MAX + 1; x++) {
                for (int z = 0; z <= MAX + 1; z++) {
                    boolean wall = x < MIN || x > MAX || z < MIN || z > MAX;
                    // Each layer spans three rows: a stone floor at layer - 1, the plant at layer
                    // and the fluid source at layer + 1. Layers 2 and 5 therefore use y 1..3 and
                    // 4..6 without overlap.
                    for (int y = layer - 1; y <= layer + 1; y++) {
                        boolean solid = wall || y == layer - 1;
                        put(helper, new BlockPos(x, y, z), solid
                                ? Blocks.STONE.defaultBlockState()
                                : Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }

        List<Block> skipped = new ArrayList<>();
        List<Block> planted = new ArrayList<>();
        List<BlockPos> positions = new ArrayList<>();
        int slot = 0;
        for (Block block : plants) {
            // The capacity is checked before the plant is tried, so a plant arriving after all 72
            // slots are used throws even if it would have been skipped.
            if (slot >= CAPACITY) {
                throw helper.assertionException(Component.literal("more plants than the " + CAPACITY
                        + " slots of one wash test - split the list"));
            }
            BlockPos rel = slot(slot);
            if (!plant(helper, rel, block, soils)) {
                // The slot is cleared but not advanced, so the next plant reuses it.
                put(helper, rel, Blocks.AIR.defaultBlockState());
                skipped.add(block);
            } else {
                planted.add(block);
                positions.add(rel);
                slot++;
            }
        }

        // Place a fluid source above each plant and schedule its first flow tick.
        Fluid type = fluid.defaultBlockState().getFluidState().getType();
        for (BlockPos rel : positions) {
            BlockPos source = helper.absolutePos(rel.above());
            helper.getLevel().setBlock(source, fluid.defaultBlockState(), 18);
            helper.getLevel().scheduleTick(source, type, type.getTickDelay(helper.getLevel()));
        }

        // Succeeds once every plant position holds the fluid.
        helper.succeedWhen(() -> {
            List<String> failures = new ArrayList<>();
            for (int i = 0; i < planted.size(); i++) {
                BlockState now = helper.getBlockState(positions.get(i));
                // isSame also accepts the flowing form of the fluid.
                if (!now.getFluidState().getType().isSame(type)) {
                    failures.add(id(fluid) + " did not wash away " + id(planted.get(i))
                            + " (now " + now + ")");
                }
            }
            // succeedWhen reruns this check until it stops throwing, so a plant still standing is
            // only reported when the test times out.
            GameTestAssertions.failIfAny(helper, "Fluid wash regression", failures);
        });
        return skipped;
    }

    /**
     * Fills a layer row by row. With width 6 and 36 cells per layer, slot 40 lies in layer y = 5
     * at x = 5, z = 1. Slots of 72 and above have no layer, and the capacity check keeps them out.
     */
    private static BlockPos slot(int i) {
        int width = MAX - MIN + 1;
        int perLayer = width * width;
        int layer = LAYERS[i / perLayer];
        int inLayer = i % perLayer;
        return new BlockPos(MIN + inLayer % width, layer, MIN + inLayer / width);
    }

    /**
     * Puts the plant on the first soil that lets it survive. Returns false
     * when none of the soils does, leaving stone below.
     */
    private static boolean plant(GameTestHelper helper, BlockPos rel, Block block, List<Block> soils) {
        // Soils are tried in list order, and the first that lets the plant survive is kept. An
        // empty list plants nothing.
        for (Block soil : soils) {
            put(helper, rel.below(), soil.defaultBlockState());
            // The plant is placed before the check, so survival is judged with the current soil
            // below it.
            put(helper, rel, block.defaultBlockState());
            if (block.defaultBlockState().canSurvive(helper.getLevel(), helper.absolutePos(rel))) {
                return true;
            }
        }
        // The plant itself is left in place, and the caller clears it.
        put(helper, rel.below(), Blocks.STONE.defaultBlockState());
        return false;
    }

    private static void put(GameTestHelper helper, BlockPos rel, BlockState state) {
        helper.getLevel().setBlock(helper.absolutePos(rel), state, 50);
    }

}
