package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryState;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

/**
 * Brings downed NPCs without a downed definition back up in the morning.
 *
 * <p>An NPC is revived on the first check by day after it has been seen down during a night,
 * at its home, else where it was last seen, else at the overworld origin - but only while that
 * position is loaded.</p>
 */
@ApiStatus.Internal
public final class Dawn {
    private Dawn() {}

    public static final long DAY = 24_000L;
    /**
     * Revival is checked every 40 server ticks.
     */
    public static final int INTERVAL = 40;

    /** Downed NPCs that have been seen down during a night. */
    private static final Set<Identifier> SEEN_NIGHT = new HashSet<>();

    /**
     * SEEN_NIGHT lives only in memory; once cleared, an NPC must be seen through another night.
     */
    public static void clear() {
        SEEN_NIGHT.clear();
    }

    public static void tick(MinecraftServer server) {
        if (server.getTickCount() % INTERVAL != 0) return;
        resumeAll(server);
    }

    /**
     * Revives every downed NPC that has no downed form, has a recorded death, has no downed
     * definition, and has been seen down during a night - provided it is day now.
     *
     * @return the number of bodies stood up again
     */
    public static int resumeAll(MinecraftServer server) {
        int back = 0;
        StoryState story = StoryState.get(server);
        ServerLevel overworld = server.overworld();
        // Day and night come from the overworld for NPCs in every dimension.
        boolean night = HomeLogic.isNight(overworld);
        // Iterates a snapshot of the ids, independent of changes made while reviving.
        for (Identifier id : List.copyOf(story.npcIds())) {
            NpcState state = story.npc(id);
            if (state.status() != NpcStatus.DOWNED) continue;
            if (state.form().isPresent()) continue;
            if (state.death().isEmpty()) continue;
            NpcKey npc = NpcKeys.npc(id);
            Optional<NpcDefinition> def = npc.get(overworld);
            // NPCs missing from the registry or with a downed definition are never revived here.
            if (def.isEmpty() || def.get().downed().isPresent()) continue;

            if (night) {
                // remember the night, so the following day knows it has passed
                SEEN_NIGHT.add(id);
                continue;
            }
            // An NPC downed by day waits for the next night, then the following day.
            if (!SEEN_NIGHT.contains(id)) continue;

            // home first, then the last known position, then the overworld origin
            Optional<NpcState.Home> home = state.home();
            ResourceKey<Level> dimension = home.map(NpcState.Home::dimension)
                                               .or(state::lastDimension)
                                               .orElse(Level.OVERWORLD);
            BlockPos pos = home.map(NpcState.Home::pos)
                               .or(state::lastPos)
                               .orElse(BlockPos.ZERO);
            ServerLevel level = server.getLevel(dimension);
            // A missing level or unloaded chunk leaves the mark in place, so a later check
            // retries.
            if (level == null || !level.hasChunkAt(pos)) continue;
            // Only a successful revival clears the mark; a failure is retried every interval while
            // it is day.
            if (NpcLifecycle.revive(level, pos, npc, false, null).isPresent()) {
                SEEN_NIGHT.remove(id);
                back++;
            }
        }
        return back;
    }
}
