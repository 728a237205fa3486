/*
 * Drives the portal features end to end on the one server that PortalStart starts and keeps for
 * the whole run. Each test builds a frame with PortalStart.frame and lights it by item use, fire,
 * poured water, a placed block or WoverPortals.tryLight. The travel tests then put a player in the
 * portal plane and tick the server until he has moved. The worlds and the event listeners persist
 * between tests, so each test uses its own corner coordinates to keep its frames apart. The
 * helpers below simulate a right click with a chosen stack, build the magma frame of
 * "portaltest:hearth", and check that a 2×3 interior is lit and recorded as a given portal.
 */
package de.seltavel.wover.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import de.seltavel.wover.block.api.classify.Kind;
import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.PortalEvents;
import de.seltavel.wover.portal.api.PortalLight;
import de.seltavel.wover.portal.api.PortalRegistry;
import de.seltavel.wover.portal.api.WoverPortals;
import de.seltavel.wover.portal.api.ignition.PortalIgnitionRegistry;
import de.seltavel.wover.portal.api.link.ExitTarget;
import de.seltavel.wover.portal.api.link.LinkStrategyRegistry;
import de.seltavel.wover.portal.api.link.PortalRect;
import de.seltavel.wover.portal.impl.data.PortalInstanceData;
import de.seltavel.wover.portal.impl.travel.PortalExit;
import de.seltavel.wover.portal.impl.travel.PortalTravel;
import de.seltavel.wover.portal.impl.travel.ReturnPoint;
import de.seltavel.wover.portal.impl.travel.ReturnPoints;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The portal jobs as the start runs them, on the portal "portaltest:gate" of the test data pack. */
class PortalJobsTest {
    /**
     * The same id names a block, used by hearth as the keystone, and an item, looked up in the
     * item registry when the keystone is placed by hand.
     */
    static final Identifier ASH_PLANKS = Identifier.fromNamespaceAndPath("blocktest", "ash_planks");

    /**
     * Clicks the top face of frameBlock with a fresh flint and steel; the tests read a Success
     * result as the portal having taken the click.
     */
    static InteractionResult useFlintOn(ServerPlayer player, BlockPos frameBlock) {
        return useOn(player, new ItemStack(Items.FLINT_AND_STEEL), frameBlock, Direction.UP);
    }

