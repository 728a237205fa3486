package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryCriteria;
import de.seltavel.wover.story.api.StoryEntities;
import de.seltavel.wover.story.api.StoryFingerprints;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.spawn.StandingSpots;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/// Lifecycle transitions of story NPCs: killing, spawning, reviving,
/// respawning and placing bodies.
///
/// ## Triggers
/// Lifecycle events are reported to the story layer through [#announce]:
///   * [StoryTriggerEngine] reacts, and
///   * where one exists, the matching criterion fires.
@ApiStatus.Internal
public final class NpcLifecycle {
    private NpcLifecycle() {
    }

    /**
     * Only HOME_LOST, DOWNED, REVIVED and RESPAWNED fire a criterion; the visit events reach only
     * StoryTriggerEngine.
     */
    public enum Event {
        /// The NPC lost its home.
        HOME_LOST,
        /// Knocked out.
        DOWNED,
        /// Up again after being downed.
        REVIVED,
        /// Came back after a permanent death.
        RESPAWNED,
        /// Started a visit.
        VISIT_STARTED,
        /// Ended a visit.
        VISIT_ENDED,
    }


    /**
     * Number of generic respawn lines: keys "wover.story.respawned.0" through ".2".
     */
    public static final int DEFAULT_RESPAWN_LINES = 3;

    /// Tell the story layer what happened to this NPC.
    ///
    /// When `cause` is set only that player is notified; when it is `null`
    /// every player currently on the server is.
    ///
    /// Each player is handled in its own try/catch, so one failing trigger
    /// does not stop the others.
    public static void announce(MinecraftServer server, NpcKey npc, Event event, @Nullable ServerPlayer cause) {
        // The player list is copied before the loop, so triggers that add or remove players do not
        // disturb this iteration.
        List<ServerPlayer> players = cause != null ? List.of(cause) : List.copyOf(server.getPlayerList().getPlayers());
        for (var player : players) {
            try {
                switch (event) {
                    case HOME_LOST -> {
                        StoryTriggerEngine.npcHomeLost(player, npc);
                        StoryCriteria.NPC_HOME_LOST.trigger(player, npc.key());
                    }
                    case DOWNED -> {
                        StoryTriggerEngine.npcDowned(player, npc);
                        StoryCriteria.NPC_DOWNED.trigger(player, npc.key());
                    }
                    case REVIVED -> {
                        StoryTriggerEngine.npcRevived(player, npc);
                        StoryCriteria.NPC_REVIVED.trigger(player, npc.key());
                    }
                    case RESPAWNED -> {
                        StoryTriggerEngine.npcRespawned(player, npc);
                        StoryCriteria.NPC_RESPAWNED.trigger(player, npc.key());
                    }
                    case VISIT_STARTED -> StoryTriggerEngine.npcVisitStart(player, npc);
                    case VISIT_ENDED -> StoryTriggerEngine.npcVisitEnd(player, npc);
                }
            } catch (RuntimeException e) {
                // Log and move on to the next player; one failure must not stop the announcement
                // for the rest.
                LibWoverStory.C.LOG.error(
                        "Announcing " + event + " of " + npc.key().identifier() + " failed", e
                );
            }
        }
    }

