/*
 * Checks where each built-in link strategy sends a traveller from the overworld to the end, using
 * the definition "portaltest:gate" on the shared server. resolve builds a LinkContext with the X
 * axis, a scale of 1.0, an approximate exit position and a canCreate flag, then reads the
 * ExitTarget the strategy returns, which is empty when it finds no exit. Each test works at its
 * own coordinates in the end, because blocks placed and portals lit by one test stay in that
 * world.
 */
package de.seltavel.wover.portal.impl.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.portal.PortalStart;
import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.PortalRegistry;
import de.seltavel.wover.portal.api.link.ExitTarget;
import de.seltavel.wover.portal.api.link.LinkContext;
import de.seltavel.wover.portal.api.link.LinkStrategy;
import de.seltavel.wover.portal.api.link.PortalPlatform;
import de.seltavel.wover.portal.impl.travel.ReturnPoint;
import de.seltavel.wover.portal.impl.travel.ReturnPoints;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Where each link strategy sends a traveller, in the end dimension of the start. */
class LinkStrategiesTest {
    /**
     * The key matches the definition that PortalTestMod writes.
     */
    static final ResourceKey<PortalDefinition> GATE = PortalRegistry.createKey(Identifier.fromNamespaceAndPath("portaltest", "gate"));

    static ServerLevel end() {
        return PortalStart.server().getLevel(Level.END);
    }

    /**
     * The arguments go to LinkContext in this order: overworld as source, end as target, the
     * traveller, the key and definition, the X axis, the approximate exit, scale 1.0, a false
     * flag, then canCreate.
     */
    static Optional<ExitTarget> resolve(LinkStrategy link, Entity entity, BlockPos approx, boolean canCreate) {
        ServerLevel end = end();
        PortalDefinition gate = end.registryAccess().lookupOrThrow(PortalRegistry.PORTAL_REGISTRY).getValue(GATE);
        return link.resolve(new LinkContext(PortalStart.server().overworld(), end, entity, GATE, gate, Direction.Axis.X,
                approx, 1.0, false, canCreate));
    }

    /**
     * An item entity serves as a traveller that is not a player.
     */
    static Entity item(ServerLevel level) {
        return new ItemEntity(level, 0, 64, 0, new ItemStack(Items.BOOK));
    }

    @Test
    void fixedAndKnownPositionsAreTakenWhenTheyLieInTheWorld() {
        Entity e = item(end());
        assertEquals(new Vec3(2.5, 70, 2.5), resolve(LinkStrategy.fixed(new Vec3(2.5, 70, 2.5)), e, BlockPos.ZERO, false).orElseThrow().pos());
        // A height of 300 lies above the end's build height, so the fixed position is refused.
        assertTrue(resolve(LinkStrategy.fixed(new Vec3(2.5, 300, 2.5)), e, BlockPos.ZERO, false).isEmpty());
        // the known position nearest to the approximate exit wins
        LinkStrategy known = LinkStrategy.knownLocation(new BlockPos(50, 70, 0), new BlockPos(-10, 70, 0), new BlockPos(0, 900, 0));
        // Seen from the origin, (50, 70, 0) is 50 away and (-10, 70, 0) only 10, while (0, 900, 0)
        // lies outside the world; the winner is returned centred in its block as (-9.5, 70, 0.5).
        assertEquals(new Vec3(-9.5, 70, 0.5), resolve(known, e, BlockPos.ZERO, false).orElseThrow().pos());
    }

