/*
 * Starts a server through BlockStart and checks how content defined in files behaves in a running
 * world: registration, placement, growth, tools, redstone, villagers, spawning and pathfinding,
 * biome rules, the written catalogue, pack layering and the refusal of world packs. Each test gets
 * the server itself and changes blocks at its own coordinates, mostly with flag 3 so neighbours
 * are updated and clients told.
 */
package de.seltavel.wover.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.block.api.plants.GrowingDoublePlantBlock;
import de.seltavel.wover.block.api.plants.WaterloggableDoublePlantBlock;
import de.seltavel.wover.block.api.redstone.DiscoLampBlock;
import de.seltavel.wover.block.api.terrain.FilledCauldronBlock;
import de.seltavel.wover.block.impl.packs.WorldPackCheck;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.animal.sheep.SheepColorSpawnRules;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The block and villager jobs as the server start runs them, on the test content mod's files and the test .wover pack. */
class BlockJobsTest {
    /**
     * Throws NoSuchElementException for an unregistered id, so a missing block fails right at the
     * lookup rather than as a null later.
     */
    static Block block(String namespace, String path) {
        return BuiltInRegistries.BLOCK.getOptional(Identifier.fromNamespaceAndPath(namespace, path)).orElseThrow();
    }

    @Test
    void definitionFilesRegisterBlocksWithTheirItemsTraitsAndWoodType() {
        // Only started here; the checks then read the global registries.
        BlockStart.server();
        Block planks = block("blocktest", "ash_planks");
        // the wood type file's colour reaches the block through its material
        assertEquals(MapColor.COLOR_ORANGE, planks.defaultMapColor());
        // the wood material's flammable trait, applied at registration
        assertTrue(((FireBlock) Blocks.FIRE).getIgniteOdds(planks) > 0);
        // The item registered under the block's id must be a BlockItem, so the definition gave the
        // block its item.
        assertInstanceOf(BlockItem.class, BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("blocktest", "ash_planks")));
        // stairs made of the planks, a reference the loader resolves before registering them
        assertInstanceOf(StairBlock.class, block("blocktest", "ash_stairs"));
        // "item": "none"
        assertFalse(BuiltInRegistries.ITEM.containsKey(Identifier.fromNamespaceAndPath("blocktest", "dread_stone")));
        // the .wover pack in the game directory defines a block in its own namespace, and its tag binds on the server
        assertTrue(block("packtest", "pack_bricks").defaultBlockState().is(TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("packtest", "pack_tiles"))));
        // a barrel's valid block entity trait joins the barrel block entity type (its mixin opens the valid blocks)
        assertTrue(BlockEntityTypes.BARREL.isValid(block("blocktest", "ash_barrel").defaultBlockState()));
    }

    @Test
    void aPlantsSurvivesOnTraitDecidesWhereItsVegetationBlockStands() {
        // The sprout is only tested with canSurvive, never placed, so the block below is all that
        // differs between the two checks.
        ServerLevel level = BlockStart.server().overworld();
        BlockState sprout = block("blocktest", "sand_sprout").defaultBlockState();
        BlockPos pos = new BlockPos(8, 64, 8);
        // the leaf litter would stand on dirt; the trait (through the vegetation block mixin) wants sand
        level.setBlock(pos.below(), Blocks.SAND.defaultBlockState(), 3);
        assertTrue(sprout.canSurvive(level, pos));
        // Same position, only the block below changes, so the two results isolate the soil rule.
        level.setBlock(pos.below(), Blocks.DIRT.defaultBlockState(), 3);
        assertFalse(sprout.canSurvive(level, pos));
    }

    @Test
    void aGrowingDoublePlantAgesOnTheLevelsRandomTicks() {
        ServerLevel level = BlockStart.server().overworld();
        BlockState lower = block("blocktest", "tall_reed").defaultBlockState();
        BlockPos pos = new BlockPos(40, 64, 40);
        // Both halves are set by hand, TOP marking the upper one; growth is then left to random
        // ticks alone.
        level.setBlock(pos, lower, 3);
        level.setBlock(pos.above(), lower.setValue(GrowingDoublePlantBlock.TOP, true), 3);
        // three random positions a section a tick, one growth in five: about 20000 ticks to full age
        for (int i = 0; i < 400_000 && level.getBlockState(pos).getValue(GrowingDoublePlantBlock.AGE) < GrowingDoublePlantBlock.MAX_AGE; i++) {
            // The supplier always answers true; the cap of 400000 ticks is twenty times the
            // expected time, and the loop stops as soon as the lower half is fully grown.
            level.tick(() -> true);
        }
        // Both halves must reach the maximum, so growth has to carry over to the upper half.
        assertEquals(GrowingDoublePlantBlock.MAX_AGE, level.getBlockState(pos).getValue(GrowingDoublePlantBlock.AGE));
        assertEquals(GrowingDoublePlantBlock.MAX_AGE, level.getBlockState(pos.above()).getValue(GrowingDoublePlantBlock.AGE));
    }

    @Test
    void boneMealAgesAGrowingPlantAndIsUsedUp() {
        ServerLevel level = BlockStart.server().overworld();
        // A player in the overworld, since the bone meal and the plant items below are used
        // through a player's hand.
        ServerPlayer player = new ServerPlayer(BlockStart.server(), level, "Gardener", UUID.randomUUID());
        level.addNewPlayer(player);
        BlockState lower = block("blocktest", "tall_reed").defaultBlockState();
        BlockPos pos = new BlockPos(44, 64, 40);
        level.setBlock(pos, lower, 3);
        level.setBlock(pos.above(), lower.setValue(GrowingDoublePlantBlock.TOP, true), 3);
        // Two bone meal, so one left shows exactly one was used.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE_MEAL, 2));
        // Clicks the top face of the upper half; the lower half is checked too, so the growth must
        // reach both halves.
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos.above()), Direction.UP, pos.above(), false));
        assertEquals(1, level.getBlockState(pos).getValue(GrowingDoublePlantBlock.AGE));
        assertEquals(1, level.getBlockState(pos.above()).getValue(GrowingDoublePlantBlock.AGE));
        assertEquals(1, player.getMainHandItem().getCount());
    }

    @Test
    void aDoublePlantIsPlacedOnlyBelowRoomAndHoldsTheWaterItIsPlacedIn() {
        ServerLevel level = BlockStart.server().overworld();
        ServerPlayer player = new ServerPlayer(BlockStart.server(), level, "Planter", UUID.randomUUID());
        level.addNewPlayer(player);
        Block reed = block("blocktest", "tall_reed");
        BlockPos covered = new BlockPos(48, 64, 40);
        // Soil below and stone above the target cell: the cell is free but the upper half has no
        // room.
        level.setBlock(covered.below(), Blocks.DIRT.defaultBlockState(), 3);
        level.setBlock(covered.above(), Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(reed));
        // Using the item on the top face of the block below places into the cell above it, here
        // covered.
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(covered.below()), Direction.UP, covered.below(), false));
        // no room for the upper half: nothing is placed and the stone above stays
        assertFalse(level.getBlockState(covered).is(reed));
        assertTrue(level.getBlockState(covered.above()).is(Blocks.STONE));
        BlockPos wet = new BlockPos(52, 64, 40);
        level.setBlock(wet.below(), Blocks.DIRT.defaultBlockState(), 3);
        // A water source fills the target cell, so the lower half takes its place.
        level.setBlock(wet, Blocks.WATER.defaultBlockState(), 3);
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(wet.below()), Direction.UP, wet.below(), false));
        // the lower half keeps the water it took the place of; the upper half stands in air and holds none
        assertTrue(level.getBlockState(wet).getValue(WaterloggableDoublePlantBlock.WATERLOGGED));
        assertTrue(level.getBlockState(wet.above()).is(reed));
        assertFalse(level.getBlockState(wet.above()).getValue(WaterloggableDoublePlantBlock.WATERLOGGED));
    }

    @Test
    void aDrippingDripstoneFillsTheModsCauldronBelowItsTipOnTheLevelsRandomTicks() {
        ServerLevel level = BlockStart.server().overworld();
        FilledCauldronBlock cauldron = (FilledCauldronBlock) block("blocktest", "dripstone_cauldron");
        // Hanging with its tip down; the two stacked dripstones put the tip at the lower one.
        BlockState hanging = block("blocktest", "dripping_dripstone").defaultBlockState().setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.DOWN);
        BlockPos top = new BlockPos(72, 72, 72);
        level.setBlock(top, hanging, 3);
        level.setBlock(top.below(), hanging, 3);
        // Six below the top, which leaves four air blocks between the tip and the cauldron.
        BlockPos below = top.below(6);
        level.setBlock(below, Blocks.CAULDRON.defaultBlockState(), 3);
        // three random positions of 4096 in the section a tick: about 4000 ticks for the three drips from empty to full
        for (int i = 0; i < 100_000 && !level.getBlockState(below).is(cauldron); i++) level.tick(() -> true);
        // The first loop waits for the vanilla cauldron to become the mod's cauldron after a drip,
        // this one for it to fill; each is capped at 100000 ticks, so a stall ends in the
        // assertion.
        for (int i = 0; i < 100_000 && !cauldron.isFull(level.getBlockState(below)); i++) level.tick(() -> true);
        assertTrue(cauldron.isFull(level.getBlockState(below)));
    }

    @Test
    void anAxeStripsAStripableBlock() {
        ServerLevel level = BlockStart.server().overworld();
        ServerPlayer player = new ServerPlayer(BlockStart.server(), level, "Player", UUID.randomUUID());
        level.addNewPlayer(player);
        BlockPos pos = new BlockPos(0, 64, 4);
        level.setBlock(pos, block("blocktest", "ash_planks").defaultBlockState(), 3);
        // A vanilla iron axe, so the stripping must come through the axe's normal use on the mod's
        // block.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        assertEquals(block("blocktest", "smooth_ash_planks"), level.getBlockState(pos).getBlock());
    }

    @Test
    void aPoweredDiscoControllerStepsThroughItsFramesOnTheTicksAndItsLampsFollowWithTheChase() {
        MinecraftServer server = BlockStart.server();
        ServerLevel level = server.overworld();
        DiscoLampBlock lamp = (DiscoLampBlock) block("blocktest", "disco_lamp");
        // Controller at x 0, lamps one and two blocks east; each row of frames is read in that
        // order.
        BlockPos controller = new BlockPos(0, 64, 20);
        level.setBlock(controller, block("blocktest", "disco_controller").defaultBlockState(), 3);
        level.setBlock(controller.east(), lamp.defaultBlockState(), 3);
        level.setBlock(controller.offset(2, 0, 0), lamp.defaultBlockState(), 3);
        // One row per tick: the frames of the controller, the next lamp and the farthest lamp, all
        // read with the lamp's frame property.
        List<List<Integer>> shown = new ArrayList<>();
        for (int tick = 0; tick < 4; tick++) {
            // powered from the second tick on; the wave "x" lags each lamp one frame per block east
            if (tick == 1) level.setBlock(controller.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            server.tickServer();
            List<Integer> frames = new ArrayList<>();
            for (int dx = 0; dx < 3; dx++) frames.add(level.getBlockState(controller.offset(dx, 0, 0)).getValue(lamp.frame()));
            // Tick 0 has no power, so all show 0; at tick 1, [2, 1, 3] is the controller at frame
            // 2, the next lamp one behind at 1, and the farthest one behind that, wrapping from 1
            // to 3.
            shown.add(frames);
        }
        // frames 1, 2, 3 at 20 fps and full power: one beat a tick
        assertEquals(List.of(List.of(0, 0, 0), List.of(2, 1, 3), List.of(3, 2, 1), List.of(1, 3, 2)), shown);
        // Taking the redstone block away and ticking once must bring the farthest lamp back to
        // frame 0.
        level.setBlock(controller.west(), Blocks.AIR.defaultBlockState(), 3);
        server.tickServer();
        assertEquals(0, level.getBlockState(controller.offset(2, 0, 0)).getValue(lamp.frame()));
    }

    @Test
    void aProfessionFileRegistersItsJobSiteAndTrades() {
        BlockStart.server();
        VillagerProfession carpenter = BuiltInRegistries.VILLAGER_PROFESSION.getValue(Identifier.fromNamespaceAndPath("blocktest", "carpenter"));
        // Finds the point of interest type bound to the plank state; orElseThrow fails if that
        // block is no job site.
        var jobSite = PoiTypes.forState(block("blocktest", "smooth_ash_planks").defaultBlockState()).orElseThrow();
        assertTrue(carpenter.acquirableJobSite().test(jobSite));
        assertEquals("blocktest:carpenter/level_2", carpenter.tradeSetsByLevel().get(2).identifier().toString());
        assertTrue(BuiltInRegistries.VILLAGER_TYPE.containsKey(Identifier.fromNamespaceAndPath("blocktest", "ashland")));
    }

    @Test
    void noMobSpawnsNearATerrifyingBlock() {
        ServerLevel level = BlockStart.server().overworld();
        // An empty anonymous subclass gives a concrete Mob of the polar bear type.
        Mob bear = new Mob(EntityTypes.POLAR_BEAR, level) {
        };
        bear.setPos(new Vec3(0.5, 64, 0.5));
        // The same mob and the same third argument in both checks, so the dread stone two blocks
        // away is the only difference.
        assertTrue(NaturalSpawner.isValidPositionForMob(level, bear, 100));
        level.setBlock(new BlockPos(2, 64, 0), block("blocktest", "dread_stone").defaultBlockState(), 3);
        assertFalse(NaturalSpawner.isValidPositionForMob(level, bear, 100));
    }

    @Test
    void aPathfindingMobMovesAwayFromATerrifyingBlock() {
        MinecraftServer server = BlockStart.server();
        // Far from this class's other blocks near the origin, so none of them lies on the bear's
        // path.
        BlockPos dread = new BlockPos(-200, 64, -200);
        server.overworld().setBlock(dread, block("blocktest", "dread_stone").defaultBlockState(), 3);
        // The double cast through EntityType<?> gives the type the PathfinderMob constructor
        // takes, hence the suppressed unchecked warning.
        @SuppressWarnings("unchecked")
        var type = (EntityType<? extends PathfinderMob>) (EntityType<?>) EntityTypes.POLAR_BEAR;
        PathfinderMob bear = new PathfinderMob(type, server.overworld()) {
        };
        // Starts on the bottom centre of the block three east of the stone.
        bear.setPos(Vec3.atBottomCenterOf(dread.offset(3, 0, 0)));
        server.overworld().addFreshEntity(bear);
        for (int i = 0; i < 100; i++) server.tickServer();
        // After 100 server ticks the bear must be more than 8 blocks away; its position is the
        // failure message.
        assertTrue(bear.position().distanceTo(Vec3.atCenterOf(dread)) > 8, bear.position().toString());
    }

    @Test
    void sheepInATaggedBiomeSpawnColourful() {
        var meadow = BlockStart.server().registryAccess().lookupOrThrow(Registries.BIOME)
                .getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("meadow")));
        // A fixed seed makes the 20 draws the same on every run.
        RandomSource random = RandomSource.create(1);
        for (int i = 0; i < 20; i++) {
            DyeColor color = SheepColorSpawnRules.getSheepColor(meadow, random);
            // None of white, the greys, black or brown may come up in the tagged meadow.
            assertFalse(Set.of(DyeColor.WHITE, DyeColor.LIGHT_GRAY, DyeColor.GRAY, DyeColor.BLACK, DyeColor.BROWN).contains(color), color.toString());
        }
    }

    @Test
    void theCatalogueIsWrittenOnceTheBlockItemsAreRegistered() throws Exception {
        BlockStart.server();
        // The catalogue lies in the game folder BlockStart uses and must exist after the start;
        // its block kinds must list the stairs kind.
        var catalog = JsonParser.parseString(Files.readString(BlockStart.game.resolve("catalog.json"))).getAsJsonObject();
        assertTrue(catalog.getAsJsonObject("blocks").getAsJsonObject("kinds").has("wover:structural/stairs"));
    }

    @Test
    void aShimWhoseRulesMatchIsLayeredOverTheModsPackAndOneWhoseRulesDontIsNot() {
        BlockStart.server();
        // the test content mod's block tag: stone in its pack, dirt in shim/current (rules match), sand in shim/future (they don't)
        var shimmed = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("blocktest", "shimmed"));
        // Dirt from the matching shim is in and stone from the mod's own pack is out, so the
        // shim's tag replaces the pack's; sand from the shim whose rules fail stays out.
        assertTrue(Blocks.DIRT.defaultBlockState().is(shimmed));
        assertFalse(Blocks.STONE.defaultBlockState().is(shimmed));
        assertFalse(Blocks.SAND.defaultBlockState().is(shimmed));
    }

    @Test
    void aWorldDataPackThatDefinesABlockRefusesTheStart() {
        // The shared start runs first; the second server gets its own world folder and only the
        // world pack.
        BlockStart.server();
        MinecraftServer world = new MinecraftServer(BlockStart.game.resolve("other-world"), List.of(BlockStart.RESOURCES.resolve("world-pack")));
        // startServer must throw this exception, and the first offender must list exactly the one
        // block the pack defines.
        var refused = assertThrows(WorldPackCheck.UnregisteredDefinitionsException.class, world::startServer);
        assertEquals(List.of(Identifier.fromNamespaceAndPath("worldtest", "stray_bricks")), refused.offenders().getFirst().blocks());
    }
}
