package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryFingerprints;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.spawn.StandingSpots;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * <i>Nomads</i> have no fixed home: they appear hidden near a player, walk up to them, stay for
 * the duration of their visit and then walk away again until nobody sees them, at which point the
 * body is discarded and the nomad counts as travelling.
 */
@ApiStatus.Internal
public final class Visits {
    //how far away from the player the nomad appears
    public static final int ARRIVAL_MIN = 16;
    public static final int ARRIVAL_MAX = 24;

    //walking up to / following the visited player
    public static final double STOP_DISTANCE = 3.0;
    public static final double FOLLOW_DISTANCE = 10.0;
    public static final double FOLLOW_STOP = 5.0;
    //after talking, the nomad leaves once the player is farther away than this
    public static final int DEPART_DISTANCE = 32;
    //radius the body loiters in around the visited player
    public static final int VISIT_RADIUS = 6;

    //ticks after which the arriving walk / the leaving walk is given up
    public static final int ARRIVE_TIMEOUT = 1200;
    public static final int LEAVE_TIMEOUT = 1200;
    //minimal ticks of leaving before the nomad may vanish unseen
    public static final int LEAVE_MIN = 40;
    //does anybody look at the body?
    public static final int UNSEEN_DISTANCE = 32;

    //how long the body or the visited player may be absent before the visit ends
    public static final int OFFLINE_GRACE = 600;

    public static final int INTERVAL = 10;
    public static final int ARRIVAL_TRIES = 96;
    public static final String MEMORY_ROLLED_DAY = "visit_rolled_day";
    //the random visits are rolled in the first quarter of the Minecraft day
    public static final long MORNING = 6000;

    //how often the reachability of a walking nomad is checked
    public static final int REACH_CHECK = 40;
    //how many new arrival spots are tried when re-arriving
    public static final int REACH_TRIES = 8;
    //this many checks in a row without moving = stuck
    public static final int REACH_STALLED = 2;

    /**
     * Game time at which a nomad's body or visited player was first found missing; static, so
     * clear() resets it.
     */
    private static final Map<Identifier, Long> ABSENT_SINCE = new ConcurrentHashMap<>();
    //last reachability check: when, where was the nomad, and how often it did not move
    private static final Map<Identifier, ReachCheck> REACH_CHECKED = new ConcurrentHashMap<>();
    //a spot farther than this angle away from the look direction counts as behind the player
    private static final double BEHIND_ANGLE = 110.0;

    private record ReachCheck(long time, Vec3 pos, int stalled) {
    }

    private Visits() {
    }

    /// Forgets all tracked absences and reachability checks.
    public static void clear() {
        ABSENT_SINCE.clear();
        REACH_CHECKED.clear();
    }

    /// How far away a nomad may materialise around the player: far enough so that they have to
    /// walk up, and close enough to reach.
    public static boolean arrivalDistanceOk(double distance) {
        // Both bounds are inclusive.
        return distance >= ARRIVAL_MIN && distance <= ARRIVAL_MAX;
    }

    /// Should a staying nomad start to leave: the visit is over, or the player talked to them and
    /// went far away.
    public static boolean shouldLeave(boolean talked, double distance, long now, long visitEnd) {
        // && binds tighter than ||, so the visit end alone is enough to leave.
        return now >= visitEnd || talked && distance > DEPART_DISTANCE;
    }

    /// Arrivals roll a horizontal position first and drop the nomad onto the ground afterwards,
    /// so the distance can come out different from what was rolled. The range check therefore
    /// uses the real position.
    public static Optional<BlockPos> pickArrival(
            RandomSource random, BlockPos player, int tries,
            Function<BlockPos, Optional<BlockPos>> standing,
            Predicate<BlockPos> hidden
    ) {
        for (int i = 0; i < tries; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // The distance is rolled in [17, 23), one block inside the allowed 16..24 on each
            // side, so rounding the offsets and dropping onto the ground less often push the spot
            // out of range.
            double distance = (ARRIVAL_MIN + 1) + random.nextDouble() * (ARRIVAL_MAX - ARRIVAL_MIN - 2);
            BlockPos target = player.offset(
                    (int) Math.round(Math.cos(angle) * distance), 0,
                    (int) Math.round(Math.sin(angle) * distance)
            );
            Optional<BlockPos> spot = standing.apply(target);
            if (spot.isEmpty()) continue;
            // The distance includes the height difference, so a spot dropped far below or above
            // the rolled point can fail the range check even though its horizontal distance fits.
            double actual = Math.sqrt(spot.get().distSqr(player));
            if (!arrivalDistanceOk(actual)) continue;
            if (hidden.test(spot.get())) return spot;
        }
        return Optional.empty();
    }