    // Kills a living NPC, either downing it or killing it permanently.
    // Returns false if the NPC was not alive.
    public static boolean kill(MinecraftServer server, NpcKey npc, boolean permanent) {
        var state = npc.state(server);
        // Downed, dead and unspawned NPCs are left untouched.
        if (state.status() != NpcStatus.ALIVE) return false;

        var body = npc.entity(server);
        // A body outside a ServerLevel is treated as absent, and the death is recorded below.
        if (body.isPresent() && body.get().level() instanceof ServerLevel level) {
            if (permanent) body.get().killPermanently(level);
            else body.get().kill(level);
            // The entity's own death handling may already have moved the status off ALIVE and
            // recorded the death; then nothing more is done here.
            if (state.status() != NpcStatus.ALIVE) return true; // already dealt with
            // the body survived the kill, so remove it and record the death here
            body.get().discard();
        }

        // no body right now, write it down ourselves
        var death = new NpcState.Death(
                server.overworld().getGameTime(),
                state.lastDimension().orElse(Level.OVERWORLD),
                state.lastPos().orElse(BlockPos.ZERO),
                "command"
        );
        if (permanent) {
            state.die(death);
            // Blame is recorded for permanent and non-permanent kills alike.
            Blame.recordDowned(state, death.time());
        } else {
            state.down(death);
            Blame.recordDowned(state, death.time());
            // If that dimension is not loaded, the form change and fingerprint are skipped but the
            // announcement below still goes out.
            var deathLevel = server.getLevel(death.dimension());
            if (deathLevel != null) {
                StoryFingerprints.touch(deathLevel);
                FormLogic.onDowned(deathLevel, npc, state, death.pos());
            }
            // no body exists for this kill, but a quest listening for it
            // should still hear about it
            announce(server, npc, Event.DOWNED, null);
        }
        // A permanent kill announces nothing here.
        return true;
    }

    // BY_DEFINITION lets the definition decide whether the NPC starts
    // downed or alive; ALIVE and DOWNED are explicit overrides.

    public enum SpawnMode {
        BY_DEFINITION, ALIVE, DOWNED,
    }

    /// Outcome of [#place]: the spawned body, if any, and whether the NPC
    /// was placed at all. [#NOTHING] is the empty, unplaced result.
    public record Placed(Optional<StoryNpc> body, boolean placed) {
        public static final Placed NOTHING = new Placed(Optional.empty(), false);
    }

    public static Placed place(ServerLevel level, BlockPos pos, NpcKey npc, SpawnMode mode) {
        boolean downed = switch (mode) {
            // A missing definition counts as "not downed", so npc.spawn decides what happens.
            case BY_DEFINITION -> npc.get(level)
                    .map(d -> d.spawn().downed())
                    .orElse(false);
            case ALIVE -> false;
            case DOWNED -> true;
        };
        // A downed placement never has a body; `placed` only tells whether spawnDowned succeeded.
        if (downed) return new Placed(Optional.empty(), spawnDowned(level, pos, npc));
        var body = npc.spawn(level, pos);
        return new Placed(body, body.isPresent());
    }

    /// Places a never-spawned NPC as downed: no body, but the form change
    /// still runs. Only works if the definition has a "downed" part.
    public static boolean spawnDowned(ServerLevel level, BlockPos pos, NpcKey npc) {
        var server = level.getServer();
        var state = npc.state(server);
        var def = npc.get(level);
        // Only NPCs that were never spawned, and whose definition has a "downed" part, qualify.
        if (state.status() != NpcStatus.UNSPAWNED || def.isEmpty()
                || def.get().downed().isEmpty()) {
            return false;
        }
        // The state is marked downed before the form change, because FormLogic.onDowned works on
        // it; it is undone if the form change refuses.
        state.down(new NpcState.Death(
                server.overworld().getGameTime(),
                level.dimension(),
                pos.immutable(),
                "spawned"
        ));
        if (!FormLogic.onDowned(level, npc, state, pos)) {
            state.undoDown();
            return false;
        }
        // nomads do not get a home
        if (!def.get().isNomad()) state.setHome(level.dimension(), pos);
        StoryFingerprints.touch(level);
        StructureHomes.claim(level, npc, state, def.get(), pos, null);
        return true;
    }

    // Brings a downed NPC (or, with force, a dead one) back as a new body.
    public static Optional<StoryNpc> revive(
            ServerLevel level, BlockPos pos, NpcKey npc, boolean force,
            @Nullable ServerPlayer cause
    ) {
        var server = level.getServer();
        var state = npc.state(server);
        boolean fromDown = state.status() == NpcStatus.DOWNED;
        // DOWNED can always be revived; DEAD only with force; ALIVE and UNSPAWNED never.
        if (!fromDown && (!force || state.status() != NpcStatus.DEAD)) return Optional.empty();
        if (npc.get(level).isEmpty()) return Optional.empty();

        var body = StoryEntities.STORY_NPC.create(level, EntitySpawnReason.COMMAND);
        if (body == null) return Optional.empty();
        // With no standing spot found, the body stands at `pos` itself.
        BlockPos spot = StandingSpots.find(level, pos).orElse(pos);
        // +0.5 centres the body on the block; yaw is random in 0–360°, pitch level.
        body.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                level.getRandom().nextFloat() * 360F, 0F
        );
        body.setCharacter(npc);

