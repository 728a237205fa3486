package de.seltavel.wover.story.impl.spawn;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcSpawnLocation;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.NpcLifecycle;
import de.seltavel.wover.story.impl.Visits;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/// Places unspawned NPCs near a player by their spawn locations.
///
/// At most one expensive spawn location is probed per call; the remaining locations
/// are resumed on the next call.
@ApiStatus.Internal
public final class NpcSpawner {

    /// Per NPC, the index of the spawn location the next call starts at. In memory only.
    private static final Map<Identifier, Integer> RESUME = new ConcurrentHashMap<>();

    private NpcSpawner() {
    }

    /// Spawns the NPC by its definition's spawn locations, or starts a visit for a nomad.
    /// Returns `false` if the definition is missing or nothing was placed.
    public static boolean request(ServerPlayer player, ResourceKey<NpcDefinition> npc) {
        // The definition is looked up in the player's current level.
        NpcKey key = NpcKeys.npc(npc.identifier());
        var definition = key.get(player.level());
        if (definition.isEmpty()) return false;
        // Nomads never use spawn locations. The result is whatever starting the visit returns.
        if (definition.get().isNomad()) return Visits.start(player.level().getServer(), key, player);

        return placeByRules(
                player, key, definition.get().spawn().where(), NpcLifecycle.SpawnMode.BY_DEFINITION
        ).placed();
    }

    /// Place an NPC by rules: its definition's own spawn locations, `BY_DEFINITION`
    /// mode.
    public static Optional<StoryNpc> spawnByRules(ServerPlayer player, NpcKey npc) {
        return placeByRules(player, npc, NpcLifecycle.SpawnMode.BY_DEFINITION).body();
    }

    /// Place an NPC by its definition's own spawn locations with the given `mode`.
    /// Nomad NPCs start a visit instead and report their entity as the body.
    public static NpcLifecycle.Placed placeByRules(ServerPlayer player, NpcKey npc, NpcLifecycle.SpawnMode mode) {
        // A missing definition yields nothing.
        var def = npc.get(player.level());
        if (def.isPresent() && def.get().isNomad()) {
            boolean started = Visits.start(player.level().getServer(), npc, player);
            // On success the body is the nomad's entity as seen on the server.
            return started
                    ? new NpcLifecycle.Placed(npc.entity(player.level().getServer()), true)
                    : NpcLifecycle.Placed.NOTHING;
        }

        return def.map(d -> placeByRules(player, npc, d.spawn().where(), mode))
                .orElse(NpcLifecycle.Placed.NOTHING);
    }

    /// `spawnByRules`, but with spawn locations supplied by the caller instead of the
    /// definition.
    public static Optional<StoryNpc> spawnByRules(ServerPlayer player, NpcKey npc, List<NpcSpawnLocation> where) {
        return placeByRules(player, npc, where, NpcLifecycle.SpawnMode.BY_DEFINITION).body();
    }

    /// `placeByRules` with explicit spawn locations and a per-spawn `mode`. Does
    /// nothing unless the NPC is unspawned.
    public static NpcLifecycle.Placed placeByRules(ServerPlayer player, NpcKey npc, List<NpcSpawnLocation> where,
                                                   NpcLifecycle.SpawnMode mode) {
        ServerLevel level = player.level();
        Identifier id = npc.key().identifier();
        // Any status other than unspawned also drops the resume index, so a later spawn starts at
        // the first location.
        if (npc.state(level.getServer()).status() != NpcStatus.UNSPAWNED) {
            RESUME.remove(id);
            return NpcLifecycle.Placed.NOTHING;
        }

        // Continue where the previous call stopped; start over if the list got shorter.
        int first = RESUME.getOrDefault(id, 0);
        // Example: stored index 3 with a list now of 2 entries restarts at 0. An empty list skips
        // the loop, clears the index and returns nothing.
        if (first >= where.size()) first = 0;

        // Marks that this call has already probed one expensive location.
        boolean searched = false;
        for (int i = first; i < where.size(); i++) {
            var location = where.get(i);
            if (location.isExpensive()) {
                // The second expensive location is not probed. Its index is stored so the next
                // call starts with it. Locations before the stored index are only retried after
                // the list runs out. Example: [cheap, A, B] with A and B expensive: the first call
                // tries cheap and A and stops at 2, and the next call begins at B.
                if (searched) {
                    // Only one expensive location per call; resume here next time.
                    RESUME.put(id, i);
                    return NpcLifecycle.Placed.NOTHING;
                }
                searched = true;
            }

            Optional<BlockPos> target;
            try {
                target = location.findTarget(player, level.getRandom());
            } catch (RuntimeException e) {
                // One broken location must not cancel the rest.
                LibWoverStory.C.LOG.error("The spawn location {} of {} failed", i, id, e);
                // A failing expensive location still uses up this call's expensive probe.
                continue;
            }
            if (target.isEmpty()) continue;

            // This loads the chunks around the target before searching.
            Optional<BlockPos> spot = StandingSpots.find(level, target.get());
            if (spot.isEmpty()) {
                LibWoverStory.C.LOG.debug("{}: no standing spot near {}", id, target.get().toShortString());
                continue;
            }

            // Placement can still fail at a valid spot. The loop then moves on to the next
            // location.
            NpcLifecycle.Placed placed = NpcLifecycle.place(level, spot.get(), npc, mode);
            if (placed.placed()) {
                RESUME.remove(id);
                LibWoverStory.C.LOG.debug("{} spawned at {}", id, spot.get().toShortString());
                return placed;
            }
        }

        // Every location tried without success; the next call starts from the beginning.
        RESUME.remove(id);
        return NpcLifecycle.Placed.NOTHING;
    }

    /// Forget all resume positions.
    public static void clear() {
        // Every NPC starts again at its first spawn location.
        RESUME.clear();
    }
}
