package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.LostBodyResponse;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryFingerprints;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.block.StoryVesselBlock;
import de.seltavel.wover.story.impl.change.GraceTracker;
import de.seltavel.wover.story.impl.spawn.StandingSpots;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

/// Finds living bodies and downed forms of story characters that are missing
/// from their loaded chunks and, after a grace period, answers for them:
/// a lost form is created again, a lost body either knocks the character out
/// or is respawned, depending on the configured [LostBodyResponse].
@ApiStatus.Internal
public final class LostBodies {
    /// How many ticks lie between two scans.
    public static final int SCAN_INTERVAL = 20;

    /// The ticks a missing body or form gets to come back before it is answered.
    public static final int GRACE_TICKS = 100;

    /// Whether a finding is a living body or a downed form.
    public enum Kind {BODY, FORM}

    /// A body or form that should be loaded at the given position but is not.
    public record Finding(Identifier npc, Kind kind, ResourceKey<Level> dimension, BlockPos pos) {
        /**
         * A finding is identified by character and kind only, so the same missing body keeps one
         * grace entry even if its recorded position changes between scans.
         */
        private record Key(Identifier npc, Kind kind) {}

        private Key key() {
            return new Key(npc, kind);
        }

        private long chunk() {
            // The packed chunk of the position is handed to the tracker together with the key.
            return ChunkPos.pack(pos);
        }
    }

    private static final GraceTracker<Finding.Key> TRACKER = new GraceTracker<>();
    /**
     * Volatile so that a value set by setGrace from another thread is seen by the next scan.
     */
    private static volatile int grace = GRACE_TICKS;

    private LostBodies() {}

    /// Sets the grace in ticks; a negative value restores the default.
    public static void setGrace(int ticks) {
        // Zero is kept as zero, so findings become due without the default wait; only negative
        // values fall back to GRACE_TICKS.
        grace = ticks < 0 ? GRACE_TICKS : ticks;
    }

    /// Forgets everything found so far.
    public static void clear() {
        TRACKER.clear();
    }

    /// Whether the chunk at the position is loaded and its entities are loaded too.
    public static boolean entitiesReady(ServerLevel level, BlockPos pos) {
        ChunkPos chunk = ChunkPos.containing(pos);
        // Both checks are needed: a chunk can be loaded before its entities are, and checking then
        // would report every body in it as missing.
        return level.hasChunk(chunk.x(), chunk.z())
                && level.areEntitiesLoaded(chunk.pack());
    }