        // The first revive fixes the home if none is known yet.
        var home = state.home();
        // Computed before a home is set below. A first home set here leaves this false, and the
        // body gets `spot`, which is that same new home.
        boolean hereIsHome = home.filter(h -> h.dimension().equals(level.dimension())).isPresent();
        boolean nomad = npc.get(level).map(NpcDefinition::isNomad).orElse(false);
        // nomads do not get a home
        if (home.isEmpty() && !nomad) state.setHome(level.dimension(), spot);

        // The body is sent to the stored home only if it lies in this dimension; otherwise `spot`
        // is used.
        if (!nomad) body.setHome(hereIsHome ? home.get().pos() : spot);

        body.setHealth(body.getMaxHealth());

        // Roll back the state changes below if the entity is refused.
        var death = state.death();
        var status = state.status();
        var priorForm = state.form();
        int priorGeneration = state.generation();
        state.bindEntity(body.getUUID(), level.dimension(), spot);
        if (!level.addFreshEntity(body)) {
            if (status == NpcStatus.DEAD) death.ifPresent(state::die);
            else death.ifPresent(state::down);
            state.restoreForm(priorForm, priorGeneration);
            return Optional.empty();
        }

        // The form from before the revive is put back so that FormLogic.clear runs with it in
        // place.
        if (priorForm.isPresent()) {
            state.setForm(priorForm);
            FormLogic.clear(server, state);
        }

        WispCompanions.remove(server, npc.key().identifier());

        Revivals.cancel(server, npc.key().identifier());

        Rituals.remember(state, cause, level.getGameTime());

