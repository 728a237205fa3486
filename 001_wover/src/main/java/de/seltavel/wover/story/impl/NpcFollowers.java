package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.spawn.StandingSpots;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/// Spawns characters that are defined to spawn together with a leader next
/// to that leader's body.
@ApiStatus.Internal
public final class NpcFollowers {
    /// How many ticks lie between two sweeps.
    public static final int SWEEP_INTERVAL = 100;

    /// Vertical search range passed to [StandingSpots#find].
    private static final int VERTICAL = 3;

    private NpcFollowers() {}

    /// Spawns every follower of the leader next to its freshly spawned body.
    public static void leaderSpawned(MinecraftServer server, NpcKey leader, StoryNpc body) {
        // Each follower has its own try, so one failing follower does not stop the others from
        // spawning.
        for (Map.Entry<ResourceKey<NpcDefinition>, NpcDefinition> e : followersOf(server, leader)) {
            try {
                spawnNextTo(server, NpcKeys.npc(e.getKey().identifier()), e.getValue(), body);
            } catch (RuntimeException ex) {
                LibWoverStory.C.LOG.error("Spawning " + e.getKey().identifier() + " next to "
                        + leader.key().identifier() + " failed", ex);
            }
        }
    }

    /// The tick hook; sweeps every [#SWEEP_INTERVAL] ticks.
    public static void tick(MinecraftServer server) {
        // Sweeps run only on ticks divisible by 100.
        if (server.getTickCount() % SWEEP_INTERVAL != 0) return;
        sweep(server);
    }

    /// Tries to spawn every follower that is not spawned yet next to its
    /// leader. Returns how many were spawned.
    public static int sweep(MinecraftServer server) {
        int spawned = 0;
        for (Map.Entry<ResourceKey<NpcDefinition>, NpcDefinition> e : server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .entrySet()) {
            // Only definitions that name a leader are followers.
            if (e.getValue().spawn().with().isEmpty()) continue;
            try {
                // Without a known body, the leader's loaded body is looked up; followers that are
                // already spawned are rejected inside spawnNextTo, so sweeps can be repeated.
                if (spawnNextTo(server, NpcKeys.npc(e.getKey().identifier()), e.getValue(),
                        null)) spawned++;
            } catch (RuntimeException ex) {
                LibWoverStory.C.LOG.error("Spawning " + e.getKey().identifier()
                        + " next to its leader failed", ex);
            }
        }
        return spawned;
    }

    /// Every definition whose `spawn.with` names the given leader.
    private static List<Map.Entry<ResourceKey<NpcDefinition>, NpcDefinition>> followersOf(MinecraftServer server, NpcKey leader) {
        return server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .entrySet()
                .stream()
                .filter(e -> e.getValue()
                        .spawn()
                        .with()
                        .filter(leader.key()::equals)
                        .isPresent())
                .map(e -> Map.entry(e.getKey(), e.getValue()))
                .toList();
    }

    /// Spawns an unspawned follower on a standing spot near its leader's body,
    /// using `known` as that body if given. Returns whether it was placed.
    public static boolean spawnNextTo(MinecraftServer server, NpcKey follower, NpcDefinition def,
            @Nullable StoryNpc known) {
        Optional<ResourceKey<NpcDefinition>> with = def.spawn().with();
        // Only an unspawned follower is placed; once spawned, later sweeps leave it alone.
        if (with.isEmpty()
                || follower.state(server).status() != NpcStatus.UNSPAWNED) return false;
        NpcKey leader = NpcKeys.npc(with.get().identifier());
        // A definition that names itself as leader is never spawned this way.
        if (leader.key().equals(follower.key())) return false;

        Optional<StoryNpc> body = known != null
                ? Optional.of(known)
                : leader.entity(server);
        if (body.isEmpty()) return false;
        if (!(body.get().level() instanceof ServerLevel level)) return false;

        BlockPos at = body.get().blockPosition();
        // The leader's own column does not count as floor, so the follower
        // does not end up on the leader's spot.
        StandingSpots.Terrain terrain = StandingSpots.terrainOf(level);
        StandingSpots.Terrain apart = new StandingSpots.Terrain() {
            @Override
            public boolean isFloor(int x, int y, int z) {
                // The leader's whole column is excluded at every height, not just the block it
                // stands on.
                if (x == at.getX() && z == at.getZ()) return false;
                return terrain.isFloor(x, y, z);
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
        // withDistance bounds the horizontal search; VERTICAL allows 3 blocks up or down.
        Optional<BlockPos> spot = StandingSpots.find(
                apart, at, def.spawn().withDistance(), VERTICAL
        );
        if (spot.isEmpty()) {
            LibWoverStory.C.LOG.debug("{}: no standing spot within {} blocks of {}",
                    follower.key().identifier(), def.spawn().withDistance(),
                    leader.key().identifier());
            return false;
        }
        boolean done = NpcLifecycle.place(
                level, spot.get(), follower, NpcLifecycle.SpawnMode.BY_DEFINITION
        ).placed();
        if (done) LibWoverStory.C.LOG.debug("{} spawned next to {} at {}",
                follower.key().identifier(), leader.key().identifier(),
                spot.get().toShortString());
        return done;
    }
}