    @Test
    void surfaceLinksStandOnTheGround() {
        ServerLevel end = end();
        end.setBlockAndUpdate(new BlockPos(300, 40, 300), Blocks.OBSIDIAN.defaultBlockState());
        Entity e = item(end);
        // The only block below the approximate position is the obsidian at y 40, so the exit
        // stands on it at y 41, centred in x and z.
        assertEquals(new Vec3(300.5, 41, 300.5), resolve(LinkStrategy.teleport(), e, new BlockPos(300, 90, 300), false).orElseThrow().pos());
        // nothing to stand on: no exit, unless a platform may be built
        assertTrue(resolve(LinkStrategy.teleport(), e, new BlockPos(320, 90, 320), true).isEmpty());
        TeleportLink platform = new TeleportLink(TeleportLink.Surface.MOTION_BLOCKING, Optional.of(PortalPlatform.DEFAULT));
        // With a platform the exit keeps the approximate height 90 and stands on a platform built
        // at y 89; obsidian at (322, 89, 318) shows the platform reaches at least 2 blocks from
        // the centre in x and z.
        assertEquals(new Vec3(320.5, 90, 320.5), resolve(platform, e, new BlockPos(320, 90, 320), true).orElseThrow().pos());
        assertSame(Blocks.OBSIDIAN, end.getBlockState(new BlockPos(322, 89, 318)).getBlock());
        // the world spawn of the end, on its surface
        end.setRespawnData(LevelData.RespawnData.of(Level.END, new BlockPos(340, 60, 340), 90, 0));
        end.setBlockAndUpdate(new BlockPos(340, 50, 340), Blocks.OBSIDIAN.defaultBlockState());
        ExitTarget spawn = resolve(LinkStrategy.worldSpawn(), e, BlockPos.ZERO, false).orElseThrow();
        // The spawn is at y 60 with obsidian below at y 50, so the exit stands on the obsidian at
        // y 51, and the yaw comes from the respawn data.
        assertEquals(new Vec3(340.5, 51, 340.5), spawn.pos());
        assertEquals(90, spawn.yRot());
    }

    @Test
    void respawnLinksLeadOnlyPlayersToTheirRespawnPointHere() {
        ServerLevel end = end();
        ServerPlayer player = PortalStart.player(end, 0, 64, 0);
        // An item entity has no respawn point, and neither does a player who has not set one; both
        // give no exit.
        assertTrue(resolve(LinkStrategy.respawn(), item(end), BlockPos.ZERO, false).isEmpty());
        assertTrue(resolve(LinkStrategy.respawn(), player, BlockPos.ZERO, false).isEmpty());
        player.setRespawnPosition(new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(Level.END, new BlockPos(7, 80, 7), 45, 0), true), false);
        // Once the player's respawn point lies in the end, it is returned centred in its block.
        assertEquals(new Vec3(7.5, 80, 7.5), resolve(LinkStrategy.respawn(), player, BlockPos.ZERO, false).orElseThrow().pos());
    }

    @Test
    void existingPortalLinksFindTheNearestLitPortalOfTheDefinition() {
        ServerLevel end = end();
        ServerPlayer player = PortalStart.player(end, 0, 64, 0);
        for (BlockPos corner : List.of(new BlockPos(500, 64, 500), new BlockPos(530, 64, 500))) {
            PortalStart.frame(end, corner, 2, 3);
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.FLINT_AND_STEEL));
            player.useItemOn(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.phys.BlockHitResult(
                    Vec3.atCenterOf(corner.offset(1, 0, 0)), Direction.UP, corner.offset(1, 0, 0), false));
        }
        // The interiors start at x 501 and x 531, so from x 525 the portal at x 531 is 6 away and
        // the other 24; within a radius of 40 the nearer one wins.
        ExitTarget found = resolve(LinkStrategy.existingPortal(40), player, new BlockPos(525, 64, 500), false).orElseThrow();
        assertEquals(new BlockPos(531, 65, 500), found.portal().minCorner());
        // From x 515 both interiors are more than 5 away (14 and 16), so nothing is found.
        assertTrue(resolve(LinkStrategy.existingPortal(5), player, new BlockPos(515, 64, 500), false).isEmpty());
        // With no radius given, no portal is found from (5000, 64, 5000).
        assertTrue(resolve(new ExistingPortalLink(OptionalInt.empty()), player, new BlockPos(5000, 64, 5000), false).isEmpty());
    }

    @Test
    void returnLinksFollowTheStoredPointOfThatDimension() {
        ServerLevel end = end();
        Entity e = item(end);
        assertTrue(resolve(LinkStrategy.returnToLastPosition(), e, BlockPos.ZERO, false).isEmpty());
        // The stored point is kept per entity and per portal key.
        ReturnPoints.put(e, GATE, new ReturnPoint(Level.END, new Vec3(12.5, 70, 3.5), 180, 10));
        ExitTarget back = resolve(LinkStrategy.returnToLastPosition(), e, BlockPos.ZERO, false).orElseThrow();
        assertEquals(new Vec3(12.5, 70, 3.5), back.pos());
        assertEquals(180, back.yRot());
        ReturnPoints.put(e, GATE, new ReturnPoint(Level.NETHER, new Vec3(12.5, 70, 3.5), 180, 10));
        // A point stored in the nether does not serve an exit into the end, so the link gives no
        // exit.
        assertTrue(resolve(LinkStrategy.returnToLastPosition(), e, BlockPos.ZERO, false).isEmpty());
    }
}