    /// Is nothing blocking the view between the two points?
    private static boolean clearView(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 to) {
        // Uses visual block shapes and ignores fluids; MISS means nothing lies between the two
        // points.
        return level.clip(new ClipContext(
                from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player
        )).getType() == HitResult.Type.MISS;
    }

    /// Can the player see the head or the chest of someone standing on the spot?
    public static boolean isSeenBy(ServerLevel level, ServerPlayer player, BlockPos spot) {
        // Head and chest are tested at the block's centre, 1.6 and 0.9 blocks above its floor.
        Vec3 head = new Vec3(spot.getX() + 0.5, spot.getY() + 1.6, spot.getZ() + 0.5);
        Vec3 chest = new Vec3(spot.getX() + 0.5, spot.getY() + 0.9, spot.getZ() + 0.5);
        Vec3 eyes = player.getEyePosition();
        //someone half hidden behind a fence is seen as well
        return clearView(level, player, eyes, head) || clearView(level, player, eyes, chest);
    }

    /// A spot near the player where the nomad may materialise without being seen.
    ///
    /// First choice is a spot the player cannot see at all. Only when none is found, the search
    /// falls back to spots <i>behind</i> the player.
    public static Optional<BlockPos> findArrival(ServerLevel level, ServerPlayer player) {
        StandingSpots.Terrain terrain = StandingSpots.terrainOf(level);
        java.util.function.Function<BlockPos, Optional<BlockPos>> standing =
                p -> StandingSpots.find(terrain, p, 3, 12)
                        //only where entities tick, otherwise the body would just stand there
                        .filter(level::isPositionEntityTicking);
        Optional<BlockPos> covered = pickArrival(
                level.getRandom(), player.blockPosition(), ARRIVAL_TRIES, standing,
                spot -> !isSeenBy(level, player, spot)
        );
        if (covered.isPresent()) return covered;
        //nothing hidden around: a spot at the player's back is better than one in front
        return pickArrival(
                level.getRandom(), player.blockPosition(), ARRIVAL_TRIES, standing,
                spot -> isBehind(player, spot)
        );
    }

    /// Is the spot behind the player - outside the cone a player looks into?
    /// Only the direction on the ground plane is used.
    public static boolean isBehind(ServerPlayer player, BlockPos spot) {
        Vec3 look = player.getViewVector(1).multiply(1, 0, 1);
        Vec3 to = new Vec3(
                spot.getX() + 0.5 - player.getX(), 0, spot.getZ() + 0.5 - player.getZ()
        );
        // A player looking straight up or down, or a spot in the player's own column, has no
        // ground direction; such spots never count as behind, because normalizing a zero vector is
        // meaningless.
        if (look.lengthSqr() < 1.0E-6 || to.lengthSqr() < 1.0E-6) return false;
        double cos = look.normalize().dot(to.normalize());
        // cos(110°) is about -0.34, so only spots more than 110° away from the look direction on
        // either side count as behind.
        return cos < Math.cos(Math.toRadians(BEHIND_ANGLE));
    }

    /// Are all requirements for a visit from this nomad met?
    public static boolean canVisit(MinecraftServer server, ResourceKey<NpcDefinition> npc) {
        NpcDefinition def = server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getValue(npc);
        if (def == null || !def.isNomad()) return false;
        Optional<NpcState> state = StoryState.get(server).existingNpc(npc.identifier());
        if (state.isEmpty()) return true;
        return state.get().isAvailable() && state.get().visit().isEmpty()
                && (state.get().status() == NpcStatus.UNSPAWNED || state.get().isTravelling());
    }

