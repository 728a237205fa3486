package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.NpcTeleportTarget;
import de.seltavel.wover.story.api.StoryFingerprints;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.spawn.StandingSpots;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Moves a story NPC body to a target: next to a player, to her home, or to
 * a given position. Takes the live body if there is one, else places a
 * fresh one.
 */
@ApiStatus.Internal
public final class NpcTeleports {
    private NpcTeleports() {}

    /** How long a body moved anywhere but home is kept from returning home. */
    public static final int STAY_TICKS = 2_400;

    /** How long the walk up to the player takes at most. */
    public static final int WALK_UP_TICKS = 1_200;

    /**
     * Brings the NPC to the given target.
     * @return false when the NPC could not be brought there
     */
    public static boolean teleport(
            MinecraftServer server,
            ResourceKey<NpcDefinition> npc,
            NpcTeleportTarget to,
            boolean hidden,
            ServerPlayer player
    ) {
        // Only a server-side level can hold the body, so any other player level returns false
        // before the NPC state is read.
        return player.level() instanceof ServerLevel here
                && teleport(server, npc, to, hidden, player, here);
    }

    /**
     * Variant that takes the subject's level explicitly.
     */
    public static boolean teleport(
            MinecraftServer server,
            ResourceKey<NpcDefinition> npc,
            NpcTeleportTarget to,
            boolean hidden,
            @Nullable ServerPlayer player,
            ServerLevel here
    ) {
        var key = NpcKeys.npc(npc.identifier());
        var state = key.state(server);
        // Only an ALIVE NPC is moved. Every other status refuses before a body is looked up or
        // placed.
        if (state.status() != NpcStatus.ALIVE) return false;
        // ToPlayer dereferences the player further down, so a null player or one outside `here`
        // refuses here.
        if (to instanceof NpcTeleportTarget.ToPlayer && (player == null || player.level() != here)) return false;

        ServerLevel level = here;
        BlockPos spot;
        boolean walkUp = false;
        switch (to) {
            case NpcTeleportTarget.ToHome ignored -> {
                var home = state.home();
                if (home.isEmpty()) return false;
                level = server.getLevel(home.get().dimension());
                if (level == null) return false;
                // With no standing spot near home, the raw home position is used as is.
                spot = StandingSpots.find(level, home.get().pos()).orElse(home.get().pos());
            }
            case NpcTeleportTarget.ToPlayer ignored when hidden -> {
                // Hidden arrival: the spot comes from Visits and the body then walks the rest of
                // the way. With no arrival spot the move fails.
                var arrival = Visits.findArrival(here, player);
                if (arrival.isEmpty()) return false;
                spot = arrival.get();
                walkUp = true;
            }
            case NpcTeleportTarget.ToPlayer ignored -> {
                // not hidden: a random standing spot close to the player
                BlockPos near = player.blockPosition().offset(
                        here.getRandom().nextInt(5) - 2,
                        0,
                        here.getRandom().nextInt(5) - 2
                );
                // The offset above is nextInt(5) - 2, so -2 to 2 on x and z, with y unchanged.
                // When no standing spot is found, the player's own block is used.
                spot = StandingSpots.find(here, near).orElse(player.blockPosition());
            }
            case NpcTeleportTarget.At at -> {
                // An At target without a dimension stays in the subject's level.
                level = server.getLevel(at.dimension().orElse(here.dimension()));
                if (level == null) return false;
                spot = StandingSpots.find(level, at.pos()).orElse(at.pos());
            }
        }
        var body = key.entity(server);
        Optional<StoryNpc> placed;
        if (body.isPresent()) {
            // lastSeen is written here only for a moved body.
            placed = Optional.of(move(body.get(), level, spot));
            state.setLastSeen(level.dimension(), spot);
        } else {
            placed = NpcLifecycle.placeBody(level, spot, key);
        }
        if (placed.isEmpty()) return false;
        // Any walk-up still running is cancelled first, so only the one started below (if any) is
        // active.
        placed.get().stopWalkingUp();
        // anywhere but home: keep her from walking straight back
        if (!(to instanceof NpcTeleportTarget.ToHome)) placed.get().blockReturnHome(STAY_TICKS);
        if (walkUp) {
            // When the placed body cannot reach the player, Visits repositions it before the
            // walk-up starts.
            if (!Visits.canReach(placed.get(), player)) Visits.rearrive(here, placed.get(), player);
            placed.get().walkUpTo(player.getUUID(), 3.0, WALK_UP_TICKS);
        }
        // This touches the destination level, which for ToHome and At can differ from `here`.
        StoryFingerprints.touch(level);
        return true;
    }

    /**
     * Wakes a sleeping body and stops its path before moving. Within the same level it is centred
     * on the block (x + 0.5, z + 0.5). Across levels it goes through a TeleportTransition with
     * zero velocity and its current rotation.
     */
    private static StoryNpc move(StoryNpc body, ServerLevel level, BlockPos spot) {
        if (body.isSleeping()) body.stopSleeping();
        body.getNavigation().stop();
        if (body.level() == level) {
            body.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
            return body;
        }
        var moved = body.teleport(new TeleportTransition(
                level,
                Vec3.atBottomCenterOf(spot),
                Vec3.ZERO,
                body.getYRot(),
                body.getXRot(),
                TeleportTransition.DO_NOTHING
        ));
        // A cross-level teleport can return a different entity. That one is kept when it is a
        // StoryNpc, otherwise the old reference is returned.
        return moved instanceof StoryNpc storyNpc ? storyNpc : body;
    }
}
