package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.RelationshipReasons;
import de.seltavel.wover.story.api.StoryState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.AbstractBedBlock;

import org.jetbrains.annotations.ApiStatus;

/**
 * What came of sleeping through the night next to an NPC.
 *
 * <p>
 * When a player wakes after a full night, every living NPC they have met that is near the bed decides whether the
 * sleepover was welcome, by comparing its relationship with the player to its own threshold.
 */
@ApiStatus.Internal
public final class Sleepovers {
    /** How near the sleeping player has to be. */
    public static final int RADIUS = 8;

    /**
     * Count of welcome sleepovers, read by `count`. The memory keys below all live in the NPC's
     * per-player memory.
     */
    public static final String MEMORY = "sleepover";
    public static final String MEMORY_LAST = "sleepover_last";
    public static final String MEMORY_UNWELCOME = "sleepover_unwelcome";
    public static final String MEMORY_UNWELCOME_LAST = "sleepover_unwelcome_last";
    /**
     * Holds the last night number settled with the player.
     */
    public static final String MEMORY_NIGHT = "sleepover_night";

    /**
     * Ticks in one day.
     */
    private static final long DAY = 24_000L;

    private Sleepovers() {
    }

    /** Whether an NPC with {@code relationship} welcomes the sleepover, given its {@code minimum}. */
    public static boolean accepted(int relationship, int minimum) {
        return relationship >= minimum;
    }

    /** The night a clock time falls into, so one night counts once. */
    public static int nightOf(long clockTime) {
        // Example: clock time 23,999 is night 0, and 30,000 is night 1.
        return (int) Math.floorDiv(clockTime, DAY);
    }

    /**
     * Whether a wake-up ends a full night: the player was sleeping, slept long enough, and the bed would no longer
     * allow sleeping now.
     */
    public static boolean sleptThroughTheNight(boolean sleeping, boolean sleptEnough, boolean bedAllowsNow) {
        // A wake-up while the bed would still allow sleeping is not the end of a night.
        return sleeping && sleptEnough && !bedAllowsNow;
    }

    /** Whether an NPC is close enough to the bed for the night to count as slept next to. */
    public static boolean near(double distanceSqr) {
        // Compares squared distances: 8 blocks, inclusive, is 64.
        return distanceSqr <= RADIUS * RADIUS;
    }

    /** What one wake-up did. */
    public record Result(Identifier npc, boolean accepted) {
    }

    /**
     * Handled when the player is woken: after a full night, the wake-up triggers run and every nearby NPC settles the
     * sleepover.
     */
    public static void onWake(ServerPlayer player) {
        try {
            // Only a player still marked as sleeping in a server level is handled.
            if (!player.isSleeping() || !(player.level() instanceof ServerLevel level)) return;
            var bedPos = player.getSleepingPos();
            if (bedPos.isEmpty()) return;
            var bed = level.getBlockState(bedPos.get()).getBlock();
            if (!(bed instanceof AbstractBedBlock bedBlock)) return;

            // `true` because sleeping was already checked above.
            if (!sleptThroughTheNight(
                    true,
                    player.isSleepingLongEnough(),
                    bedBlock.getBedRule(level, bedPos.get()).canSleep(level)
            )) return;

            // Separate catch so failing triggers do not stop the sleepover from being settled.
            try {
                StoryTriggerEngine.wakeUp(player);
            } catch (RuntimeException e) {
                LibWoverStory.C.LOG.error("The wake-up triggers of {} failed", player.getPlainTextName(), e);
            }

            // The overworld clock numbers nights the same in every dimension.
            sleepover(player, bedPos.get(), nightOf(level.getOverworldClockTime()));
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("Handling the wake-up of {} failed", player.getPlainTextName(), e);
        }
    }