    /**
     * All visit timestamps use overworld game time, whatever the dimension of the nomad or player.
     */
    private static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /// Moves the nomad to the player. They will later walk up and have a conversation.
    public static boolean start(MinecraftServer server, NpcKey npc, ServerPlayer player) {
        NpcState state = npc.state(server);
        ServerLevel level = player.level();
        Optional<NpcDefinition> def = npc.get(level);
        if (def.isEmpty() || !def.get().isNomad() || !state.isAvailable()) return false;
        if (state.visit().isPresent()) return false;
        //only nomads that are not spawned yet or travelling can start a visit
        if (state.status() == NpcStatus.ALIVE && !state.isTravelling()) return false;
        if (!player.isAlive()) return false;

        Optional<BlockPos> spot = findArrival(level, player);
        if (spot.isEmpty()) {
            LibWoverStory.C.LOG.debug("{}: no hidden arrival spot near {}", npc.key().identifier(), player.getPlainTextName());
            return false;
        }
        // An unspawned nomad gets a new body; a travelling one has its body placed back into the
        // world.
        Optional<StoryNpc> body = state.status() == NpcStatus.UNSPAWNED
                ? npc.spawn(level, spot.get())
                : NpcLifecycle.placeBody(level, spot.get(), npc);
        if (body.isEmpty()) return false;

        //try to move the body to a spot from where the player can actually be reached
        if (!canReach(body.get(), player)) {
            rearrive(level, body.get(), player);
        }

        long now = now(server);
        // Arguments: visited player, start, end, phase, phase start and talked.
        state.setVisit(Optional.of(new NpcState.Visit(
                Optional.of(player.getUUID()), now, now + def.get().visit().duration(),
                NpcState.VisitPhase.ARRIVING, now, false
        )));
        body.get().setVisiting(true);
        //loiter around the visited player, not around the arrival spot
        body.get().anchorTo(player.blockPosition(), VISIT_RADIUS);
        //walk up to the visited player rather than to a fixed spot
        body.get().walkUpTo(player.getUUID(), STOP_DISTANCE, ARRIVE_TIMEOUT);

        LibWoverStory.C.LOG.debug("{} arrives for {} at {}", npc.key().identifier(),
                player.getPlainTextName(), spot.get().toShortString());
        NpcLifecycle.announce(server, npc, NpcLifecycle.Event.VISIT_STARTED, player);
        return true;
    }

    /// Lets the nomad start leaving right away; the visit counts as talked.
    public static void beginDeparture(
            MinecraftServer server, NpcKey npc, NpcState state, @Nullable ServerPlayer cause
    ) {
        long now = now(server);
        // End and phase start are now, so the visit is already over; without a cause no player is
        // bound and drive does not wait for one.
        state.setVisit(Optional.of(new NpcState.Visit(
                Optional.ofNullable(cause).map(ServerPlayer::getUUID),
                now, now, NpcState.VisitPhase.LEAVING, now, true
        )));
    }

    /// Marks the visit as talked once the visited player talks to this nomad in a screen.
    public static void onScreen(MinecraftServer server, ServerPlayer player, Identifier speaker) {
        Optional<NpcState> existing = StoryState.get(server).existingNpc(speaker);
        if (existing.isEmpty()) return;
        NpcState state = existing.get();
        Optional<NpcState.Visit> visit = state.visit();
        if (visit.isEmpty() || visit.get().talked()) return;
        // Only a dialog with the bound visited player marks the visit as talked.
        if (visit.get().player().filter(player.getUUID()::equals).isEmpty()) return;
        state.setVisit(Optional.of(visit.get().withTalked()));
    }

    /// Drives all visits every {@link #INTERVAL} ticks.
    public static void tick(MinecraftServer server) {
        if (server.getTickCount() % INTERVAL != 0) return;
        try {
            tick(server, now(server));
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("Ticking the visits of the nomads failed", e);
        }
    }

