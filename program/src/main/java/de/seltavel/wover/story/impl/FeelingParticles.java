package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryParticles;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Shows small mood particles above living story NPCs — a heart, a smiley,
 * a sad face or an angry spark, depending on the NPC's relationship with
 * the watching player.
 * <p>
 * Each NPC keeps a {@link StoryNpc#feelingClock() clock} per player that
 * schedules when the next particle is due, 5 to 30 seconds apart. Only
 * living, non-spectating players in the same level, close enough and in
 * line of sight, are considered. Players in a dialog, and sleeping,
 * removed or non-living NPCs, get no particles.
 * <p>
 * The packet send goes through {@link Sender} so it can be replaced.
 */
@ApiStatus.Internal
public final class FeelingParticles {
    private FeelingParticles() {}

    /** Range, in game ticks, of the delay between two particles for one player. */
    public static final int MIN_INTERVAL = 100;
    public static final int MAX_INTERVAL = 600;

    /** Only players this close are candidates, and each needs a clear line of sight. */
    public static final int DISTANCE = 16;

    public static final int MIN_COUNT = 1;
    public static final int MAX_COUNT = 3;

    /** Particle carrier; defaults to {@link #NETWORK}. */
    public interface Sender {
        void send(ServerPlayer player, ParticleOptions particle, double x, double y, double z, int count);
    }

    /**
     * Server-side {@code sendParticles} to one recipient, with a little
     * spread so the puff is not a single point.
     */
    public static final Sender NETWORK =
            (player, particle, x, y, z, count) ->
                    player.level().sendParticles(player, particle, false, false,
                            x, y, z, count, 0.4, 0.2, 0.4, 0.0);

    /**
     * Volatile so a sender installed from another thread is seen by the ticking thread.
     */
    private static volatile Sender sender = NETWORK;

    /** Installs a different sender, or {@code null} to restore {@link #NETWORK}. */
    public static void setSender(@Nullable Sender test) {
        sender = test == null ? NETWORK : test;
    }

    /** Particle for {@code feeling}; {@code null} for {@linkplain Feeling#NONE indifference}. */
    @Nullable
    public static ParticleOptions particle(Feeling feeling) {
        return switch (feeling) {
            case HEART -> ParticleTypes.HEART;
            case SMILEY -> StoryParticles.SMILEY;
            case SAD -> StoryParticles.SAD_SMILEY;
            case ANGRY -> ParticleTypes.ANGRY_VILLAGER;
            case NONE -> null;
        };
    }

    /** Delay until the next particle due time: {@code 100..600} ticks, uniform. */
    public static int interval(RandomSource random) {
        // nextInt's bound is exclusive, so the +1 makes MAX_INTERVAL reachable: 100 + nextInt(501)
        // gives 100..600.
        return MIN_INTERVAL + random.nextInt(MAX_INTERVAL - MIN_INTERVAL + 1);
    }

    /**
     * Runs one feeling tick for {@code npc}; returns how many particles were
     * sent. For each eligible candidate the npc's
     * {@link StoryNpc#feelingClock() clock} is checked: a player without a
     * due time gets one scheduled and nothing is shown; a player not yet due
     * is skipped; a due player gets a new due time and, unless in a dialog or
     * indifferent, a particle. Players not eligible this tick are dropped
     * from the clock.
     */
    public static int tick(StoryNpc npc, Iterable<? extends ServerPlayer> candidates) {
        // Returning here leaves the clock untouched, so entries from before the setting was turned
        // off survive until the next enabled tick.
        if (!StoryConfig.settings().feelingParticles()) return 0;
        if (npc.isSleeping() || npc.isRemoved() || !npc.isAlive()) return 0;
        if (!(npc.level() instanceof ServerLevel level)) return 0;

        Optional<NpcKey> key = npc.character();
        if (key.isEmpty() || !npc.isBound(level.getServer())) return 0;
        NpcState state = key.get().state(level.getServer());
        // only living story characters show feelings
        if (state.status() != NpcStatus.ALIVE) return 0;

        long now = level.getGameTime();
        FeelingClock clock = npc.feelingClock();
        // Holds every player who passed the eligibility checks, including those later skipped for
        // a dialog, so their due time is kept by retain.
        Set<UUID> seen = new HashSet<>();
        int shown = 0;
        for (ServerPlayer viewer : candidates) {
            // cheap checks first, the dialog lookup comes last
            if (viewer.isSpectator() || !viewer.isAlive() || viewer.level() != level) continue;
            // broad phase first: sight raycasts only for players actually close by
            if (npc.distanceToSqr(viewer) > DISTANCE * DISTANCE) continue;
            if (!npc.hasLineOfSight(viewer)) continue;
            seen.add(viewer.getUUID());

            long due = clock.due(viewer.getUUID());
            // A negative due time means the clock has no entry for this player.
            if (due < 0) {
                // new player: start the clock, nothing drops yet
                clock.setDue(viewer.getUUID(), now + interval(level.getRandom()));
                continue;
            }
            // A due time equal to now counts as due.
            if (due > now) continue;
            // due: the timer restarts from this moment …
            clock.setDue(viewer.getUUID(), now + interval(level.getRandom()));
            // … but players in a dialog get no particle this time
            if (StoryDialogs.session(viewer.getUUID()).isPresent()) continue;

            // A player with no recorded relationship is treated as relationship 0.
            Feeling feeling = Feeling.of(state.relationship(viewer.getUUID()).orElse(0));
            ParticleOptions particle = particle(feeling);
            if (particle == null) continue;

            // Same inclusive pattern as interval: 1 + nextInt(3) gives 1..3 particles.
            int count = MIN_COUNT + level.getRandom().nextInt(MAX_COUNT - MIN_COUNT + 1);
            // Spawned 0.1 blocks above the top of the npc's bounding box.
            sender.send(viewer, particle, npc.getX(), npc.getY() + npc.getBbHeight() + 0.1, npc.getZ(), count);
            shown++;
        }
        clock.retain(seen); // players gone or out of range free their slot
        return shown;
    }
}
