/*
 * Exercises registration and gameplay on a started server. Each test calls BlockStart.server()
 * first, then looks up itemtest content by id through the static id, item and block helpers. The
 * checks cover items defined in code and in files, a stone set's family of blocks, a wood set's
 * wall hanging sign, a creative tab's contents, and a challenge controller that scores ball hits
 * and pays reward tiers. The challenge tests move time forward by calling tickServer in loops, so
 * their expectations are counted in server ticks.
 */
package de.seltavel.wover.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.block.BlockStart;
import de.seltavel.wover.block.api.classify.Material;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.challenge.api.ChallengeRegistry;
import de.seltavel.wover.challenge.impl.ChallengeControllerBlockEntity;
import de.seltavel.wover.challenge.impl.ChallengeRuns;
import de.seltavel.wover.item.impl.ball.BallEntity;
import de.seltavel.wover.item.impl.ball.BallItem;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The item, set, tab and challenge jobs as the server start runs them, on the test content mod's namespace itemtest. */
class ItemJobsTest {
    /**
     * Every lookup in this class, and the block lookups in ItemRulesTest, go through this itemtest
     * namespace.
     */
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("itemtest", path);
    }

    /**
     * orElseThrow turns a missing registration into a NoSuchElementException, which fails the test
     * instead of returning a default item.
     */
    static Item item(String path) {
        return BuiltInRegistries.ITEM.getOptional(id(path)).orElseThrow();
    }

    static Block block(String path) {
        return BuiltInRegistries.BLOCK.getOptional(id(path)).orElseThrow();
    }

    @Test
    void itemsDefinedInCodeAndInFilesAreRegisteredWithWhatTheirKindsResolved() {
        BlockStart.server();
        // in code, when the registries freeze: a food
        assertEquals(8, item("apple_pie").components().get(DataComponents.FOOD).nutrition());
        // in files: a ball with its settings, and a helmet of the armor material file bronze.json
        assertEquals(2f, assertInstanceOf(BallItem.class, item("red_ball")).settings().mass());
        Item helmet = item("bronze_helmet");
        // The expected max damage is the game's helmet factor of 11 times a material durability of
        // 12, which gives 132.
        assertEquals(11 * 12, helmet.components().get(DataComponents.MAX_DAMAGE));
        // The equippable component's asset id must be itemtest:bronze, which ties the helmet to
        // the bronze armor material.
        assertEquals(id("bronze"), helmet.components().get(DataComponents.EQUIPPABLE).assetId().orElseThrow().identifier());
        assertEquals(2.0, helmet.components().get(DataComponents.ATTRIBUTE_MODIFIERS).modifiers().getFirst().modifier().amount());
    }

    @Test
    void aBlockSetRegistersTheBlocksAndItemsOfItsFamily() {
        BlockStart.server();
        assertInstanceOf(StairBlock.class, block("slate_stairs"));
        assertInstanceOf(SlabBlock.class, block("slate_slab"));
        assertInstanceOf(WallBlock.class, block("slate_wall"));
        for (String path : List.of("slate", "slate_stairs", "slate_slab", "slate_wall")) {
            // each block of the set has its item, and the strength of the set's material
            assertTrue(BuiltInRegistries.ITEM.containsKey(id(path)), path);
            // Every block of the set must carry the destroy time of the stone material's strength,
            // so a shape that ignored the set's material would fail here.
            assertEquals(Material.STONE.base().get(MaterialValues.STRENGTH).destroy(), block(path).defaultDestroyTime(), path);
        }
    }

    @Test
    void aWoodSetsHangingSignHangsOnWallsAsTheGameNamesItsWallHangingSigns() {
        BlockStart.server();
        // The set's hanging sign registers its wall variant under the game's naming,
        // larch_wall_hanging_sign, as a WallHangingSignBlock.
        assertInstanceOf(WallHangingSignBlock.class, block("larch_wall_hanging_sign"));
    }

    @Test
    void aCreativeTabFileShowsItsListedItemsInOrder() {
        BlockStart.server();
        // The display items are built with ItemDisplayParameters(false) and compared as an ordered
        // list, so both the order and the left-out id count.
        CreativeModeTab gear = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("gear"));
        // the listed id that no item has is left out
        assertEquals(List.of(item("red_ball"), item("bronze_helmet"), item("slate_stairs")),
                gear.getDisplayItems(new CreativeModeTab.ItemDisplayParameters(false)).stream().map(ItemStack::getItem).toList());
        assertEquals(item("bronze_helmet"), gear.getIconItem().getItem());
    }

    @Test
    void aChallengeAtItsControllerCountsTheHitsOfItsRunAndPaysTheTiersReached() {
        MinecraftServer server = BlockStart.server();
        ServerLevel level = server.overworld();
        assertEquals(5, ChallengeRegistry.get(level, id("target_practice")).orElseThrow().duration());
        // The controller sits at 8, 64, 8, and the player is placed on the block above it, where
        // stepping on the controller starts a run.
        BlockPos at = new BlockPos(8, 64, 8);
        level.setBlock(at, block("range_controller").defaultBlockState(), 3);
        ServerPlayer player = new ServerPlayer(server, level, "Runner", UUID.randomUUID());
        level.addNewPlayer(player);
        player.setPos(Vec3.atBottomCenterOf(at.above()));
        // stepping onto the controller starts a run, which supplies three balls
        for (int i = 0; i < 4; i++) server.tickServer();
        // Four ticks are enough for the run to start and hand out the balls. The block entity is
        // cast to reach its run state and score.
        ChallengeControllerBlockEntity controller = (ChallengeControllerBlockEntity) level.getBlockEntity(at);
        assertTrue(controller.isRunning());
        assertEquals(item("red_ball"), player.getMainHandItem().getItem());
        assertEquals(3, player.getMainHandItem().getCount());

        // Using the item throws one ball. Its entity is then found within four blocks of the
        // controller so it can be passed to hit directly.
        player.useItem(InteractionHand.MAIN_HAND);
        BallEntity ball = level.getEntitiesOfClass(BallEntity.class, new AABB(at).inflate(4), b -> true).getFirst();
        // a target hit off its centre (power 8 of 15) scores 10 * 8 / 15, rounded up; a slate block 4
        BlockPos target = at.offset(5, 0, 0);
        level.setBlock(target, Blocks.TARGET.defaultBlockState(), 3);
        // hit is called directly rather than waiting for a flight; true means the hit counted. At
        // power 8, 10 * 8 / 15 is 5.33, which rounds up to 6. The slate block adds 4, so the score
        // is 10.
        assertTrue(ChallengeRuns.hit(level, ball, target, Blocks.TARGET.defaultBlockState().setValue(BlockStateProperties.POWER, 8), 8));
        assertTrue(ChallengeRuns.hit(level, ball, target.above(), block("slate").defaultBlockState(), 0));
        assertEquals(10, controller.score());

        // the run lasts its five seconds; it pays the tier of 4 points, not the one of 12, and takes back the balls
        for (int i = 0; i < 100 && controller.isRunning(); i++) server.tickServer();
        // The loop allows at most 100 ticks, five seconds at 20 ticks per second, and stops once
        // the run ends. A score of 10 reaches the tier of 4 but not the one of 12, so only 4 is
        // rewarded.
        assertFalse(controller.isRunning());
        assertEquals(Set.of(4), controller.rewarded(player));
        // The reached tier's reward lies as one dropped stick within two blocks of the controller.
        // The main hand is empty because the run took its balls back.
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2), e -> e.getItem().is(Items.STICK)).size() == 1);
        assertTrue(player.getMainHandItem().isEmpty());
    }

    @Test
    void aThrownBallThatHitsATargetScoresInTheRun() {
        MinecraftServer server = BlockStart.server();
        ServerLevel level = server.overworld();
        // This controller sits at z = -40, away from the other challenge test's controller at 8,
        // 64, 8.
        BlockPos at = new BlockPos(8, 64, -40);
        level.setBlock(at, block("range_controller").defaultBlockState(), 3);
        ServerPlayer player = new ServerPlayer(server, level, "Pitcher", UUID.randomUUID());
        level.addNewPlayer(player);
        player.setPos(Vec3.atBottomCenterOf(at.above()));
        for (int i = 0; i < 4; i++) server.tickServer();
        ChallengeControllerBlockEntity controller = (ChallengeControllerBlockEntity) level.getBlockEntity(at);
        // a wall of targets three blocks ahead of the player, who looks south
        for (int y = 0; y < 3; y++) level.setBlock(at.offset(0, y + 1, 3), Blocks.TARGET.defaultBlockState(), 3);
        // Here the ball is really thrown, toward targets at z + 3 that stand one to three blocks
        // above the controller.
        player.useItem(InteractionHand.MAIN_HAND);
        // Up to 20 ticks, one second, are allowed for the ball to reach the wall; the loop ends at
        // the first tick that leaves a score.
        for (int i = 0; i < 20 && controller.score() == 0; i++) server.tickServer();
        assertTrue(controller.score() > 0);
    }
}