    public static void tick(MinecraftServer server, long now) {
        StoryState story = StoryState.get(server);
        // A copy is iterated, because states are changed while the nomads are driven.
        for (Identifier id : List.copyOf(story.npcIds())) {
            NpcState state = story.npc(id);
            if (state.status() != NpcStatus.ALIVE) continue;
            NpcKey key = NpcKeys.npc(id);
            Optional<NpcDefinition> def = Optional.ofNullable(server.registryAccess()
                    .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                    .getValue(key.key()));
            if (def.isEmpty() || !def.get().isNomad()) continue;
            try {
                drive(server, key, state, def.get(), now);
            } catch (RuntimeException e) {
                LibWoverStory.C.LOG.error("The visit of " + id + " failed", e);
            }
        }
        rollRandomVisits(server);
    }

    private static Optional<ServerPlayer> online(MinecraftServer server, NpcState.Visit visit) {
        return visit.player().map(id -> server.getPlayerList().getPlayer(id));
    }

    private static void drive(
            MinecraftServer server, NpcKey key, NpcState state, NpcDefinition def, long now
    ) {
        Identifier id = key.key().identifier();
        Optional<StoryNpc> body = key.entity(server);

        if (state.visit().isEmpty()) {
            ABSENT_SINCE.remove(id);
            // Travelling nomads have no body, so there is nothing to drive.
            if (state.isTravelling()) return;
            if (body.isEmpty()) return;
            //a nomad that is in the world without a visit stays with the nearest player
            ServerPlayer near = nearestPlayer(body.get(), 64);
            if (near == null) return;
            // A nomad found in the world without a visit starts one right away in STAYING, bound
            // to the nearest player within 64 blocks.
            state.setVisit(Optional.of(new NpcState.Visit(
                    Optional.of(near.getUUID()), now, now + def.visit().duration(),
                    NpcState.VisitPhase.STAYING, now, false
            )));
        }
        // Present here: either it existed or it was set just above.
        NpcState.Visit visit = state.visit().orElseThrow();

        if (body.isEmpty()) {
            //without a body the visit ends when leaving, when it is over or when the body
            //stayed away too long
            if (visit.phase() != NpcState.VisitPhase.LEAVING
                    && now < visit.end() && !absentTooLong(id, now)) {
                return;
            }
            finish(server, key, state, null, "its body is not loaded");
            return;
        }
        StoryNpc npc = body.get();
        // A visited player only counts when online, alive and in the nomad's level.
        Optional<ServerPlayer> player = online(server, visit).filter(p -> p.level() == npc.level() && p.isAlive());

        boolean needsPlayer = visit.player().isPresent();
        if (needsPlayer && player.isEmpty()) {
            // Body absence and player absence share one ABSENT_SINCE entry; a running conversation
            // keeps the visit alive however long the player is away.
            if (!absentTooLong(id, now) || Conversations.isActive(id)) return;
            finish(server, key, state, npc, "the visited player is away");
            return;
        }
        // Both body and player are present, so the absence clock restarts from zero the next time
        // one of them goes missing.
        ABSENT_SINCE.remove(id);

        switch (visit.phase()) {
            case ARRIVING -> {
                if (now >= visit.end()) {
                    visit = leaving(state, visit, now);
                } else if (npc.distanceTo(player.get()) <= STOP_DISTANCE + 1
                        || now - visit.phaseSince() > ARRIVE_TIMEOUT) {
                    npc.stopWalkingUp();
                    visit = update(state, visit.with(NpcState.VisitPhase.STAYING, now));
                } else {
                    if (npc.walkUpTarget().isEmpty()) npc.walkUpTo(player.get().getUUID(), STOP_DISTANCE, ARRIVE_TIMEOUT);
                    rearriveIfStuck(id, npc, player.get(), now);
                }
            }
            case STAYING -> {
                double distance = npc.distanceTo(player.get());
                if (shouldLeave(visit.talked(), distance, now, visit.end())) {
                    visit = leaving(state, visit, now);
                } else {
                    npc.setVisiting(true);
                    //re-anchor around the player once they moved more than 4 blocks away from the anchor
                    if (!npc.hasHome() || player.get().blockPosition().distSqr(npc.getHomePosition()) > 16) {
                        npc.anchorTo(player.get().blockPosition(), VISIT_RADIUS);
                    }
                    // Following starts beyond 10 blocks and stops at 5 blocks, with a 600 tick
                    // limit on the walk.
                    if (distance > FOLLOW_DISTANCE && npc.walkUpTarget().isEmpty()) {
                        npc.walkUpTo(player.get().getUUID(), FOLLOW_STOP, 600);
                    }
                }
            }
            default -> {}
        }

        // Not an else branch of the switch: a visit that turned to LEAVING above starts departing
        // in the same tick.
        if (visit.phase() == NpcState.VisitPhase.LEAVING) {
            npc.setVisiting(false);
            npc.depart(visit.player().orElse(null));
            //still talking: the nomad does not vanish mid-sentence
            if (Conversations.isActive(id)) return;
            // Leaving ends after LEAVE_TIMEOUT ticks even if the nomad is watched; before that it
            // ends only once LEAVE_MIN ticks have passed and nobody sees the body.
            if (now - visit.phaseSince() > LEAVE_TIMEOUT
                    || (now - visit.phaseSince() >= LEAVE_MIN && isUnseen(npc))) {
                finish(server, key, state, npc, "walked away");
            }
        }
    }

