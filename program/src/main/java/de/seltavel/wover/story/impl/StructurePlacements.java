package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.api.StoryTrigger;
import de.seltavel.wover.story.impl.spawn.StandingSpots;
import de.seltavel.wover.story.impl.trigger.StructurePlacedTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jetbrains.annotations.ApiStatus;

/**
 * The lucky starts: generated structures get reported, rolled against the
 * waiting NPCs' triggers, and the winners spawn when the chunk is ready and a
 * player is close enough.
 */
@ApiStatus.Internal
public final class StructurePlacements {
    /// How many starts are drained per server tick. The rest spill into the
    /// following ticks.
    private static final int MAX_PER_TICK = 512;

    /// How often (in ticks) spawn attempts are re-made for won structures
    /// whose spawn has not happened yet.
    public static final int SWEEP_INTERVAL = 100;

    /// Hard ceiling on the reported-but-not-yet-rolled backlog. When the
    /// ceiling is hit the report is dropped.
    private static final int MAX_QUEUE = 8192;

    /// One reported structure start, with the structure's bounding box.
    public record Start(ResourceKey<Level> dimension, Identifier structure, BoundingBox box) {
    }

    /// Reported starts not yet rolled; the rolling is spread over the
    /// following ticks with `MAX_PER_TICK` starts per pass.
    private static final ConcurrentLinkedQueue<Start> QUEUE = new ConcurrentLinkedQueue<>();
    /// Length of `QUEUE`, kept as an atomic so the cap check does not walk the
    /// queue.
    private static final AtomicInteger QUEUED = new AtomicInteger();

    private StructurePlacements() {
    }

    /// Report a generated structure start; only the queue is touched here.
    /// Dropped when the backlog is already at `MAX_QUEUE`.
    public static void generated(
            ResourceKey<Level> dimension,
            Identifier structure,
            BoundingBox box
    ) {
        // The cap is read before anything is added, so a full backlog costs only one atomic read
        // per report, and the start is never queued.
        if (QUEUED.get() >= MAX_QUEUE) return;
        // The count goes up before the add and down only after a poll, so it never falls below the
        // real queue length and can never go negative.
        QUEUED.incrementAndGet();
        QUEUE.add(new Start(dimension, structure, box));
    }

    /// Log that reporting a structure start failed.
    public static void failed(RuntimeException e) {
        LibWoverStory.C.LOG.error("Reporting a structure start to the story failed", e);
    }

    /// Forget any leftover state from a previous server session.
    public static void clear() {
        WAITING.clear();
        QUEUE.clear();
        // The counter is reset together with the queue so the cap check starts again from an empty
        // backlog.
        QUEUED.set(0);
    }

    /// The per-tick hook: rolls any fresh starts, and periodically sweeps the
    /// waiting ones.
    public static void tick(MinecraftServer server) {
        if (!QUEUE.isEmpty()) drain(server);
        // This sweeps once every `SWEEP_INTERVAL` ticks, at ticks 37, 137, 237 and so on.
        if (server.getTickCount() % SWEEP_INTERVAL == 37) sweep(server);
    }

    /// Roll at most `MAX_PER_TICK` reported starts, counting the wins.
    public static int drain(MinecraftServer server) {
        int won = 0;
        Start start;
        // The bound is tested before `poll`, so the 513th start stays queued for the next tick
        // instead of being taken and lost.
        for (int i = 0; i < MAX_PER_TICK && (start = QUEUE.poll()) != null; i++) {
            // The count drops as soon as the start is taken, even if `place` then throws, so it
            // stays in step with the queue.
            QUEUED.decrementAndGet();
            try {
                won += place(server, start);
            } catch (RuntimeException e) {
                // One bad start must not eat the rest of the queue.
                LibWoverStory.C.LOG.error("Rolling the structure " + start.structure() + " failed", e);
            }
        }
        return won;
    }

