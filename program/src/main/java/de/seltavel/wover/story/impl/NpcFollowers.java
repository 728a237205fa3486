package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryExtensions;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.spawn.StandingSpots;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Spawns followers next to their leaders.
 *
 * <p>When a leader spawns, its followers are placed beside it right away. In addition,
 * every {@link #SWEEP_INTERVAL} ticks one pass over the roster places any unspawned
 * follower whose leader is out.
 *
 * <p>The placement uses {@link StandingSpots#find}, measured from the leader's position.
 * The column under the leader is kept out of the search, so nobody spawns inside him.
 */
@ApiStatus.Internal
public final class NpcFollowers {
    /** How often the sweep runs, in ticks. */
    public static final int SWEEP_INTERVAL = 100;

    /** Vertical search range for a standing spot. */
    private static final int VERTICAL = 3;

    private NpcFollowers() {
    }

    /**
     * Bring a leader's followers out with him.
     *
     * <p>{@code body} is the leader's entity, handed over so it need not be resolved again
     * through {@link NpcKey#entity}.
     */
    public static void leaderSpawned(MinecraftServer server, NpcKey leader, StoryNpc body) {
        // Each follower is tried on its own. A failure is logged and the loop moves on to the next
        // follower.
        for (ResourceKey<NpcDefinition> follower : StoryExtensions.followersOf(server.registryAccess(), leader.key())) {
            try {
                // The leader and its body are passed in, so spawnNextTo uses this body and skips
                // looking the leader up.
                spawnNextTo(server, NpcKeys.npc(follower.identifier()), leader, body);
            } catch (RuntimeException ex) {
                LibWoverStory.C.LOG.error("Spawning " + follower.identifier()
                        + " next to " + leader.key().identifier() + " failed", ex);
            }
        }
    }

    /**
     * Runs the sweep every {@link #SWEEP_INTERVAL} ticks; most ticks return right away.
     */
    public static void tick(MinecraftServer server) {
        // Only ticks that are multiples of 100 sweep, for example 0, 100 and 200. Ticks 1 to 99
        // return here.
        if (server.getTickCount() % SWEEP_INTERVAL != 0) return;
        sweep(server);
    }

    /**
     * Try to place every NPC that has at least one leader.
     *
     * @return how many were brought out
     */
    public static int sweep(MinecraftServer server) {
        int spawned = 0;
        for (Map.Entry<ResourceKey<NpcDefinition>, NpcDefinition> e : StoryExtensions.npcs(server.registryAccess()).entrySet()) {
            // Every registered NPC is visited, so the cost of a pass grows with the roster. NPCs
            // without leaders are skipped.
            if (StoryExtensions.leadersOf(server.registryAccess(), e.getKey()).isEmpty()) continue;
            try {
                // With no known leader, every leader's body is looked up.
                if (spawnNextTo(server, NpcKeys.npc(e.getKey().identifier()), null, null)) {
                    spawned++;
                }
            } catch (RuntimeException ex) {
                // One broken follower must not stop the rest of the pass.
                LibWoverStory.C.LOG.error("Spawning " + e.getKey().identifier() + " next to its leader failed", ex);
            }
        }
        return spawned;
    }

    /**
     * Bring {@code follower} out next to the first of its leaders who is up and standing in a
     * world.
     *
     * @param knownLeader a leader whose body is handed in directly; {@code null} when the
     *                    leaders' bodies have to be looked up.
     * @param leaderBody  the body for {@code knownLeader}; ignored when he is {@code null}
     * @return {@code true} if a follower was brought out
     */
    public static boolean spawnNextTo(
            MinecraftServer server, NpcKey follower, @Nullable NpcKey knownLeader, @Nullable StoryNpc leaderBody
    ) {
        // Only UNSPAWNED followers are placed. This keeps repeated sweeps and leader spawns from
        // placing the same follower twice.
        if (follower.state(server).status() != NpcStatus.UNSPAWNED) return false;

        for (StoryExtensions.Leader link : StoryExtensions.leadersOf(server.registryAccess(), follower.key())) {
            NpcKey leader = NpcKeys.npc(link.npc().identifier());
            // A follower listed as its own leader is skipped.
            if (leader.key().equals(follower.key())) continue;

            // The leader we were just handed, or one we go and find.
            Optional<StoryNpc> body = (leaderBody != null && knownLeader != null && leader.key().equals(knownLeader.key()))
                    ? Optional.of(leaderBody)
                    : leader.entity(server);
            // A leader with no loaded body, or one outside a server level, is passed over in
            // favour of the next leader.
            if (body.isEmpty()) continue;
            if (!(body.get().level() instanceof ServerLevel level)) continue;

            // The search radius comes from this leader link, so it can differ from one leader to
            // the next.
            if (placeNextTo(follower, leader, body.get(), level, link.maxDistance())) {
                return true;
            }
            // No room next to this one; try the next leader.
        }
        return false;
    }

    /**
     * Place {@code follower} on a standing spot within {@code maxDistance} of the leader.
     */
    private static boolean placeNextTo(NpcKey follower, NpcKey leader, StoryNpc body, ServerLevel level, int maxDistance) {
        // With the leader at (10, 64, -5), every floor with x = 10 and z = -5 is rejected, at any
        // height.
        BlockPos at = body.blockPosition();

        // Keep the leader's own column out of the floor, so the follower doesn't spawn inside him.
        StandingSpots.Terrain terrain = StandingSpots.terrainOf(level);
        // Only isFloor is changed. isFree and isInside pass straight through to the level's
        // terrain.
        StandingSpots.Terrain apart = new StandingSpots.Terrain() {
            @Override
            public boolean isFloor(int x, int y, int z) {
                return !(x == at.getX() && z == at.getZ()) && terrain.isFloor(x, y, z);
            }

            @Override
            public boolean isFree(int x, int y, int z) {
                return terrain.isFree(x, y, z);
            }

            @Override
            public boolean isInside(int x, int y, int z) {
                return terrain.isInside(x, y, z);
            }
        };

        // Searches up to maxDistance sideways and VERTICAL (3) blocks up or down.
        Optional<BlockPos> spot = StandingSpots.find(apart, at, maxDistance, VERTICAL);
        if (spot.isEmpty()) {
            LibWoverStory.C.LOG.debug(
                    "{}: no standing spot within {} blocks of {}",
                    follower.key().identifier(), maxDistance, leader.key().identifier()
            );
            return false;
        }

        // When the spot is found but placement fails, false is returned and the caller tries the
        // next leader.
        boolean done = NpcLifecycle.place(level, spot.get(), follower, NpcLifecycle.SpawnMode.BY_DEFINITION).placed();
        if (done) {
            LibWoverStory.C.LOG.debug(
                    "{} spawned next to {} at {}",
                    follower.key().identifier(), leader.key().identifier(), spot.get().toShortString()
            );
        }
        return done;
    }
}