    /**
     * Writes the new visit into the state and returns it, so the local copy in drive stays
     * current.
     */
    private static NpcState.Visit update(NpcState state, NpcState.Visit visit) {
        state.setVisit(Optional.of(visit));
        return visit;
    }

    private static NpcState.Visit leaving(NpcState state, NpcState.Visit visit, long now) {
        return update(state, visit.with(NpcState.VisitPhase.LEAVING, now));
    }

    /// Can the nomad find a complete path to the player from where it stands?
    public static boolean canReach(StoryNpc npc, ServerPlayer player) {
        //always a fresh search, the current path is dropped
        npc.getNavigation().stop();
        Path path = npc.getNavigation().createPath(player.blockPosition(), 1);
        return path != null && path.canReach();
    }

    /// Moves the nomad to a new hidden spot near the player from where the player can be
    /// reached. Returns {@code false} and leaves the nomad where it was when no such spot is found.
    public static boolean rearrive(ServerLevel level, StoryNpc npc, ServerPlayer player) {
        Vec3 was = npc.position();
        for (int i = 0; i < REACH_TRIES; i++) {
            Optional<BlockPos> spot = findArrival(level, player);
            if (spot.isEmpty()) break;
            //place the body there for a moment to probe the path from that spot
            npc.setPos(Vec3.atBottomCenterOf(spot.get()));
            if (canReach(npc, player)) {
                //back to the old position, then move there properly
                npc.setPos(was);
                npc.teleportTo(spot.get().getX() + 0.5, spot.get().getY(), spot.get().getZ() + 0.5);
                LibWoverStory.C.LOG.debug("{} could not reach {}, arrives again at {}",
                        npc.getStringUUID(), player.getPlainTextName(), spot.get().toShortString());
                return true;
            }
        }
        // Reached when findArrival finds nothing or no spot leads to the player; the body stays
        // where it was.
        npc.setPos(was);
        return false;
    }