    /**
     * Settle one night for the NPCs near {@code bedPos}.
     *
     * <p>
     * One night counts once per NPC and player: the night is remembered in the NPC's player memory. Whether it was
     * welcome follows the NPC's {@link NpcDefinition.Sleepover#minRelationship() minimum relationship}.
     */
    public static List<Result> sleepover(ServerPlayer player, BlockPos bedPos, int night) {
        var server = player.level().getServer();
        var level = player.level();
        var world = StoryState.get(server);
        var results = new ArrayList<Result>();
        // Iterates a copy, so changes to the NPC id set made by triggers during the loop do not
        // disturb it.
        for (var id : List.copyOf(world.npcIds())) {
            var state = world.npc(id);
            if (state.status() != NpcStatus.ALIVE) continue;
            if (!state.hasMet(player.getUUID())) continue;

            var definition = server.registryAccess()
                    .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                    .getOptional(ResourceKey.create(NpcRegistry.NPC_REGISTRY, id));
            if (definition.isEmpty()) continue;
            if (!isNear(server, level, id, state, bedPos)) continue;

            // One night, one count: this night may already have been settled with this player.
            if (state.memory(MemoryScope.PLAYER, player.getUUID(), MEMORY_NIGHT)
                    .filter(v -> v.equals(MemoryValue.of(night)))
                    .isPresent()) continue;

            var npc = NpcKeys.npc(id);
            var rule = definition.get().sleepover();
            // An NPC with no relationship entry for the player counts as 0.
            var accepted = accepted(state.relationship(player.getUUID()).orElse(0), rule.minRelationship());
            long now = server.overworld().getGameTime();

            // Recorded before the outcome is applied and whether or not the stay was welcome.
            state.remember(MemoryScope.PLAYER, player.getUUID(), MEMORY_NIGHT, MemoryValue.of(night));
            if (accepted) {
                if (rule.bonus() != 0) state.addRelationship(
                        player.getUUID(),
                        rule.bonus(),
                        RelationshipReasons.SLEEPOVER
                );
                Offences.countShared(state, player.getUUID(), MEMORY, MEMORY_LAST, now);
            } else {
                if (rule.penalty() != 0) state.addRelationship(
                        player.getUUID(),
                        -rule.penalty(),
                        RelationshipReasons.UNWELCOME_STAY
                );
                Offences.countShared(state, player.getUUID(), MEMORY_UNWELCOME, MEMORY_UNWELCOME_LAST, now);
            }

            // Added before the reactions run, so a failing reaction still reports the outcome.
            results.add(new Result(id, accepted));

            // The NPC's own triggers and speech react to the outcome.
            try {
                StoryTriggerEngine.npcSleepover(player, npc, accepted);
                StorySpeech.react(
                        server,
                        npc,
                        accepted ? "sleepover" : "sleepover_unwelcome",
                        player
                );
            } catch (RuntimeException e) {
                LibWoverStory.C.LOG.error("The sleepover reaction of {} failed", id, e);
            }
        }
        return results;
    }

    /** Whether an NPC is close enough to the bed: its body in this level, or else its home bed in this dimension. */
    private static boolean isNear(MinecraftServer server, ServerLevel level, Identifier id, NpcState state, BlockPos bedPos) {
        // The body's position counts first; the home bed is only checked when that fails.
        var body = NpcKeys.npc(id).entity(server);
        if (body.isPresent() && body.get().level() == level
                && near(body.get().distanceToSqr(
                bedPos.getX() + 0.5, bedPos.getY() + 0.5, bedPos.getZ() + 0.5
        ))) return true;

        // Otherwise the NPC's own bed counts, when its home is in this dimension.
        var home = state.bed();
        return home.isPresent()
                && state.home().filter(h -> h.dimension().equals(level.dimension())).isPresent()
                && near(home.get().distSqr(bedPos));
    }

    /**
     * Number of welcome sleepovers. Missing or non-integer memory counts as 0.
     */
    public static int count(NpcState state, UUID player) {
        return state.memory(MemoryScope.PLAYER, player, MEMORY)
                .filter(v -> v instanceof MemoryValue.Int)
                .map(v -> ((MemoryValue.Int) v).value())
                .orElse(0);
    }
}