    /**
     * Whatever the main hand held is replaced first, so each call uses exactly the given stack;
     * the hit location is the block's centre, with face giving the side that was clicked.
     */
    static InteractionResult useOn(ServerPlayer player, ItemStack stack, BlockPos block, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(block), face, block, false));
    }

    /** The portal "portaltest:hearth" of the test data pack: a magma block frame, its top row's second block the ash plank keystone. */
    static void hearth(ServerLevel level, BlockPos corner) {
        // A 2×3 interior gives a 4×5 ring with offsets 0..3 in x and 0..4 in y, so offset(1, 4, 0)
        // is the second block of the top row, which is swapped from magma to ash planks.
        PortalStart.frame(level, corner, 2, 3, Blocks.MAGMA_BLOCK);
        level.setBlockAndUpdate(corner.offset(1, 4, 0), BuiltInRegistries.BLOCK.getValue(ASH_PLANKS).defaultBlockState());
    }

    static void assertLitBy(String portal, ServerLevel level, BlockPos corner) {
        // For a 2×3 frame the interior runs from offset (1, 1) to (2, 3); every one of those six
        // cells must be the test gate block.
        for (BlockPos p : BlockPos.betweenClosed(corner.offset(1, 1, 0), corner.offset(2, 3, 0))) {
            assertSame(PortalStart.gate, level.getBlockState(p).getBlock(), p.toShortString());
        }
        // The portal recorded at the lower left interior cell must be the expected definition, for
        // example "portaltest:sealed" for a stone frame, so a frame lit by the wrong definition
        // fails here.
        assertEquals(portal, PortalInstanceData.of(level).first(corner.offset(1, 1, 0)).key().identifier().toString());
    }

    @Test
    void theDataPackDefinesThePortal() {
        MinecraftServer server = PortalStart.server();
        PortalDefinition gate = server.registryAccess().lookupOrThrow(PortalRegistry.PORTAL_REGISTRY)
                .getValue(Identifier.fromNamespaceAndPath("portaltest", "gate"));
        assertEquals(Level.NETHER, gate.destination().dimension());
        // The gate's shape rows are 4 cells wide including both frame columns, so 4 − 2 = 2 is the
        // interior width.
        assertEquals(2, gate.shape().orElseThrow().width() - 2);
        // the built-in ignition and link types the data names
        assertEquals(5, PortalIgnitionRegistry.PORTAL_IGNITIONS.size());
        assertEquals(8, LinkStrategyRegistry.LINK_STRATEGIES.size());
        // the blocks entry point bound the portal kind
        assertTrue(Kind.CODEC.parse(JsonOps.INSTANCE, new JsonPrimitive("wover:technical/portal")).isSuccess());
    }

    @Test
    void theIgnitionItemLightsTheFrame() {
        // The frame stands at z 0 and the player at z 2.5, inside the interior's x range and two
        // blocks in front of the frame.
        ServerLevel level = PortalStart.server().overworld();
        BlockPos corner = new BlockPos(0, 64, 0);
        PortalStart.frame(level, corner, 2, 3);
        ServerPlayer player = PortalStart.player(level, 1.5, 65, 2.5);
        // The click hits the bottom frame block under the left interior column.
        assertInstanceOf(InteractionResult.Success.class, useFlintOn(player, corner.offset(1, 0, 0)));
        for (BlockPos p : BlockPos.betweenClosed(corner.offset(1, 1, 0), corner.offset(2, 3, 0))) {
            assertSame(PortalStart.gate, level.getBlockState(p).getBlock(), p.toShortString());
        }
        // The gate's ignition is declared with its flag set, and the check shows the single flint
        // and steel is consumed.
        assertTrue(player.getMainHandItem().isEmpty(), "the ignition item is used up");
    }

    @Test
    void aFrameOfTheWrongSizeStaysDark() {
        ServerLevel level = PortalStart.server().overworld();
        BlockPos corner = new BlockPos(0, 64, 20);
        // A 3×3 interior does not match the gate's fixed 2×3 interior, so the click falls through
        // to vanilla flint and steel.
        PortalStart.frame(level, corner, 3, 3);
        ServerPlayer player = PortalStart.player(level, 1.5, 65, 22.5);
        useFlintOn(player, corner.offset(1, 0, 0));
        assertSame(Blocks.FIRE, level.getBlockState(corner.offset(1, 1, 0)).getBlock(), "flint and steel only sets fire");
        // Vanilla use only wears the item, so the hand still holds it.
        assertFalse(player.getMainHandItem().isEmpty());
    }

    @Test
    void aTravellerInTheLitPortalArrivesAtTheExitOfABuiltDestinationPortal() {
        MinecraftServer server = PortalStart.server();
        ServerLevel level = server.overworld();
        // The frame is at x 100 so it stays clear of the frames the other tests build near x 0.
        BlockPos corner = new BlockPos(100, 64, 0);
        PortalStart.frame(level, corner, 2, 3);
        ServerPlayer player = PortalStart.player(level, 101.5, 65, 2.5);
        useFlintOn(player, corner.offset(1, 0, 0));
        // The source rectangle is read before travelling, because the same value is needed to
        // recompute the expected exit.
        PortalRect source = PortalInstanceData.of(level).first(corner.offset(1, 1, 0)).rect();
        // This places the player inside the portal plane at z 0.5, facing yaw 30 and pitch 10, so
        // that his turn and pitch can be traced through the exit.
        player.snapTo(101.5, 65, 0.5, 30, 10);
        Vec3 at = player.position();
        // The loop stops as soon as the player leaves the overworld; 100 ticks is only a bound so
        // that a failing portal cannot hang the test.
        for (int i = 0; i < 100 && player.level() == level; i++) server.tickServer();

        ServerLevel nether = server.getLevel(Level.NETHER);
        assertSame(nether, player.level());
        // the link built a portal there, lit it and sent the traveller through it
        PortalInstanceData.Instance exit = PortalInstanceData.of(nether).all().getFirst();
        assertSame(PortalStart.gate, nether.getBlockState(exit.min()).getBlock());
        // The expected arrival is recomputed with PortalExit.place from the entry point relative
        // to the source, zero motion and the player's box, so the test follows the placement rules
        // instead of fixing coordinates.
        PortalExit.Placement placed = PortalExit.place(source, exit.rect(),
                PortalExit.relative(source, at, player.getBbWidth(), player.getBbHeight()), Vec3.ZERO,
                player.getBbWidth(), player.getBbHeight(), false);
        assertEquals(placed.pos(), player.position());
        // he keeps his own yaw, turned with the portal, and his pitch
        assertEquals(30 + placed.quarterTurns() * 90, player.getYRot());
        assertEquals(10, player.getXRot());
    }

    @Test
    void otherModsVetoTheLightSeeItAndSupplyTheTrip() {
        MinecraftServer server = PortalStart.server();
        ServerLevel level = server.overworld();
        BlockPos corner = new BlockPos(200, 64, 0);
        PortalStart.frame(level, corner, 2, 3);
        ServerPlayer player = PortalStart.player(level, 201.5, 65, 2.5);
        // A one-element array serves as a flag that the lambda can read and the test can flip
        // later.
        boolean[] veto = {true};
        List<PortalLight> lit = new ArrayList<>();
        Vec3 elsewhere = new Vec3(300.5, 70, 300.5);
        // the events keep their listeners for the rest of the run: these act on this test's player only
        PortalEvents.BEFORE_LIGHT.subscribe(light -> light.player() != player || !veto[0]);
        PortalEvents.AFTER_LIGHT.subscribe(light -> {
            if (light.player() == player) lit.add(light);
        });
        // For this player the trip is replaced by a transition inside the source level to
        // elsewhere, with zero motion and zero rotation; other entities keep their own transition.
        PortalEvents.BEFORE_TRAVEL.subscribe(trip -> trip.entity() != player ? trip.transition()
                : new TeleportTransition(trip.source(), elsewhere, Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));

        useFlintOn(player, corner.offset(1, 0, 0));
        // With the light vetoed, flint and steel acts as in vanilla and places fire.
        assertSame(Blocks.FIRE, level.getBlockState(corner.offset(1, 1, 0)).getBlock(), "the veto keeps the frame dark");
        assertTrue(lit.isEmpty());
        veto[0] = false;
        useFlintOn(player, corner.offset(1, 0, 0));
        assertSame(PortalStart.gate, level.getBlockState(corner.offset(1, 1, 0)).getBlock());
        // The first lit cell is the lower left interior cell, compared as a packed BlockPos long.
        assertEquals(corner.offset(1, 1, 0).asLong(), lit.getFirst().cells().getLong(0));

        player.snapTo(201.5, 65, 0.5, 0, 0);
        // The player arrives in the same level, so the loop waits for his position instead of a
        // change of level.
        for (int i = 0; i < 100 && !player.position().equals(elsewhere); i++) server.tickServer();
        assertSame(level, player.level());
        assertEquals(elsewhere, player.position());
    }

    @Test
    void aClosedPortalIsLitByTheApiAndNotByTheItem() {
        ServerLevel level = PortalStart.server().overworld();
        BlockPos corner = new BlockPos(0, 64, 80);
        // A stone frame is matched by "portaltest:sealed" from the test data pack; it does not
        // respond to the item, as the fire check after the click shows.
        PortalStart.frame(level, corner, 2, 3, Blocks.STONE);
        ServerPlayer player = PortalStart.player(level, 1.5, 65, 82.5);
        useFlintOn(player, corner.offset(1, 0, 0));
        assertSame(Blocks.FIRE, level.getBlockState(corner.offset(1, 1, 0)).getBlock());
        // Any interior cell will do; here it is the top right one, at offset (2, 3).
        assertTrue(WoverPortals.tryLight(level, corner.offset(2, 3, 0)));
        assertLitBy("portaltest:sealed", level, corner);
    }

    @Test
    void fireSetByFlintAndSteelInTheFrameLightsAFirePortal() {
        ServerLevel level = PortalStart.server().overworld();
        BlockPos corner = new BlockPos(0, 64, 120);
        hearth(level, corner);
        // on the side of the frame, mid-air: fire stands there only because it lights the portal
        useOn(PortalStart.player(level, 1.5, 65, 118.5), new ItemStack(Items.FLINT_AND_STEEL), corner.offset(0, 2, 0), Direction.EAST);
        assertLitBy("portaltest:hearth", level, corner);
    }

    @Test
    void waterPouredFromABucketIntoTheFrameLightsAFluidPortal() {
        ServerLevel level = PortalStart.server().overworld();
        BlockPos corner = new BlockPos(0, 64, 140);
        hearth(level, corner);
        ServerPlayer player = PortalStart.player(level, 1.5, 65, 138.5);
        // The pitch of 45 aims the bucket's ray down at the frame's bottom, so the water lands
        // inside the interior.
        player.snapTo(1.5, 65, 138.5, 0, 45); // looking at the frame's bottom
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
        player.useItem(InteractionHand.MAIN_HAND);
        assertLitBy("portaltest:hearth", level, corner);
        // The poured bucket is left empty in the hand, the same as a vanilla placement.
        assertSame(Items.BUCKET, player.getMainHandItem().getItem());
    }

    @Test
    void placingTheKeystoneLightsAKeystonePortal() {
        ServerLevel level = PortalStart.server().overworld();
        BlockPos corner = new BlockPos(0, 64, 160);
        hearth(level, corner);
        // The keystone is removed first, so that placing it afterwards is what completes the
        // portal.
        level.setBlockAndUpdate(corner.offset(1, 4, 0), Blocks.AIR.defaultBlockState());
        // Placing against the east face of offset (0, 4) puts the planks at offset (1, 4), the
        // keystone cell.
        useOn(PortalStart.player(level, 1.5, 65, 158.5), new ItemStack(BuiltInRegistries.ITEM.getValue(ASH_PLANKS)), corner.offset(0, 4, 0), Direction.EAST);
        assertLitBy("portaltest:hearth", level, corner);
    }

    @Test
    void placingTheLastFrameBlockLightsAClosedPortal() {
        ServerLevel level = PortalStart.server().overworld();
        BlockPos corner = new BlockPos(0, 64, 180);
        hearth(level, corner);
        // The left column's lowest frame block is removed, leaving a single gap.
        level.setBlockAndUpdate(corner.offset(0, 1, 0), Blocks.AIR.defaultBlockState());
        // Placing on the top face of the corner block fills offset (0, 1), the gap.
        useOn(PortalStart.player(level, 1.5, 65, 178.5), new ItemStack(Items.MAGMA_BLOCK), corner, Direction.UP);
        assertLitBy("portaltest:hearth", level, corner);
    }

    @Test
    void aTravellerIsBroughtBackByTheReturnLinkToWhereHeLeft() {
        MinecraftServer server = PortalStart.server();
        ServerLevel level = server.overworld();
        BlockPos corner = new BlockPos(100, 64, 60);
        PortalStart.frame(level, corner, 2, 3);
        ServerPlayer player = PortalStart.player(level, 101.5, 65, 62.5);
        useFlintOn(player, corner.offset(1, 0, 0));
        player.snapTo(101.5, 65, 60.5, 0, 0);
        for (int i = 0; i < 100 && player.level() == level; i++) server.tickServer();
        // The return point is stored under the overworld portal's key and is read right after the
        // first trip, before the return uses it up.
        ReturnPoint left = ReturnPoints.get(player, PortalInstanceData.of(level).first(corner.offset(1, 1, 0)).key());
        assertSame(server.getLevel(Level.NETHER), player.level());
        assertEquals(Level.OVERWORLD, left.dimension());
        // he stands in the nether's portal; once off cooldown it takes him back
        for (int i = 0; i < 1000 && player.level() != level; i++) server.tickServer();
        assertSame(level, player.level());
        assertEquals(left.pos(), player.position());
        assertTrue(ReturnPoints.snapshot(player).isEmpty(), "the return point is used up");
    }

    @Test
    void anArrivalThroughAPortalWithoutItsOwnCooldownStartsTheDefaultOne() {
        MinecraftServer server = PortalStart.server();
        ServerLevel level = server.overworld();
        // RegistryOps lets the codec write and read registry references such as blocks and
        // dimensions.
        var ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        JsonObject json = PortalDefinition.CODEC.encodeStart(ops, server.registryAccess().lookupOrThrow(PortalRegistry.PORTAL_REGISTRY)
                .getValue(Identifier.fromNamespaceAndPath("portaltest", "gate"))).getOrThrow().getAsJsonObject();
        // Setting the cooldown to 0 in the encoded copy gives a definition that has no cooldown of
        // its own.
        json.addProperty("cooldown", 0);
        PortalDefinition instant = PortalDefinition.CODEC.parse(ops, json).getOrThrow();
        ServerPlayer player = PortalStart.player(level, 0.5, 65, 300.5);
        // A transition is built and its post-teleport step run directly on the player, without any
        // actual travel through a frame.
        PortalTravel.transition(player, level, ExitTarget.at(player.position()),
                PortalRect.around(Direction.Axis.X, new BlockPos(0, 65, 300), new BlockPos(1, 67, 300)), instant)
                .postTeleportTransition().onTransition(player);
        assertTrue(player.isOnPortalCooldown(), "it is not sent straight back");
    }

    @Test
    void breakingAFrameBlockCollapsesTheLitPortal() {
        ServerLevel level = PortalStart.server().overworld();
        BlockPos corner = new BlockPos(0, 64, 40);
        PortalStart.frame(level, corner, 2, 3);
        useFlintOn(PortalStart.player(level, 1.5, 65, 42.5), corner.offset(1, 0, 0));
        assertSame(PortalStart.gate, level.getBlockState(corner.offset(2, 3, 0)).getBlock());
        // The bottom frame block is destroyed without drops.
        level.destroyBlock(corner.offset(1, 0, 0), false);
        for (BlockPos p : BlockPos.betweenClosed(corner.offset(1, 1, 0), corner.offset(2, 3, 0))) {
            assertTrue(level.getBlockState(p).isAir(), p.toShortString());
        }
        // The collapse also removes the instance record, so the last interior cell has no portal.
        assertTrue(PortalInstanceData.of(level).at(corner.offset(2, 3, 0)).isEmpty());
    }
}