    ///Checks every {@link #REACH_CHECK} ticks whether the arriving nomad is stuck, and re-arrives
    ///them at a new hidden spot if so.
    ///
    ///A nomad whose path leads to the player, or who can still find one, is left alone until it
    ///did not move for {@link #REACH_STALLED} checks in a row. Re-arriving only happens while the
    ///nomad is on the ground and out of every player's view.
    private static void rearriveIfStuck(Identifier id, StoryNpc npc, ServerPlayer player, long now) {
        ReachCheck last = REACH_CHECKED.get(id);
        if (last != null && now - last.time() < REACH_CHECK) return;
        // Moving less than one block since the last check counts as stalled; any real movement
        // resets the count to 0.
        boolean stalled = last != null && npc.position().distanceToSqr(last.pos()) < 1.0;
        // Example: no movement at checks on ticks 0, 40 and 80 gives counts 0, 1 and 2, and the
        // third check re-arrives even if the current path leads to the player.
        int count = stalled ? last.stalled() + 1 : 0;
        // Recorded before the view checks, so a nomad that is watched or in the air is checked
        // again only after another REACH_CHECK ticks.
        REACH_CHECKED.put(id, new ReachCheck(now, npc.position(), count));
        // Re-arriving teleports the body, so it only happens on the ground and out of every
        // player's view.
        if (!npc.onGround() || !(npc.level() instanceof ServerLevel level) || !isOutOfView(level, npc)) return;
        Path walking = npc.getNavigation().getPath();
        boolean leadsThere = walking != null && walking.canReach();
        if (leadsThere && count < REACH_STALLED) {
            //on a path that leads there and not stalled long enough
            return;
        }
        // canReach stops the current navigation before it searches a new path.
        if (!leadsThere && count < REACH_STALLED && canReach(npc, player)) {
            //a new path to the player was found
            return;
        }
        // On failure the entry stays with its count, so the next check after REACH_CHECK ticks
        // tries again.
        if (rearrive(level, npc, player)) {
            //fresh start at the new spot
            REACH_CHECKED.remove(id);
        }
    }