    /// Roll one reported start against every unspawned, non-nomad NPC waiting
    /// for that structure, recording the starts each one won.
    public static int place(MinecraftServer server, Start start) {
        Optional<Holder.Reference<Structure>> holder = server.registryAccess()
                                                             .lookupOrThrow(Registries.STRUCTURE)
                                                             .get(ResourceKey.create(Registries.STRUCTURE, start.structure()));
        // A structure id missing from the current registry wins nothing, and the start is simply
        // consumed.
        if (holder.isEmpty()) return 0;

        StoryState story = StoryState.get(server);
        // The overworld clock stamps every win, whichever dimension the start is in.
        long now = server.overworld().getGameTime();
        int won = 0;
        for (var e : server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY).entrySet()) {
            Optional<StructurePlacedTrigger> trigger = triggerOf(e.getValue(), holder.get());
            if (trigger.isEmpty() || e.getValue().isNomad()) continue;
            Identifier npc = e.getKey().identifier();
            NpcState state = story.npc(npc);
            if (state.status() != NpcStatus.UNSPAWNED) continue; //already spawned

            if (!wins(server, npc, start, trigger.get().chance())) continue;
            // A win counts only if the NPC's state accepts the pending start.
            if (!state.addPendingStructure(new NpcState.PendingStructure(
                    start.structure(), start.dimension(), start.box(), now
            ))) continue;
            won++;
            LibWoverStory.C.LOG.debug("{} won the structure {} at {}",
                    npc, start.structure(), start.box().getCenter().toShortString());
        }
        return won;
    }

    /// The roll: a world-seeded hash of the NPC, the structure, and where it
    /// stands — stable across sessions. Other NPCs on the same structure roll
    /// on their own chances with their own hashes.
    public static boolean wins(MinecraftServer server, Identifier npc, Start start, float chance) {
        // Sure and impossible chances skip the hashing altogether.
        if (chance >= 1f) return true;
        if (chance <= 0f) return false;
        // The same seed, box corner, dimension, structure and NPC always give the same outcome, so
        // re-reporting a start cannot change its roll.
        long h = server.overworld().getSeed();
        h = mix(h ^ start.box().minX());
        // `minY` is shifted 20 bits before it meets `minZ`, so Y and Z values do not simply cancel
        // one another in the XOR.
        h = mix(h ^ ((long) start.box().minY() << 20) ^ start.box().minZ());
        h = mix(h ^ start.dimension().identifier().toString().hashCode());
        h = mix(h ^ start.structure().toString().hashCode());
        h = mix(h ^ npc.toString().hashCode());
        return RandomSource.create(h).nextFloat() < chance;
    }

    /**
     * This spreads every input bit across the whole result, so neighbouring box corners give
     * unrelated seeds.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /// The definition's structure trigger for a structure, if it has one.
    public static Optional<StructurePlacedTrigger> triggerOf(NpcDefinition def, Holder<Structure> structure) {
        for (StoryTrigger t : def.spawn().when()) {
            if (t instanceof StructurePlacedTrigger p && names(p.structure(), structure)) return Optional.of(p);
        }
        return Optional.empty();
    }

    /// Whether a holder set names the structure, either by containing it, by
    /// the structure being in the set's tag, or by a matching registry key.
    static boolean names(HolderSet<Structure> set, Holder<Structure> structure) {
        // Direct membership is the cheap first test.
        if (set.contains(structure)) return true;
        if (set.unwrapKey().isPresent()) {
            // Tag-backed set: match by the structure's tag membership.
            return set.unwrapKey().filter(structure::is).isPresent();
        }
        // This last check catches a holder whose key the set names but which `contains` did not
        // match by identity.
        Optional<ResourceKey<Structure>> key = structure.unwrapKey();
        return key.isPresent()
                && set.stream().anyMatch(o -> o.unwrapKey().equals(key));
    }

    /// Re-try every NPC with a won structure, however long ago it won — the
    /// chunk may have loaded, the player come closer.
    public static int sweep(MinecraftServer server) {
        StoryState story = StoryState.get(server);
        int spawned = 0;
        for (var e : server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY).entrySet()) {
            Optional<NpcState> existing = story.existingNpc(e.getKey().identifier());
            // NPCs with no state or no won starts are skipped.
            if (existing.isEmpty() || existing.get().pendingStructures().isEmpty()) continue;
            try {
                if (spawnWaiting(server,
                        NpcKeys.npc(e.getKey().identifier()),
                        e.getValue(), existing.get())) {
                    spawned++;
                }
            } catch (RuntimeException ex) {
                //one wedged NPC must not wedge the whole sweep
                LibWoverStory.C.LOG.error("Spawning " + e.getKey().identifier() + " in a structure failed", ex);
            }
        }
        return spawned;
    }

    /// The per-NPC clock for `NpcDefinition.movement().unseenWait()`: the
    /// game time the NPC first waited on a seen spot. Cleared when the NPC
    /// spawns.
    private static final Map<Identifier, Long> WAITING = new ConcurrentHashMap<>();

    /// Whether the NPC may spawn at `spot`: an unseen spot is always fine; a
    /// seen one passes only after the `unseenWait` has elapsed since the NPC
    /// first waited. The clock is keyed per NPC and not per spot.
    public static boolean unseenOrPatient(
            MinecraftServer server,
            ServerLevel level,
            NpcKey key,
            NpcDefinition def,
            BlockPos spot
    ) {
        // An unseen spot passes without starting the clock.
        if (!Unseen.spotSeen(level, spot)) return true;
        long now = server.overworld().getGameTime();
        // Only the first seen wait sets the time, and later calls keep it. With `unseenWait` 200
        // and a first wait at 1000, the NPC passes from time 1200 on, whichever spot it tries.
        long since = WAITING.computeIfAbsent(key.key().identifier(), k -> now);
        return now - since >= def.movement().unseenWait();
    }

    /// Place the NPC for the first pending structure that is ready, claiming
    /// the home there if it matches. Pending starts whose definition no longer
    /// has the trigger are dropped.
    private static boolean spawnWaiting(MinecraftServer server, NpcKey key, NpcDefinition def, NpcState state) {
        // An NPC that is already out has no use for its leftover wins.
        if (state.status() != NpcStatus.UNSPAWNED) {
            state.clearPendingStructures();
            return false;
        }
        for (NpcState.PendingStructure pending : state.pendingStructures()) {
            Optional<Holder.Reference<Structure>> holder = server.registryAccess()
                                                                 .lookupOrThrow(Registries.STRUCTURE)
                                                                 .get(ResourceKey.create(Registries.STRUCTURE, pending.structure()));
            Optional<StructurePlacedTrigger> trigger = holder.flatMap(h -> triggerOf(def, h));
            // A start whose structure is unregistered, or whose trigger the definition dropped, is
            // removed for good.
            if (trigger.isEmpty()) {
                state.removePendingStructure(pending);
                continue;
            }

            ServerLevel level = server.getLevel(pending.dimension());
            // The start is kept, so later sweeps try again if the dimension returns.
            if (level == null) continue; //the dimension is gone
            if (!ready(level, pending.box(), trigger.get().playerDistance())) continue; //wait: loaded, near enough

            Optional<BlockPos> spot = spotIn(level, pending.box());
            // The NPC is only placed where entities tick.
            if (spot.isEmpty() || !level.isPositionEntityTicking(spot.get())) continue;
            if (!unseenOrPatient(server, level, key, def, spot.get())) continue;
            NpcLifecycle.Placed placed = NpcLifecycle.place(
                    level,
                    spot.get(),
                    key,
                    NpcLifecycle.SpawnMode.BY_DEFINITION
            );
            // The start stays pending and may succeed on a later sweep.
            if (!placed.placed()) continue; //placing failed; try the next start

            //a still unclaimed home in this kind of structure is claimed here
            if (StructureHomes.pending(def, state)
                    && def.home().structure().filter(r -> holder.filter(r::matches).isPresent()).isPresent()) {
                StructureHomes.claimAt(level, key, state, def, pending.structure(), pending.box(),
                        placed.body().orElse(null));
            }
            // The clock and every other pending start are cleared once the NPC stands in the
            // world. This keeps later sweeps from spawning it a second time, and the next wait
            // starts a fresh clock.
            WAITING.remove(key.key().identifier());
            state.clearPendingStructures();
            LibWoverStory.C.LOG.debug("{} spawned in the structure {} at {}",
                    key.key().identifier(), pending.structure(), spot.get().toShortString());
            return true;
        }
        return false;
    }

    /// Whether a won start can spawn right now: the chunk at its centre is
    /// loaded, and — if the trigger asks for one — a non-spectator player is
    /// within `playerDistance` of the box. `playerDistance <= 0` waives the
    /// player requirement.
    static boolean ready(ServerLevel level, BoundingBox box, int playerDistance) {
        BlockPos centre = box.getCenter();
        // The arithmetic shift floors block coordinates to chunk coordinates. For example, x = -1
        // gives chunk -1 and x = 16 gives chunk 1.
        if (!level.hasChunk(centre.getX() >> 4, centre.getZ() >> 4)) return false;
        if (playerDistance <= 0) return true;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue; //spectators don't count
            if (distanceToBox(box, player.getX(), player.getY(), player.getZ()) <= playerDistance) return true;
        }
        return false;
    }

    /// The distance from a point to the nearest point of a block-coordinate
    /// bounding box (`BoundingBox.maxX`/`Y`/`Z` are inclusive); zero inside.
    static double distanceToBox(BoundingBox box, double x, double y, double z) {
        // The `+ 1` is there because a block at `maxX` reaches to `maxX + 1`. With minX 0, maxX 15
        // and x 20, dx is 4; with x 7, dx is 0.
        double dx = Math.max(Math.max(box.minX() - x, 0), x - (box.maxX() + 1));
        double dy = Math.max(Math.max(box.minY() - y, 0), y - (box.maxY() + 1));
        double dz = Math.max(Math.max(box.minZ() - z, 0), z - (box.maxZ() + 1));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /// Where to stand: a standing spot inside the box, or failing that one
    /// found around the box centre.
    static Optional<BlockPos> spotIn(ServerLevel level, BoundingBox box) {
        Optional<BlockPos> inside = StructureHomes.standingIn(level, box);
        // The centre search is used only when the box itself offers no standing spot.
        return inside.isPresent() ? inside : StandingSpots.find(level, box.getCenter());
    }

    /// The facts of one NPC read by the story command: its structure
    /// triggers and its won starts.
    public static List<String> describe(Optional<NpcDefinition> def, NpcState state) {
        List<String> lines = new ArrayList<>();
        List<StructurePlacedTrigger> triggers = def
                .map(d -> d.spawn().when().stream()
                           .filter(StructurePlacedTrigger.class::isInstance)
                           .map(StructurePlacedTrigger.class::cast)
                           .toList())
                .orElse(List.of());
        for (StructurePlacedTrigger t : triggers) {
            // A tag-backed set prints as `#tag`. A direct set lists its keys, with `?` for holders
            // that have no key.
            lines.add("  spawns in structures: "
                              + t.structure().unwrapKey()
                                 .map(k -> "#" + k.location())
                                 .orElseGet(() -> t.structure().stream()
                                                   .map(h -> h.unwrapKey()
                                                              .map(k -> k.identifier().toString())
                                                              .orElse("?"))
                                                   .toList().toString())
                              + ", chance " + t.chance()
                              + ", " + (t.playerDistance() == 0 ? "no player needed" : "player within " + t.playerDistance() + " blocks"));
        }
        for (NpcState.PendingStructure p : state.pendingStructures()) {
            // The player note appears when any of the NPC's structure triggers wants a player, not
            // only the one this start won.
            lines.add("  lucky structure start: " + p.structure()
                              + " in " + p.dimension().identifier()
                              + " at " + p.box().getCenter().toShortString()
                              + " (waiting for the chunk"
                              + (triggers.stream().anyMatch(t -> t.playerDistance() > 0) ? " and a player" : "")
                              + ")");
        }
        return lines;
    }
}