    /// Whether an entity with the UUID is loaded in any level of the server.
    private static boolean entityLoaded(MinecraftServer server, UUID uuid) {
        // Every level is searched because a body may have moved to another dimension than the one
        // last recorded.
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(uuid) != null) return true;
        }
        return false;
    }

    /// Every known character whose body or downed form is missing from a
    /// chunk whose entities are loaded.
    public static List<Finding> find(MinecraftServer server) {
        StoryState story = StoryState.get(server);
        List<Finding> found = new ArrayList<>();

        // The loop runs over a copy of the ids, not over the live set.
        for (Identifier id : List.copyOf(story.npcIds())) {
            NpcState state = story.npc(id);
            NpcKey key = NpcKeys.npc(id);
            if (state.status() == NpcStatus.ALIVE) {
                // Without a bound entity and a last known dimension and position, there is nowhere
                // to look, so the character is skipped.
                if (state.entity().isEmpty()
                        || state.lastDimension().isEmpty()
                        || state.lastPos().isEmpty()) continue;
                ServerLevel level = server.getLevel(state.lastDimension().get());
                // Characters whose definition is not registered in the level are never reported.
                if (level == null || !entitiesReady(level, state.lastPos().get())
                        || key.get(level).isEmpty()) continue;
                if (!entityLoaded(server, state.entity().get())) {
                    found.add(new Finding(
                            id, Kind.BODY,
                            state.lastDimension().get(), state.lastPos().get()
                    ));
                }
            } else if (state.status() == NpcStatus.DOWNED && state.form().isPresent()) {
                NpcState.Form form = state.form().get();
                ServerLevel level = server.getLevel(form.dimension());
                if (level == null || !entitiesReady(level, form.pos())
                        || key.get(level).isEmpty()) continue;
                // A form is either its own entity or a vessel block at its position.
                boolean present = form.entity().isPresent()
                        ? entityLoaded(server, form.entity().get())
                        : level.getBlockState(form.pos()).getBlock()
                        instanceof StoryVesselBlock;
                if (!present) {
                    found.add(new Finding(
                            id, Kind.FORM,
                            form.dimension(), form.pos()
                    ));
                }
            }
        }
        return found;
    }

    /// The tick hook; scans every [#SCAN_INTERVAL] ticks.
    public static void tick(MinecraftServer server) {
        // Scans run only on ticks divisible by the interval; with 20 that is ticks 0, 20, 40 and
        // so on.
        if (server.getTickCount() % SCAN_INTERVAL != 0) return;
        // A failing scan is logged and not rethrown, so the tick hook keeps running and the next
        // scan tries again.
        try {
            scan(server, server.getTickCount());
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("Looking for lost story bodies failed", e);
        }
    }

    /// Runs one scan: tracks what [#find] found and answers what has been
    /// missing for longer than the grace. Returns how many were answered.
    public static int scan(MinecraftServer server, long now) {
        // Both maps are filled in the order find returned, so due findings are answered in that
        // order.
        Map<Finding.Key, Finding> missing = new LinkedHashMap<>();
        Map<Finding.Key, Long> chunks = new LinkedHashMap<>();
        for (Finding finding : find(server)) {
            missing.put(finding.key(), finding);
            chunks.put(finding.key(), finding.chunk());
        }

        int answered = 0;
        // Only keys the tracker reports as due after the grace are answered; the rest just stay
        // tracked.
        for (Finding.Key due : TRACKER.update(chunks, now, grace)) {
            if (answer(server, missing.get(due))) answered++;
        }
        return answered;
    }

    /// Answers one finding: a lost form is created again, a lost body either
    /// knocks the character out or is respawned. Returns whether anything was done.
    public static boolean answer(MinecraftServer server, Finding finding) {
        ServerLevel level = server.getLevel(finding.dimension());
        // The dimension may have gone away since the scan; then nothing is done.
        if (level == null) return false;

        NpcKey npc = NpcKeys.npc(finding.npc());
        NpcState state = npc.state(server);
        Optional<NpcDefinition> def = npc.get(level);
        if (def.isEmpty()) return false;

        if (finding.kind() == Kind.FORM) {
            return recreateForm(level, npc, state, finding.pos());
        }

        // The state is checked again because the body may have come back or the status changed
        // since the finding was made.
        if (state.status() != NpcStatus.ALIVE
                || state.entity().isEmpty()
                || entityLoaded(server, state.entity().get())) return false;

        // The definition's own response wins over the configured default.
        LostBodyResponse response = def.get().onLostBody()
                .orElse(StoryConfig.settings().lostBodyResponse());
        if (response == LostBodyResponse.DOWNED) {
            LibWoverStory.C.LOG.info("The body of {} is lost at {} in {}: knocking the character out",
                    finding.npc(), finding.pos().toShortString(),
                    finding.dimension().identifier());

            // The death is recorded at the position where the body was last seen, with "lost_body"
            // as the reason.
            NpcState.Death info = new NpcState.Death(
                    level.getGameTime(), finding.dimension(), finding.pos(),
                    "lost_body");
            // The state is marked downed before the form is created and before the event is
            // announced.
            state.down(info);
            StoryFingerprints.touch(level);
            FormLogic.onDowned(level, npc, state, finding.pos());
            NpcLifecycle.announce(server, npc, NpcLifecycle.Event.DOWNED, null);
            return true;
        }
        LibWoverStory.C.LOG.info("The body of {} is lost at {} in {}: respawning it from memory",
                finding.npc(), finding.pos().toShortString(),
                finding.dimension().identifier());
        // A respawn that places no body counts as not answered.
        return respawnNear(server, npc, state, level, finding.pos()).isPresent();
    }

    /// Respawns the character at its home if that is loaded and has a standing
    /// spot, otherwise at the fallback position in the given level.
    public static Optional<StoryNpc> respawnNear(MinecraftServer server, NpcKey npc, NpcState state, ServerLevel level, BlockPos fallback) {
        Optional<NpcState.Home> home = state.home();
        if (home.isPresent()) {
            ServerLevel homeLevel = server.getLevel(home.get().dimension());
            // Home is used only if its entities are loaded and it has a standing spot; otherwise
            // the body would be placed blind.
            if (homeLevel != null && entitiesReady(homeLevel, home.get().pos())
                    && StandingSpots.find(homeLevel, home.get().pos()).isPresent()) {
                Optional<StoryNpc> body = NpcLifecycle.respawn(homeLevel, home.get().pos(), npc, null);
                // If respawning at home fails, the fallback position is tried.
                if (body.isPresent()) return body;
            }
        }
        return NpcLifecycle.respawn(level, fallback, npc, null);
    }

    /// Drops the lost form and creates a new one at the position through
    /// [FormLogic#onDowned].
    private static boolean recreateForm(ServerLevel level, NpcKey npc, NpcState state, BlockPos pos) {
        // Only a downed character that still has a form is recreated; anything else is left alone.
        if (state.status() != NpcStatus.DOWNED || state.form().isEmpty()) return false;
        LibWoverStory.C.LOG.info("The downed form of {} is lost at {} in {}: creating it again",
                npc.key().identifier(), pos.toShortString(),
                level.dimension().identifier());
        // The old form, its spot and its wisp companions are dropped before onDowned creates the
        // new form, and companions are refreshed only after it exists.
        state.setForm(Optional.empty());
        state.bumpGeneration();
        WispCompanions.forget(npc.key().identifier());
        state.setFormSpot(Optional.empty());
        FormLogic.onDowned(level, npc, state, pos);
        WispCompanions.refresh(level.getServer(), npc.key().identifier());
        return true;
    }
}