    ///Is the body out of every player's view? Players within 8 blocks always see it; players
    ///within 32 blocks see it when they have a clear view and it is not behind them.
    private static boolean isOutOfView(ServerLevel level, StoryNpc npc) {
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            double d = player.distanceToSqr(npc);
            if (d <= 8 * 8) return false;
            // Uses the same rays as the arrival search plus the behind cone; isUnseen checks line
            // of sight instead.
            if (d <= 32 * 32 && isSeenBy(level, player, npc.blockPosition())
                    && !isBehind(player, npc.blockPosition())) return false;
        }
        return true;
    }

    private static boolean absentTooLong(Identifier id, long now) {
        // The first absent tick only records the time and returns false. Example: first absent at
        // tick 1000, the grace runs out at tick 1600.
        Long since = ABSENT_SINCE.putIfAbsent(id, now);
        return since != null && now - since >= OFFLINE_GRACE;
    }

    @Nullable
    private static ServerPlayer nearestPlayer(StoryNpc npc, double within) {
        ServerPlayer best = null;
        // The comparison uses <=, so a player exactly at the limit counts, and a later player at
        // the same distance replaces an earlier one.
        double bestDistance = within * within;
        if (!(npc.level() instanceof ServerLevel level)) return null;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            double d = player.distanceToSqr(npc);
            if (d <= bestDistance) {
                bestDistance = d;
                best = player;
            }
        }
        return best;
    }

    private static boolean isUnseen(StoryNpc npc) {
        // A body outside a server level counts as unseen.
        if (!(npc.level() instanceof ServerLevel level)) return true;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            double d = player.distanceToSqr(npc);
            if (d <= 8 * 8) return false;
            if (d <= UNSEEN_DISTANCE * UNSEEN_DISTANCE && player.hasLineOfSight(npc)) return false;
        }
        return true;
    }

    /// The visit is over — whether naturally or because something interrupted it ({@code body}
    /// is {@code null} when the nomad is already gone).
    public static void finish(MinecraftServer server, NpcKey key, NpcState state, @Nullable StoryNpc body) {
        finish(server, key, state, body, "ended");
    }

    private static void finish(MinecraftServer server, NpcKey key, NpcState state, @Nullable StoryNpc body, String why) {
        LibWoverStory.C.LOG.debug("{} leaves: {}", key.key().identifier(), why);
        // Read before leave changes the state.
        Optional<UUID> visited = state.visit().flatMap(NpcState.Visit::player);
        if (body != null) state.setLastSeen(body.level().dimension(), body.blockPosition());
        //the nomad is travelling from now on
        state.leave(now(server));
        ABSENT_SINCE.remove(key.key().identifier());
        REACH_CHECKED.remove(key.key().identifier());
        if (body != null) {
            // A sleeping body is woken before it is discarded.
            if (body.isSleeping()) body.stopSleeping();
            body.discard();
            if (body.level() instanceof ServerLevel level) StoryFingerprints.touch(level);
        }
        ServerPlayer player = visited.flatMap(id -> Optional.ofNullable(server.getPlayerList().getPlayer(id)))
                .orElse(null);
        if (player != null) NpcLifecycle.announce(server, key, NpcLifecycle.Event.VISIT_ENDED, player);
    }

    private static void rollRandomVisits(MinecraftServer server) {
        // Math.floorDiv and floorMod keep day and time of day right for negative clock values.
        // Example: clock 25000 is day 1 at 1000, so it rolls; clock 30000 is day 1 at 6000, so it
        // does not.
        long clock = server.overworld().getOverworldClockTime();
        long day = Math.floorDiv(clock, 24000L);
        if (Math.floorMod(clock, 24000L) >= MORNING) return;
        StoryState story = StoryState.get(server);
        for (Identifier id : List.copyOf(story.npcIds())) {
            NpcState state = story.npc(id);
            if (state.status() != NpcStatus.ALIVE || !state.isTravelling() || state.visit().isPresent()) continue;
            NpcKey key = NpcKeys.npc(id);
            NpcDefinition def = server.registryAccess()
                    .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                    .getValue(key.key());
            if (def == null || !def.isNomad() || def.visit().chancePerDay() <= 0) continue;

            //roll at most once per day for each nomad
            Optional<MemoryValue> last = state.memory(MemoryScope.WORLD, null, MEMORY_ROLLED_DAY);
            // The day is stored before any player is tried, so a failed start still uses up that
            // day's roll.
            if (last.isPresent() && last.get() instanceof MemoryValue.Int i && i.value() >= day) continue;
            state.remember(MemoryScope.WORLD, null, MEMORY_ROLLED_DAY, MemoryValue.of((int) day));

            List<ServerPlayer> players = new ArrayList<>(server.getPlayerList().getPlayers());
            // The shuffle is seeded from the overworld random, so no player is always asked first.
            Collections.shuffle(players, new java.util.Random(server.overworld().getRandom().nextLong()));
            for (ServerPlayer player : players) {
                if (player.isSpectator() || !player.isAlive()) continue;
                if (!def.visit().condition().isEmpty()
                        && !StoryDialogs.holds(def.visit().condition(), player)) continue;
                // The chance is rolled per player until a start succeeds. Example: chance 0.25
                // with two eligible players gives 1 - 0.75² ≈ 0.44 for at least one successful
                // roll.
                if (server.overworld().getRandom().nextFloat() >= def.visit().chancePerDay()) continue;
                // A failed start falls through to the next player.
                if (start(server, key, player)) break;
            }
        }
    }

    public static List<String> infoLines(MinecraftServer server, Optional<NpcDefinition> def, NpcState state, long now) {
        List<String> lines = new ArrayList<>();
        if (def.isPresent() && def.get().isNomad()) {
            lines.add("  nomad: yes (no fixed home, no bed), visits last " + def.get().visit().duration()
                    + " ticks" + (def.get().visit().chancePerDay() > 0
                    ? ", " + def.get().visit().chancePerDay() + " chance per morning" : ""));
        }
        // The remaining time never shows as negative.
        state.visit().ifPresent(v -> lines.add("  visit: " + v.phase().name().toLowerCase(Locale.ROOT)
                + (v.player().isPresent() ? " " + playerName(server, v.player().get()) : "")
                + ", remaining " + Math.max(0, v.end() - now) + " ticks"
                + ", since tick " + v.start() + ", talked: " + (v.talked() ? "yes" : "no")));
        state.awaySince().ifPresent(t -> lines.add("  travelling: away since tick " + t + ", no body in the world"));
        return lines;
    }

    private static String playerName(MinecraftServer server, UUID id) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        // Offline players show up by their UUID.
        return online != null ? online.getPlainTextName() : id.toString();
    }
}