        // Nomads leave again right away, everyone else returns home.
        if (nomad) Visits.beginDeparture(server, npc, state, cause);
        else body.returnHome(npc.get(level)
                .flatMap(NpcDefinition::downed)
                .map(NpcDefinition.Downed::teleportHome)
                .orElse(true));
        StoryFingerprints.touch(level);
        StorySpeech.react(body, "revived", null);
        announce(server, npc, Event.REVIVED, cause);
        return Optional.of(body);
    }

    /// Spawns a new body for an NPC, regardless of its current status.
    ///
    /// The body stands at a spot found by [StandingSpots] near `pos`. If
    /// the entity cannot be added, the previous entity binding is restored
    /// (or cleared).
    public static Optional<StoryNpc> respawn(
            ServerLevel level, BlockPos pos, NpcKey npc, @Nullable ServerPlayer cause
    ) {
        var server = level.getServer();
        var state = npc.state(server);
        var def = npc.get(level);
        if (def.isEmpty()) return Optional.empty();

        var body = StoryEntities.STORY_NPC.create(level, EntitySpawnReason.COMMAND);
        if (body == null) return Optional.empty();
        BlockPos spot = StandingSpots.find(level, pos).orElse(pos);
        body.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                level.getRandom().nextFloat() * 360F, 0F
        );
        body.setCharacter(npc);

        var home = state.home();
        boolean hereIsHome = home.filter(h -> h.dimension().equals(level.dimension())).isPresent();
        boolean nomad = def.get().isNomad();
        if (home.isEmpty() && !nomad) state.setHome(level.dimension(), spot);
        if (!nomad) body.setHome(hereIsHome ? home.get().pos() : spot);
        body.setHealth(body.getMaxHealth());

        // Snapshot taken before bindEntity, used only for the rollback below.
        var wasStatus = state.status();
        var wasEntity = state.entity();
        var wasDimension = state.lastDimension();
        var wasPos = state.lastPos();
        var wasDeath = state.death();
        var wasForm = state.form();
        int wasGeneration = state.generation();
        state.bindEntity(body.getUUID(), level.dimension(), spot);
        if (!level.addFreshEntity(body)) {
            // The old binding is restored only if the NPC was ALIVE with entity, dimension and
            // position all known; a DEAD or DOWNED NPC gets its death and form back; any other
            // case ends unbound.
            if (wasStatus == NpcStatus.ALIVE && wasEntity.isPresent()
                    && wasDimension.isPresent() && wasPos.isPresent()) {
                state.bindEntity(wasEntity.get(), wasDimension.get(), wasPos.get());
            } else if (wasStatus == NpcStatus.DEAD && wasDeath.isPresent()) {
                state.die(wasDeath.get());
                state.restoreForm(wasForm, wasGeneration);
            } else if (wasStatus == NpcStatus.DOWNED && wasDeath.isPresent()) {
                state.down(wasDeath.get());
                state.restoreForm(wasForm, wasGeneration);
            } else {
                state.unbindEntity();
            }
            return Optional.empty();
        }

        StoryFingerprints.touch(level);
        if (!nomad) body.returnHome(def.get()
                .downed()
                .map(NpcDefinition.Downed::teleportHome)
                .orElse(true));

        // Prefer an authored "respawned" reaction, fall back to one of the
        // generic lines.
        if (!StorySpeech.react(body, "respawned", null)) {
            // nextInt(3) yields 0, 1 or 2, picking one of DEFAULT_RESPAWN_LINES generic keys.
            StorySpeech.say(body,
                    Component.translatable("wover.story.respawned." + level.getRandom()
                            .nextInt(DEFAULT_RESPAWN_LINES)),
                    Optional.empty()
            );
        }
        announce(server, npc, Event.RESPAWNED, cause);
        return Optional.of(body);
    }

    // Place a body for an already-living NPC. No return home, no lines, no
    // announcement.
    public static Optional<StoryNpc> placeBody(ServerLevel level, BlockPos pos, NpcKey npc) {
        var state = npc.state(level.getServer());
        if (state.status() != NpcStatus.ALIVE || npc.get(level).isEmpty()) return Optional.empty();

        var body = StoryEntities.STORY_NPC.create(level, EntitySpawnReason.COMMAND);
        if (body == null) return Optional.empty();
        BlockPos spot = StandingSpots.find(level, pos).orElse(pos);
        body.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                level.getRandom().nextFloat() * 360F, 0F
        );
        body.setCharacter(npc);
        // nomads get no home; others only if it lies in this dimension
        boolean nomad = npc.get(level).map(NpcDefinition::isNomad).orElse(false);
        var home = state.home();
        // A home in another dimension is not given to the body; it then has no home at all.
        if (!nomad && home.filter(h -> h.dimension().equals(level.dimension())).isPresent()) {
            body.setHome(home.get().pos());
        }
        body.setHealth(body.getMaxHealth());

        // Unlike revive and respawn, the entity is added before binding, so a refusal leaves the
        // state untouched.
        if (!level.addFreshEntity(body)) return Optional.empty();
        state.bindEntity(body.getUUID(), level.dimension(), spot);
        StoryFingerprints.touch(level);
        return Optional.of(body);
    }

    // revive() at the home spot, falling back to the last known position.
    public static Optional<StoryNpc> reviveAtHome(MinecraftServer server, NpcKey npc, boolean force, @Nullable ServerPlayer cause) {
        var state = npc.state(server);
        var home = state.home();
        // With a home, both dimension and position come from it. Otherwise each falls back to the
        // last known value, then to the overworld and BlockPos.ZERO.
        var level = server.getLevel(home.map(NpcState.Home::dimension).or(state::lastDimension).orElse(Level.OVERWORLD));
        BlockPos pos = home.map(NpcState.Home::pos).or(state::lastPos).orElse(BlockPos.ZERO);
        // An unloaded dimension yields null, and nothing is revived.
        if (level == null) return Optional.empty();
        return revive(level, pos, npc, force, cause);
    }

    /// The home radius of the definition, at least 1.
    static int homeRadius(NpcDefinition def) {
        // A radius of 0 or below becomes 1.
        return Math.max(1, def.homeRadius());
    }
}
